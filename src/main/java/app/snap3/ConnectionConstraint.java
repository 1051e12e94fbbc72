/*
 * Precomputes merge states for both end points of one control line from a proposed pair of
 * positions, then hands them out by end point. It never picks a line.
 */
package app.snap3;

import app.shape.Vec2;
import geometry.CrashLog;
import java.util.Set;

class ConnectionConstraint extends AngleAdjuster{
	
	private ControlLine line;
	
	ConnectionConstraint(ControlLine source, ControlLine.Pair2 points, ControlPoint.MergeState m1, ControlPoint.MergeState m2){
		super();
		line = source;
		
		ControlLine.Pair2 pt = points;
		// Each end's state is built with that end as the fallback, and the pair supplies both the
		// target position and the length.
		startState = buildState(m1, pt.first, points, source.start);
		endState = buildState(m2, pt.second, points, source.end);
	}
	private ControlPoint.MergeState startState;
	private ControlPoint.MergeState endState;
	private ControlPoint.MergeState buildState(ControlPoint.MergeState original, Vec2 pos, ControlLine.Pair2 connections, ControlPoint fallBack){
		ControlPoint.MergeState m = fallBack.new MergeState();
		
		if (original.fixed){
			// A point that was fixed is expected to stay put. A proposal more than 0.1 away is
			// logged but still kept as fixed.
			if (! pos.isWithin(fallBack.position, .1) ){
				CrashLog.logStack(this.getClass().getSimpleName(), "shouldn't be applied");
			}
			m.fixed = true;
		}else{
			// A NaN distance means unset, so the copy takes the pair's length. Any set distance
			// makes the copy fixed instead.
			if (Double.isNaN(original.distance)){
				m.distance = connections.getLength();
				
			}else 
				m.fixed = true;
		}
		m.position = pos;
		
		
		return m;
	}
	
	
	@Override
	public ControlPoint.MergeState stateFor(ControlPoint ctr, Connectable proposed){
		if (ctr == line.start){
			return startState;
		}
		if (ctr == line.end){
			return endState;
		}
		CrashLog.logStack(this.getClass().getSimpleName(), "body ctr Pts?");
		// A point that is neither end is logged and gets a non-fixed state with distance -1000.
		return ctr.new MergeState(false, -1000);
		
	}
	
	@Override
	ControlLine pickLine(ControlLine ctr, Set validLines, Set validShapes){
		return null;
	}
	
	
}

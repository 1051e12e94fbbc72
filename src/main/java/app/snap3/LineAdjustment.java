/*
 * Makes an undoable action from snapshots of control points and of the constraints of adjusted
 * shapes. redo saves each point's current state for undo, restores the recorded point snapshots,
 * and applies the pending constraint snapshots after capturing the constraint's state first. undo
 * restores what redo saved. Both then refresh unsatisfied constraints, notify the workspace about
 * every recorded body, and pass the affected line shapes to the shape trackers. Because undo uses
 * state that redo saved, redo must run before undo.
 */
package app.snap3;

import app.events.EventManager;
import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.SegmentPath;
import app.shape.ShapeContainer;
import app.shape2.ShapeLinker;
import app.shape2.ShapeTracker;
import app.undo.UndoableAction;
import com.alsatro.Workspace;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

//as a result of adjustment for curve
public class LineAdjustment extends UndoableAction{

	/**
	 * Makes sure each control point is snapshotted only once, whether it came through addSnapshot
	 * or addLine.
	 */
	private HashSet seenControlPoints = new HashSet();
	
	private HashSet constraints = new HashSet();
	
	private ArrayList snapshots= new ArrayList(); //original state
	/**
	 * Filled by redo with each point's state just before it is restored. undo uses the entries and
	 * then clears the list.
	 */
	private ArrayList savedSnapshots = new ArrayList(); 
	private ArrayList pendingActions = new ArrayList(); //snapshots of the related connectables
	/**
	 * Constraint states captured by redo before the pending ones are applied. undo applies these
	 * again.
	 */
	private ArrayList completedActions = new ArrayList();
	
	private ShapeTracker solver = new ShapeTracker();
	/**
	 * Cleared in redo and passed to solver.restore there. undo then restores from it.
	 */
	private ShapeTracker secondarySolver = new ShapeTracker();
	
	private HashSet bodies = new HashSet();
	private ShapeLinker adjustListener;
	
	public LineAdjustment(){
	}
	
	/**
	 * A null tracker keeps the current one. Otherwise every shape keyed in the tracker's states is
	 * added to the bodies to notify.
	 */
	public void setSolver(ShapeTracker s){
		if (s == null) return;
		solver = s;
		for (Iterator i = s.states.keySet().iterator();i.hasNext();){
			BaseShape line = (BaseShape)i.next();
			bodies.add(line); 
		}
			
			
	}
	
	public LineAdjustment(GraphShape line){
		addLine(line);
	}
	
	@Override
	public void undo(Workspace act, EventManager events){
		for (Iterator i =savedSnapshots.iterator();i.hasNext();){
			ControlPoint.Snapshot snap = (ControlPoint.Snapshot)i.next();
			snap.restore(false);
		}
		//restore the action locations
		for (Iterator i = completedActions.iterator();i.hasNext();){
			Connectable.Snapshot ss = (Connectable.Snapshot)i.next();
			ss.apply();
		}
		HashSet lines = new HashSet();
		// Only unsatisfied constraints are refreshed and have their shapes collected. A segment
		// path contributes its segments, and a graph shape contributes itself.
		for (Iterator i = constraints.iterator(); i.hasNext(); ){
			Connectable ctr = (Connectable)i.next();
			if (ctr.isSatisfied()) continue;
			ctr.updateCurve();
			BaseShape body = ctr.getOwnerShape();
			if (body instanceof SegmentPath)
				lines.addAll(((SegmentPath)body).segments);
			else if (body instanceof GraphShape){
				lines.add(body);
			}
		}
		
		for (Iterator i = bodies.iterator();i.hasNext();){
			BaseShape b= (BaseShape)i.next();
			act.updateShapeNotify(b, false, false);
		}
		secondarySolver.restore(null, lines, events);
		if (adjustListener!= null)
			adjustListener.applyToCanvas(act, events);
		
		savedSnapshots.clear();
		
		
	}
	
	@Override
	public void redo(Workspace act, EventManager events){
		for (Iterator i =snapshots.iterator();i.hasNext();){
			ControlPoint.Snapshot snap = (ControlPoint.Snapshot)i.next();
			// The point is recomputed from its constraints before its state is saved for undo.
			snap.getOwner().updatePosition(false);
			savedSnapshots.add(snap.getOwner().snapshot());
			snap.restore(false);
		}
		for (Iterator i =pendingActions.iterator();i.hasNext();){
			Connectable.Snapshot ceta = (Connectable.Snapshot)i.next();
			Connectable object = ceta.getConnectable();
			if (object == null) continue;
			// Moving to targets before taking the snapshot means completedActions holds the state
			// that undo should return to.
			object.moveToTargets();
			Connectable.Snapshot m1 = object.snapshot();
			if (m1 != null) completedActions.add(m1);
			ceta.apply();
		}
		
		HashSet lines = new HashSet();
		for (Iterator i = constraints.iterator(); i.hasNext(); ){
			Connectable ctr = (Connectable)i.next();
			if (ctr.isSatisfied()) continue;
			ctr.updateCurve();
			BaseShape body = ctr.getOwnerShape();
			if (body instanceof SegmentPath)
				lines.addAll(((SegmentPath)body).segments);
			else if (body instanceof GraphShape){
				lines.add(body);
			}
		}
			
		for (Iterator i = bodies.iterator();i.hasNext();){
			BaseShape b= (BaseShape)i.next();
			act.updateShapeNotify(b, false, false);
		}
		
		secondarySolver.clear(); 
		
		solver.restore(secondarySolver, lines, events);
		if (adjustListener!= null)
			adjustListener.drawRemovals(act, events);
		
	}
	
	//records the snapshot once per control point
	public void addSnapshot(ControlPoint.Snapshot snap){
		ControlPoint pt = snap.getOwner();
		if (seenControlPoints.contains(pt)) return;
		seenControlPoints.add(pt);
		snapshots.add(snap);
	}
	
	/**
	 * Records the shape and its ancestors for notification, then snapshots each not-yet-seen point
	 * of its label. The label's own snapshot is queued only the first time that label appears. A
	 * shape without a label only adds to bodies.
	 */
	public void addLine(GraphShape b){
		bodies.add(b);
		bodies.addAll(b.getAncestors());
		Connectable constraint = b.getLabel();
		if (constraint == null) return;
		//register snapshots
		for (Iterator i = constraint.getPoints().iterator(); i.hasNext();){
			ControlPoint pt = (ControlPoint)i.next();
			if (seenControlPoints.contains(pt)) continue;
			seenControlPoints.add(pt);
			snapshots.add(pt.snapshot());
		}
		if (constraints.contains(constraint)) return;
		
		Connectable.Snapshot snap = constraint.snapshot();
		if (snap != null) pendingActions.add(snap);
		
		
		constraints.add(constraint);
		
		
		
	}
	
	/**
	 * Also true when no snapshots were recorded.
	 */
	public boolean allUnchanged(){
		for (Iterator i = snapshots.iterator();i.hasNext();){
			ControlPoint.Snapshot snap = (ControlPoint.Snapshot)i.next();
			if (!snap.isUnchanged()) return false;
		}
		return true;
	}
	
	public void onBodyChanged(ShapeContainer body){
	}
	
	@Override
	public String getName(){
		return name;
	}
	
	public void setName(String n){
		name = n;
	}
	
	public void setAdjustListener(ShapeLinker adjustListener) {
		this.adjustListener = adjustListener;
	}

	private String name = "line adjustment";
}

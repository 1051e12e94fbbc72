/*
 * Models a point shared by constraints (Connectable objects), with ControlLine constraints also
 * kept in a separate set. Its position can be recomputed from what the constraints report
 * (updatePosition), or moved through Handle proposals that are checked by an optional
 * PointValidator. connect, mergeFrom and splitOff change which constraints share the point.
 * Snapshot records position, constraints and the attached flag so that undo can rebuild them.
 * probe folds the constraints' demands into a MergeState, and computeAngles pairs up angularly
 * adjacent lines as Connection objects.
 */
package app.snap3;

import app.layout.ProfileTracer;
import app.shape.BaseShape;
import app.shape.Vec2;
import app.slice.SliceState;
import app.snap2.SnapPoint;
import com.alsatro.Workspace;
import geometry.Arc;
import geometry.GeometryUtil;
import geometry.LineMath;
import geometry.CrashLog;
import geometry.TransformMatrix;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Within this class, lines changes only through addConstraint and removeConstraint, which keep it
 * equal to the ControlLine members of constraints.
 */
public class ControlPoint {
	
	/**
	 * Orders points by x+y only. Two points with equal sums compare as 0.
	 */
	public static Comparator byPosition = new Comparator(){
		public int comparePosition(ControlPoint p1, ControlPoint p2){
			// Points (1,3) and (2,2) both sum to 4 and compare as 0, so a sorted set built with
			// this comparator keeps only one of them.
			return Float.compare(p1.position.x+p1.position.y, p2.position.x+p2.position.y);
		}
		public int compare(Object o1, Object o2) {
			return comparePosition((ControlPoint) o1, (ControlPoint) o2);
		}
		
	};
	
	/**
	 * Stays null until createAdjuster, mergeFrom or a copy from splitOff sets it. While it is
	 * null, createIfValid accepts any finite position on an unlocked point.
	 */
	private PointValidator adjuster;
	private HashSet lines = new HashSet();
	private HashSet constraints = new HashSet();
	/**
	 * Cleared when mergeFrom moves this point's constraints onto another point.
	 * Snapshot.restore(false) then returns without doing anything.
	 */
	private boolean attached = true;  //for undo redo
	public boolean locked = false; //user fixed point locating
	
	/**
	 * Only a line compared with itself gives 0. Distinct lines with equal angles give -1 both
	 * ways, so a TreeSet keeps both of them.
	 */
	private Comparator angleOrder = new Comparator(){
		public int compareAngle(ControlLine c1, ControlLine c2){
			if (c1.angleFrom(ControlPoint.this)>c2.angleFrom(ControlPoint.this)) return 1; 
			if (c1 == c2) return 0;
			return -1;
		}
		@Override
		public int compare(Object o1, Object o2) {
			return compareAngle((ControlLine) o1, (ControlLine) o2);
		}
	};
			
	public Vec2 position; 
	/**
	 * Set from position by syncOrigin and written back by restoreOrigin. getOrigin hands out a
	 * clone.
	 */
	Vec2 origin; //snapshot for dynamic updating


	/**
	 * The field initialisers capture position (cloned), a shallow clone of the constraint set, and
	 * attached at the moment snapshot() is called.
	 */
	public class Snapshot {
		
		Snapshot(){}
		
		public ControlPoint getOwner(){
			return ControlPoint.this;
		}
		
		Vec2 savedPosition = position.clone();
		HashSet savedConstraints= (HashSet)constraints.clone();
		boolean savedAttached = attached;
		/**
		 * Equal sizes plus an empty difference means both constraint sets hold the same members.
		 * Position may drift up to 0.1 and still count as unchanged.
		 */
		public boolean isUnchanged() { 
			if (savedAttached != attached) return false;
			if (constraints.size() != savedConstraints.size()) return false;
			if (!position.isWithin(savedPosition, 0.1)) return false; //do not worry about this tiny difference
			HashSet result = new HashSet(constraints);
			result.removeAll(savedConstraints);
			return result.isEmpty();
		}
		
		/**
		 * Passing true restores even a detached point. The method rejoins constraints lost since
		 * the snapshot, splits off those gained since, then moves back, and it always returns
		 * true.
		 */
		public boolean restore(boolean onlyRestoreSnap){
			if (!onlyRestoreSnap && !attached) return true;
			
			HashSet nshot = new HashSet(savedConstraints);
			nshot.removeAll(constraints);
			for (Iterator i = nshot.iterator();i.hasNext();){
				Connectable c = (Connectable)i.next();
				// Each lost constraint is moved to its targets and then reconnected, first at the
				// current position and then at the saved one. If both fail, only a log entry is
				// made.
				c.moveToTargets();
				if ((!connect(c, null)) && (!connect(c, savedPosition)) ){
					CrashLog.logStack(this.getClass().getSimpleName(), "");
				}
				
			}
			nshot = new HashSet(constraints);
			nshot.removeAll(savedConstraints);
			//just naively remove all the impact from this 
			splitOff(nshot);
			moveTo(savedPosition);
			return true;
		}
		
		
	}
	
	public ControlPoint(Vec2 vec){
		this(vec, 0.0F);
	}
	
	private ControlPoint(Vec2 vec, float offset){
		position = new Vec2(vec); //copying behavior of Vec2
		origin = new Vec2(vec);
	}
	
	//null if any of the handles is null
	public static List collectHandles(Handle... handles){
		LinkedList list = new LinkedList();
		for (Handle h : handles){
			if (h == null) return null;
			list.add(h);
		}
		return list;
	}
	
	public static ArrayList positionsOf(Collection points){
		ArrayList list = new ArrayList();
		for (Iterator i = points.iterator();i.hasNext();){
			ControlPoint pt = (ControlPoint)i.next();
			list.add(pt.position);
		}
		return list;
	}

	/**
	 * Each lock adds 0.3 of the scaled width, counting at most 8 locks. For example, lockCount 10
	 * with scaled width 2 adds 8*0.3*2 = 4.8 to the estimated width.
	 */
	public static float scaledOffset(ProfileTracer profile, int iScale, int lockCount){
		float offset = profile.estimateWidth(iScale);
		offset+=Math.min(lockCount, 8) * .3f * profile.getScaledWidth();
		return offset;
	}
	
	public void createAdjuster(Workspace act, float playOffset){
		adjuster = new PointValidator(this, act, playOffset);
	}
	
	/**
	 * A proposed position for the owner. It reaches position only through applyToPoint, and only
	 * while detached is false.
	 */
	public class Handle extends Vec2{
		boolean detached = false;
		Handle(float x, float y){ 
			// Values beyond ±50000, and a NaN x, are logged but still stored.
			if (Math.abs(x) > 50000)
				CrashLog.logStack(this.getClass().getSimpleName(), "too big value");
			if (Math.abs(y) > 50000)
				CrashLog.logStack(this.getClass().getSimpleName(), "too big value");
			if (Float.isNaN(x)) CrashLog.logStack("ControlPoint", "assign Nan");
	    	this.x = x; this.y = y;
	    	detached = false;
	    }
		
		public void applyToPoint(){
			if (Math.abs(x) > 50000)
				CrashLog.logStack(this.getClass().getSimpleName(), "too big value");
			if (Math.abs(y) > 50000)
				CrashLog.logStack(this.getClass().getSimpleName(), "too big value");
			if (!detached) {
				// Writes into the existing position object, so every holder of that Vec2 sees the
				// move.
				position.x = x; position.y = y;
			}
		}
		public ControlPoint getOwner(){
			return ControlPoint.this;
		}
		
		public double distanceToOwner(){
			return this.distanceTo(position);
		}
	}
	
	public void setPosition(float x, float y){
		position.x = x; position.y = y;
	}
	
	/**
	 * Returns null for a NaN coordinate, a locked point or a position the adjuster rejects.
	 * Otherwise it returns a new handle that has not been applied yet.
	 */
	public Handle createIfValid(float x, float y){
		if (Float.isNaN(x) || Float.isNaN(y)) return null;
		if (locked) return null;
		if (adjuster!= null && !adjuster.isValidPoint(x, y)) return null;
		Handle h = new Handle(x, y);
		return h;
	}
	
	/**
	 * The current position is mapped through op in a two-element array, and the result then goes
	 * through the same checks as createIfValid.
	 */
	public Handle projectPosition(TransformMatrix op){
		if (locked) return null;
		float[] pt = new float[]{position.x, position.y};
		op.mapPoints(pt);
		return createIfValid(pt[0], pt[1]);
	}
	
	/**
	 * Unlike createIfValid, this ignores locked and NaN and validates against the snap's own
	 * distance.
	 */
	public Handle snapPoint(SnapPoint info){
		float x = info.x;
		float y = info.y;
		if (adjuster!= null && !adjuster.isValidPointWithin(x, y, info.distance)) return null;
		Handle h = new Handle(x, y);
		return h;
	}
	
	public Handle fitPoint(Vec2 pt){
		if (pt == null) return null;
		return createIfValid(pt.x, pt.y);
		
	}
	
	/**
	 * Skips all validation, so the current position can always be captured as a handle.
	 */
	public Handle snapshotPosition(){
		return new Handle(position.x, position.y); //force a valid snap shot
	}
	
	
	/**
	 * Constraints that report no point are skipped, so a point with no constraints counts as
	 * settled. Otherwise each reported point must lie within 0.1 of position.
	 */
	public boolean isSettled(){
		for (Iterator i = constraints.iterator();i.hasNext();){
			Connectable c = (Connectable)i.next();
			Vec2 pt= c.getPointOn(this);
			if (pt == null) continue;
			if (!position.isWithin(pt, 0.1)  ){
				return false;
			}
		}
		return true;
		
	}
	/**
	 * Each reported point is compared with the first one, not with position. Constraints can
	 * therefore agree with each other while the point itself sits elsewhere.
	 */
	public boolean isConverged(){
		Vec2 pt1 = null;
		for (Iterator i = constraints.iterator();i.hasNext();){
			Connectable c = (Connectable)i.next();
			Vec2 pt = c.getPointOn(this);
			if (pt == null) {
				continue;
			}
			if (pt1 == null) pt1 = pt;
			else if (!pt1.isWithin(pt, .1)) return false;
		}
		return true;
	}
	
	/**
	 * The result is the point from the last constraint in HashSet iteration order that reports
	 * one, so disagreeing constraints give an order-dependent choice. position becomes that Vec2
	 * object itself. If no constraint reports a point, the method logs and leaves position as it
	 * was.
	 */
	public void updatePosition(boolean forceTorelance){
		Connectable [] ctrLines = (Connectable[]) constraints.toArray(new Connectable[0]);
		HashSet failed = new HashSet();
		Vec2 result = null;

	    for (Connectable c : ctrLines){
	    	Vec2 pointOn = c.getPointOn(this);
	    	if (pointOn == null){
	    		failed.add(c);
	    		continue;
	    	}
	    	result = pointOn;

	    }
	    
	    if (result == null) {
	    	CrashLog.logStack(this.getClass().getSimpleName(), "can't find a position");
	    	return;
	    }

	    position = result; 
	}
	
	public boolean isNear(Vec2 pt, double maxDistance){
		return position.isWithin(pt, maxDistance);
	}
	
	/**
	 * All or nothing: if any constraint blocks this point, none is detached and the method returns
	 * false. An empty collection returns true.
	 */
	private boolean tryDetachAll(Collection ctrLines){
		boolean failed = false;
		for (Iterator i = ctrLines.iterator();i.hasNext();){
			Connectable ctr = (Connectable)i.next();
			if (ctr.isBlocking(this)){
				failed = true;
			}
		}
		if (failed) return false;
		for (Iterator i = ctrLines.iterator();i.hasNext();){
			Connectable ctr = (Connectable)i.next();
			ctr.detachFrom(this);
		}
		return true;
	}
	
	/**
	 * A NaN from sweepWith marks a line as unaffected by seg. Every other result keeps the line.
	 */
	HashSet linesAffectedBy(Set seg){
		HashSet set = new HashSet();
		for (Iterator i = lines.iterator();i.hasNext();){
			ControlLine line = (ControlLine)i.next();
			if (Double.isNaN(line.sweepWith(seg, null))) continue;
			set.add(line);
		}
		return set;
		
	}
	
	/**
	 * With createAdj set, the adjuster's limit is also reset and origin is taken from the current
	 * position.
	 */
	public void lock(boolean createAdj){
		locked = true;
		if (createAdj) syncOrigin(true);
	}
	
	/**
	 * The combined demand on this point. fixed stops further merging, a NaN distance means unset,
	 * infinity means fixed without a length (setUnbounded), and position is an optional target.
	 */
	public class MergeState{
		
		public MergeState(){
			this(false, Double.NaN);
		}
		public MergeState(boolean immutable, double offset){
			fixed = immutable;
			distance = offset;
		}
	
		Vec2 position = null;
		
		public boolean fixed; //if true, no further iteration
		public double distance;
		
		/**
		 * Rules in order: a fixed state only adopts another fixed state's position when it has
		 * none. A free state meeting a fixed one becomes unbounded at that position. Two set
		 * distances become unbounded after their positions are reconciled. A set distance ignores
		 * an unset one. An unset state copies the other.
		 */
		void mergeWith(MergeState state){
			if (state == null) return;
			if (fixed) {
				if (state.fixed){
					Vec2 pos = position;
					Vec2 pos2 = state.position;
					if (pos == null) {
						position = pos2;
					}
					else{
						if (pos2 != null) CrashLog.logStack(this.getClass().getSimpleName(), "need to merge position");
					}	
				}
				return;
			}
				
			if (state.fixed){
				this.setUnbounded();
				this.position = state.position;
				return;
			}
			
			//merging one angle with another
			if ((!Double.isNaN(distance)) && (!Double.isNaN(state.distance))){
				if (position != null || state.position != null){
					// A missing position on either state, including the argument, is filled with a
					// clone of the owner point's position.
					if (position == null) position = ControlPoint.this.position.clone(); 
					if (state.position == null) state.position = ControlPoint.this.position.clone();
					//test if two lines with the SAME points are collinear
					if (GeometryUtil.isCollinear(position, state.position, position.moveInDirection(distance, 50.0) )){
						position = state.position;
					}else if (!GeometryUtil.isCollinear(position, state.position, state.position.moveInDirection(state.distance, 50.0) ))
						CrashLog.logStack(this.getClass().getSimpleName(), "bad merge");
					
				}
				
				this.setUnbounded();
				return;
			}
			if (!Double.isNaN(distance)){
				return;
			}
			//if one is unset, take the other
			copyFrom(state);
			
		}
		
		void copyFrom(MergeState state){
			if (state == null) return;
			fixed = state.fixed;
			distance = state.distance;
			position = state.position;
		}
		
		public MergeState setUnbounded(){
			fixed = true;
			distance = Double.POSITIVE_INFINITY;
			return this;
		}
	}
	
	/**
	 * A locked point returns a fixed state at once. Otherwise the states of every constraint
	 * except ctr are merged, stopping at the first one that makes the result fixed. With no other
	 * constraints, the result stays unset: not fixed, with a NaN distance.
	 */
	public MergeState probe(ControlLine ctr, Set validLines, Set validCurves){
		MergeState s = new MergeState();
		if (locked) s.fixed = true;
		if (s.fixed) return s;
		for (Iterator i = constraints.iterator(); i.hasNext();){
			Connectable ctr2 = (Connectable)i.next();
			if (ctr2 == ctr) continue;
			s.mergeWith(ctr2.mergeStateFor(this, validLines, validCurves));
			if (s.fixed) break;
		}
		return s ;
	}
		
	/**
	 * changing is preserve narrowed to this point's constraints. With nothing to move, or nothing
	 * left behind, the point returns unchanged. Otherwise it first tries to detach all staying
	 * constraints, then all moving ones. Only when both attempts are blocked does it make a new
	 * point that takes the moving constraints, a copy of the adjuster and the lock flag.
	 */
	public ControlPoint splitOff(Set preserve){
		Set changing = new HashSet(preserve);
		changing.retainAll(copyConstraints());
		if (changing.isEmpty()) return this;
		HashSet remained = copyConstraints();
		remained.removeAll(changing);
		if (remained.isEmpty()) 
			return this;
		if (tryDetachAll(remained)) return this;
		if (tryDetachAll(changing)) return this;
		//the split point starts at this position
		ControlPoint split = new ControlPoint(position);
		for (Iterator i = changing.iterator();i.hasNext();){
			Connectable ctr1  =(Connectable)i.next();
			ctr1.transferTo(this, split); 
			split.addConstraint(ctr1);
			removeConstraint(ctr1);
		}
		if (adjuster != null){
			adjuster.copyFor(split);
		}
		split.locked = locked;

		return split;
	}
		
	
	/**
	 * 
	 * @param ctr
	 * @param hint - position used to look up an attached point; the current position if null
	 * @return
	 */
	public boolean connect(Connectable ctr, Vec2 hint){
		// If ctr is already a constraint the method returns true at once. Shared points with
		// existing constraints are only logged.
		if (ctr == null) return false;
		if (constraints.contains(ctr)) return true;
		for (Iterator i = constraints.iterator(); i.hasNext();){
			Connectable ctr2 = (Connectable)i.next();
			Set inter = ctr2.getPoints();
			inter.retainAll(ctr.getPoints());
			if (!inter.isEmpty())
				CrashLog.logStack(this.getClass().getSimpleName(), "try connecting where there are common ctrLines");
		}
		if (hint == null) hint = position;
		
		// If ctr already has a point at hint, this point absorbs it through mergeFrom. When that
		// point shares a constraint with this one, false is returned and nothing changes.
		ControlPoint pt2 = ctr.attachedPointAt(hint);
		if (pt2 != null){
			//if they're already constraints of this point, then don't try this
			HashSet tmp = pt2.copyConstraints();
			tmp.retainAll(constraints);
			if (!tmp.isEmpty()) return false;
			return mergeFrom(pt2);
			
		}
		
		// A ControlLine takes the point only if hint is collinear with the current positions of
		// its two ends.
		if (ctr instanceof ControlLine){
			ControlLine c = (ControlLine)ctr;
			//only attach when points are collinear
			if (GeometryUtil.isCollinear(c.start.position, c.end.position, hint)){
    			c.addPoint(this);
    			return true;
			}
			return false;
		}else{
			// ControlLine2 and SliceState take the point unconditionally. FixedPointGroup decides
			// for itself. Any other kind is reported as connected with no change.
			ControlLine2 c;
			if (ctr instanceof ControlLine2) c = (ControlLine2)ctr;
			else if (ctr instanceof SliceState) c = (SliceState)ctr;
			else if (ctr instanceof FixedPointGroup) {
				return ((FixedPointGroup)ctr).addPoint(this);
				
			}else return true; //other curves are just good
			
			c.addPoint(this);
			return true;
			
		}
		
	}
	public void removeConstraint(Connectable ctr){
		if (ctr == null) return;
		if (ctr instanceof ControlLine){
			lines.remove(ctr);
		}
		constraints.remove(ctr);
	}
		
	public void addConstraint(Connectable ctr){
		if (ctr == null) return;
		if (ctr instanceof ControlLine){
			ControlLine line = (ControlLine)ctr;
			lines.add(line);
		}
		constraints.add(ctr);
		
	}
		
	public float getY() {
		return position.y;
	}
	
	public float getX() {
		return position.x;
	}
	
	public void refreshAll(){
		for (Iterator i = constraints.iterator(); i.hasNext();){
			Connectable ctr = (Connectable)i.next();
			ctr.updateCurve();
		}
		
	}
	
	public double distanceTo(ControlPoint pt){
		return position.angleTo(pt.position);
	}
	public double squaredDistanceTo(ControlPoint pt){
		return position.distanceTo(pt.position);
	}
	
	
	/**
	 * Uses the last line in iteration order that is in sourceMove and the last that is in
	 * destMove. The source line at its new positions is intersected with the dest line at its old
	 * positions, looked up by end point in the maps. The result is null when a line is missing,
	 * the lines do not cross, or validation fails.
	 */
	Handle mergeLines( HashMap newPos, HashMap oldPos, 
			HashSet sourceMove, HashSet destMove){
		Iterator i = lines.iterator();
		ControlLine sourceLine = null; ControlLine destLine = null;
		for (;i.hasNext();){
			ControlLine line = (ControlLine)i.next();
			if (sourceMove.contains(line)) sourceLine=line;
			if (destMove.contains(line)) destLine=line;
			
		}
		if (sourceLine==null || destLine == null || sourceLine == destLine)
			CrashLog.logStack("MultiStrLineAdj", "weird during Merge proposals in Control Point");
		if (sourceLine==null || destLine == null) return null;
		Vec2 p1 = LineMath.intersectPoint(
				new Arc((Vec2)newPos.get(sourceLine.start), (Vec2)newPos.get(sourceLine.end)),
				new Arc((Vec2)oldPos.get(destLine.start), (Vec2)oldPos.get(destLine.end)));
		if (p1==null) return null;
		if (Float.isNaN(p1.x)) CrashLog.logStack("ControlPoint", "warning - troubles with merging");
		Handle h = createIfValid(p1.x, p1.y);
		if (h != null){
			return h;
		}
		return null;

	}
	
	public Vec2 getOrigin(){
		return origin.clone();
	}
	
	private void syncOrigin(boolean cleanCut){
		if (cleanCut && adjuster!= null)
			adjuster.resetLimit();
		origin.setFrom(position);
		
	}
	/**
	 * Recomputing position before syncing origin makes the new origin the recomputed position.
	 */
	public void reset(boolean syncPos, boolean cleanCut){
		locked = false;
		if (syncPos) updatePosition(false);
		if (cleanCut) syncOrigin(true);
	}
	
	public void moveTo(Vec2 pt){
		// Copies into the existing position object instead of replacing it.
		position.setFrom(pt);
	}
	
	public int constraintCount(){
		return constraints.size();
	}
	
	/**
	 * Returns the live set, so a caller's edits change this point's lines but not constraints.
	 */
	public HashSet getLines(){
		return lines;
	}
	
	public HashSet copyConstraints(){
		return (HashSet)constraints.clone();
	}
	/**
	 * Collected into a set, so two constraints on the same shape yield one entry. Constraints with
	 * no shape are skipped.
	 */
	public HashSet getBodies(){
		HashSet newSet = new HashSet();
		for (Iterator i = constraints.iterator();i.hasNext();){
			Connectable ctr = (Connectable)i.next();
			
			BaseShape s = ctr.getShape(this);
			if (s == null) continue;
			newSet.add(s);
		}
		return newSet;
		
	}
	
	//connects this point to the copies (looked up in the map) of the source point's bodies
	public void connectCopies(ControlPoint source, HashMap copies){
		for (Iterator i = source.getBodies().iterator();i.hasNext();){
			BaseShape s = (BaseShape)i.next();
			BaseShape copy = (BaseShape)copies.get(s);
			if (copy == null) continue;
			connect(copy.getLabel(), null);
		}
	}
	
	public void restoreOrigin(){
		this.position.setFrom(origin);
	}
	
	public PointValidator getAdjuster(){
		return adjuster;
	}
	
	public Snapshot snapshot(){
		return new Snapshot();
	}
	
	/**
	 * Conflicts are checked for all of pt2's constraints before any is moved, so a conflict leaves
	 * both points untouched.
	 */
	public boolean mergeFrom(ControlPoint pt2){
		for (Iterator i = pt2.constraints.iterator();i.hasNext();){
			Connectable ctr = (Connectable)i.next();
			if (ctr.conflictsWith(this)) 
				return false;
		}
		
		// Iterates over an array copy because removeConstraint edits pt2.constraints inside the
		// loop.
		for (Connectable ctr: (Connectable[])pt2.constraints.toArray(new Connectable[0])){
			ctr.transferTo(pt2, this);  
			this.addConstraint(ctr);
			pt2.removeConstraint(ctr);
		}
		// The adjuster is taken from pt2 only when this point has none. The lock flags are OR'ed,
		// and pt2 is marked detached.
		if (adjuster == null) adjuster = pt2.adjuster;
		this.locked |= pt2.locked;
		pt2.attached = false;
		return true;
	}
	
	/**
	 * Returns null for fewer than two lines, and a single Connection for exactly two. Otherwise
	 * the lines are sorted by angle, and each adjacent pair with a gap under π gets a Connection,
	 * plus the last-to-first pair when its wrapped gap is under π. For lines at 0, 1 and 5
	 * radians: gap 1 pairs (0,1), gap 4 is skipped, and the wrap 2π-5≈1.28 pairs (5,0).
	 */
	List computeAngles(){
		if (lines == null || lines.size() < 2) return null;
		List result = new ArrayList();
		ControlLine init = null;
		if (lines.size() == 2){
			Iterator i = lines.iterator();
			ControlLine c1 = (ControlLine)i.next();
			ControlLine c2 = (ControlLine)i.next();
			Connection cnt = new Connection(c1, c2, this);
			result.add(cnt);
			return result;
		}
		TreeSet sortedLines = new TreeSet(angleOrder);
		
		sortedLines.addAll(lines);
		ControlLine previous = null;
		ControlLine firstLine = null;
		for (Iterator i = sortedLines.iterator(); i.hasNext();){
			ControlLine l = (ControlLine)i.next();
			if (init == null) {
				init = l;
				previous = init;
			}
			if (previous != l){
				// This gap is not wrapped. It relies on the ascending sort, so it is never
				// negative.
				if (l.angleFrom(this) - previous.angleFrom(this) < Math.PI){
					Connection connection = new Connection(previous, l, this);
					result.add(connection);
				}
				previous = l;
			}
			if (firstLine == null) firstLine = l;
		}
		//special for start and end
		if (GeometryUtil.wrapAngleTwoPi(firstLine.angleFrom(this) - previous.angleFrom(this))< Math.PI){
			Connection connection = new Connection(previous, firstLine, this);
			result.add(connection);
		}
		// Finding fewer connections than constraints minus one is only logged. The list is still
		// returned.
		if (result.size() < constraints.size()-1){
			CrashLog.logStack(this.getClass().getSimpleName(), 
			"angle calculation might be wrong");
		}
		return result;
		
	}
	
}

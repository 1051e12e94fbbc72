package app.snap3;

import android.graphics.Rect;

import app.shape.BaseShape;
import app.shape.Vec2;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A fixed group of points belonging to one shape.
 */
public class FixedPointGroup extends Connectable{


	private BaseShape shape;
	/**
	 * Holds ControlPoints only; findPointAt casts every element.
	 */
	private HashSet points = new HashSet();

    public FixedPointGroup(BaseShape shape) {
	    this.shape = shape;
	    // The group as a whole is marked fixed, while isFixed reports false for each point.
	    fixed = true;
    }

    @Override
    public BaseShape getShape(ControlPoint ref) {
        return shape;
    }

    @Override
    public boolean contains(ControlPoint ref) {
        return points.contains(ref);
    }

    @Override
    public void absorb(Connectable group, HashMap mapping) {

    }

    @Override
    public void clearCache(){

    }

    /**
     * The points don't shape the group's shape; the state it keeps is pushed back instead.
     */
    @Override
    public void updateCurve() {
        clearCache();
    }

	/**
	 * @param self the connecting point to check for
	 * @return the offset of the point from the center of the shape bounds,
	 * or null if the shape has no bounds
     */
	@Override
	public Collection getSnapCandidates(ControlPoint self, Connectable that) {
		// The offset is from the bounds centre at call time, so it shifts as the shape moves.
		Rect origin = shape.getBounds();
		if (origin==null)
			return null;
		Vec2 center = Vec2.ofRectCenter(origin);
		return Collections.singleton(self.position.minus(center));
	}

	public boolean addPoint(ControlPoint newPoint) {
		// Only a newly added point registers this group as a constraint, so a duplicate does not
		// register it twice.
		if(points.add(newPoint)){
			newPoint.addConstraint(this);
			return true;
		}
		return false;
	}

    @Override
    public boolean removePoint(ControlPoint ref) {
        if(points.remove(ref)){
            ref.removeConstraint(this);
            return true;
        }
        return false;
    }

    @Override
    public Vec2 getPosition(ControlPoint point){
        return null;
    }

    @Override
    public void update() {

    }

    @Override
    public Set getPoints() {
        // Returns a shallow copy, so callers can change the set without touching the group.
        return (HashSet) points.clone();
    }

    @Override
    public ControlPoint findPointAt(Vec2 clickPos) {
        for (Object ref : points) {
            // Matches positions to within 0.01 only, that is, clicks practically on the point.
            if(clickPos.isWithin(((ControlPoint) ref).position, 0.01))
                return (ControlPoint) ref;
        }
        return null;
    }

    /**
     * this group is always valid
     * @return true
     */
    @Override
    public boolean isValid(){
        return true;
    }

    @Override
	public void replacePoint(ControlPoint oldPoint, ControlPoint newPoint) {
		// A point that is not in the group is ignored; the constraint registration of the points
		// is not moved to the new point.
		if (!points.remove(oldPoint)) {
			return;//void non-referenced points
		}
		points.add(newPoint);
	}

    /**
     * unfixed (movable)
     * @param cp the point to check
     * @return false
     */
    @Override
    public boolean isFixed(ControlPoint cp){
        return false;
    }

}

package app.snap3;

import android.util.Log;

import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.Vec2;
import app.snap2.LineSnapChecker;
import app.snap2.SnapFilter;

import com.alsatro.Workspace;

import geometry.CrashLog;
import geometry.GeometryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Performs validation and acceptance tests on a point
 */

public class PointValidator {

    private Workspace context;
    private ArrayList constraints = new ArrayList();
    private SnapFilter pointChecker;
    private LineSnapChecker lineChecker;
    float distance;
    private ControlPoint owner;

    /**
     * the largest allowed distance from the origin of the point on each axis
     */
    float maxDeviation;

    public PointValidator(ControlPoint p, Workspace context, float distance) {
        this.owner = p;
        this.context = context;
        this.lineChecker = new LineSnapChecker(distance);
        this.pointChecker = new SnapFilter(distance);
        this.distance = distance;
    }

    /**
     * get the shapes that actually snap to the correct point position.
     * @param p wanted position
     * @return collection of shape objects
     */
    private HashSet collectNearby(Vec2 p){
        Collection shapes = context.getSelector().queryPointNearby(p);
        HashSet near = new HashSet();
        // Keeps only graph shapes that do not carry the owner and have a point within the snap
        // distance of p.
        for (Object test: shapes) {
            //the test grossly excludes most non-relevant requests
            if (test instanceof GraphShape &&
                    !((BaseShape) test).getLabel().contains(owner)){
                //if is close and is allowed by points and stuff
                if(GeometryUtil.isClose(p,
                        ((BaseShape) test).nearestPoint(p, distance))){
                    near.add((GraphShape) test);
                }
            }
    }
    return near;
}

    /**
     * creates a validator with the same settings for another point
     * @param otherPoint the point to validate
     * @return the new validator
     */
    public PointValidator copyFor(ControlPoint otherPoint) {
        PointValidator copy = new PointValidator(otherPoint, context, distance);
        copy.constraints = new ArrayList(constraints);
        copy.pointChecker = pointChecker;
        copy.lineChecker = lineChecker;
        copy.maxDeviation = maxDeviation;
        return copy;
    }

    /**
     *
     * @return true if the point is valid
     */
    public boolean isValidPoint(float x, float y){
        return isValidPointWithin(x, y, 0.0);
    }

    /**
     * validate a position
     * @param allowedError tolerance added to the allowed deviation
     * @return true if the point does not overlap
     */
    public boolean isValidPointWithin(float x, float y, double allowedError) {
        // NaN would pass every later comparison against maxDeviation as false, so it is rejected
        // first.
        if(Float.isNaN(x) || Float.isNaN(y)) return false;

        Vec2 p = new Vec2(x,y);
        // The nearby shapes are collected before the checks, even if a constraint rejects the
        // point.
        HashSet nearShapes = collectNearby(p);
        //check constraints first.. always matters more than position only
        for (Object constraint : constraints) {
            Acceptor test = (Acceptor) constraint;
            if(!test.accept(p))
                return false;
        }

        // Each axis is checked on its own, so the allowed area is a square around the origin;
        // allowedError widens it.
        if(Math.abs(x - owner.origin.x)-allowedError > maxDeviation){
            if (Settings.enabled) {
                Log.d(getClass().getSimpleName(), "Outside point range");
            }
            return false;
        }
        if(Math.abs(y - owner.origin.y)-allowedError > maxDeviation){
            if (Settings.enabled) {
                Log.d(getClass().getSimpleName(), "Outside point range");
            }
            return false;
        }
        if(!(lineChecker.isSnapAccepted(p, owner, nearShapes))){
            if(Settings.enabled)
                Log.d(getClass().getSimpleName(), "overlap with lines");
            return false;
        }
        if(!(pointChecker.allowsSnap(p, owner, nearShapes))){
            if(Settings.enabled)
                Log.d(getClass().getSimpleName(), "too close to end point");
            return false;
        }
        return true;
    }

    public void resetLimit() {
        this.maxDeviation = Float.MAX_VALUE;
    }

    public void setMaxDeviation(float z) {
        // Values beyond 50000 are only logged and are still stored.
        if(Math.abs(z)>50000)
            CrashLog.logStack(getClass().getSimpleName(), "too big value");
        this.maxDeviation = z;
    }

    public void setThreshold(float z){
        pointChecker.setThreshold(z);
        lineChecker.setThreshold(z);

    }
}

package app.snap3;

import android.util.Log;

import app.shape.Vec2;
import geometry.CrashLog;
import geometry.GeometryUtil;
import geometry.LineMath;

import java.util.List;

/**
 * Class handling different kinds of line matching.
 * The user can match one of two types of properties, line length and angle.
 * These can be matched to an angle or a length, or the two properties
 * can be matched to one another.
 */
class LineMatchSolver {

    private static boolean logEnabled = false;

    /**
     * Triangle solver. Used to solve the third side / the position of the unsolved
     * point in the triangle.
     *
     * @param start the point that is moved
     * @param variableDir the other end point, which stays in place
     * @param direction the direction in which start is moved
     * @param correctSize the wanted distance between the two points
     * @return the distance start should be moved along the given direction.
     * NaN if there is no solution.
     */
    private double distanceToMatchLength(Vec2 start, Vec2 variableDir, double direction, double correctSize) {
        if(logEnabled)
            Log.d(getClass().getSimpleName(), "distanceToMatchLength");
        // Side opposite the angle at start in the triangle start, variableDir and the moved point;
        // correctSize is the side opposite the angle at the moved point.
        double matchSize = variableDir.distanceTo(start);
        // Angle at start between the direction back to variableDir and the direction of movement,
        // wrapped before the sine rule uses it.
        double rawAngle = variableDir.angleTo(start) - direction;
        double angleBetweenPoints = GeometryUtil.wrapAngleHalfTurn(rawAngle);

        // Law of sines: sin of the angle at the moved point equals matchSize / correctSize times
        // sin of the angle at start. For example, 3 / 6 * sin(90°) gives 0.5, so the angle is 30°.
        double angVar = matchSize / correctSize * Math.sin(angleBetweenPoints);
        // A ratio above 1 has no triangle; the cutoff at .99 also drops nearly tangent cases,
        // where asin is badly conditioned. Callers treat NaN as no solution.
        if(angVar > .99)
            return Double.NaN;
        angVar = Math.asin(angVar);

        // choose the other solution of the sine where needed
        if((angleBetweenPoints > Math.PI / 2) ^ (angVar < Math.PI / 2))
            angVar = Math.PI - angVar;

        // The third angle of the triangle is what remains of pi, and it sits opposite the distance
        // to move.
        double angVar2 = Math.PI - angVar - angleBetweenPoints;
        double last = correctSize * Math.sin(angVar2);

        // Law of sines again, giving the moved distance. This divides by zero when
        // angleBetweenPoints is 0 or pi, that is, when start already lies on the line of movement
        // through variableDir.
        last /= Math.sin(angleBetweenPoints);

        // The two sign flips below turn the unsigned triangle side into a signed distance along
        // direction, depending on the obtuse angle, the unwrapped angle and whether the line grows
        // or shrinks.
        if((angleBetweenPoints > Math.PI / 2) ^ (correctSize > matchSize))
            last = -last;

        if(Math.abs(GeometryUtil.wrapAngle(rawAngle)) < Math.PI / 2 ^ (correctSize > matchSize))
            last = -last;

        // Checks the result by moving start and measuring again. A miss of more than 2 units is
        // only logged; the value is still returned.
        double deviation = start.moveInDirection(direction, last).distanceTo(variableDir) - correctSize;
        if(Math.abs(deviation) > 2) //report results that miss the wanted length
            CrashLog.logStack("ShapeUtil", "bad calculation in distanceToMatchLength");
        return last;
    }


    /**
     * Moves both points along their fixed angles by amounts in proportion to the sine rule, so
     * that the line shifts without turning, and the length changes by mLen minus the current
     * length. Returns null when the directions are nearly parallel, the rays do not meet, or the
     * result misses mLen by more than 1.
     */
    private List matchLengthInParallel(
            ControlPoint pointStart, Vec2 sStart, ControlPoint pointEnd, Vec2 sStop,
            double a1, double a2, double mLen){
        //both angles fixed
        if(logEnabled)
            Log.d(getClass().getSimpleName(), "matchLengthInParallel");
        double ref = sStop.angleTo(sStart);
        double va1 = mLen - sStart.distanceTo(sStop);
        //the wrap sides
        double side1 = GeometryUtil.wrapAngleHalfTurn(a1 - ref);
        double side2 = GeometryUtil.wrapAngleHalfTurn(a2 - ref);

        double between = GeometryUtil.wrapAngleHalfTurn(a1 - a2);
        //the two directions must not be (nearly) parallel
        if(Math.min(between, Math.PI - between)< 0.1)
            return null;
        // Each point's share of the length change, from the sine rule in the triangle set up by
        // the two fixed directions.
        double sl1 = va1*Math.sin(side2)/Math.sin(between);
        double sl2 = va1*Math.sin(side1)/Math.sin(between);

        //make sure the lines intersect:
        Vec2 isect = LineMath.intersectRays(sStart, a1, sStop, a2);
        if(isect==null) {
            return null;
        }

        double c1a = isect.angleTo(sStart);
        double c1b = isect.angleTo(sStop);
        Vec2 cStart = sStart.moveInDirection(c1a, sl1);
        Vec2 cStop = sStop.moveInDirection(c1b, sl2);

        // The result is checked, not trusted: a miss of more than 1 unit is logged and rejected.
        if(Math.abs(cStart.distanceTo(cStop) - mLen) > 1){
            CrashLog.logStack(getClass().getSimpleName(), "wrong calc - match Length");
            return null;
        }

        ControlPoint.Handle ca = pointStart.fitPoint(cStart);
        ControlPoint.Handle cb = pointEnd.fitPoint(cStop);
        return ControlPoint.collectHandles(ca, cb);
    }

    /**
     * Moves both end points along their fixed angles so that the line
     * through the midpoint gets the given angle.
     * @param a1 fixed angle of the start point
     * @param a2 fixed angle of the end point
     * @param endAngle angle to match
     * @return the handles for the two modified points
     */
    List angleBothEndFixedAngle(ControlPoint ca, Vec2 sStart, ControlPoint cb, Vec2 sStop,
                                double a1, double a2, double endAngle){
        //line 1 -> intersect sStart along endAngle
        //line 2 -> intersect sStop along endAngle
        if(logEnabled)
            Log.d(getClass().getSimpleName(), "angleBothEndFixedAngle");
        // Both points move to where the line through the current midpoint at endAngle meets their
        // own fixed rays, so the midpoint stays on the new line.
        Vec2 center = sStart.midpoint(sStop);
        Vec2 u1 = LineMath.intersectRays(center, endAngle, sStart, a1);
        Vec2 u2 = LineMath.intersectRays(center, endAngle, sStop, a2);

        ControlPoint.Handle ch1 = ca.fitPoint(u1);
        ControlPoint.Handle ch2 = cb.fitPoint(u2);
        return ControlPoint.collectHandles(ch1, ch2);
    }

    /**
     * Rotates the line around its midpoint to the given angle, keeping its length.
     * @param endAngle the angle to match
     * @return the two handles
     */
    List angleOnFixedLengthLine(ControlPoint ca, Vec2 sStart, ControlPoint cb, Vec2 sStop,
                                double endAngle){
        if(logEnabled)
            Log.d(getClass().getSimpleName(), "angleOnFixedLengthLine");
        //both fixed on the line that goes parallel to endAngle, through center
        //keep distance
        Vec2 center = sStart.midpoint(sStop);
        double dist = sStart.distanceTo(sStop);
        double ref = sStart.angleTo(sStop);//rotation
        // Flips endAngle by pi where needed so that start and stop keep their order along the line
        // and the line does not swap ends while it turns.
        endAngle = GeometryUtil.isSameDirection(endAngle, ref) ? endAngle : (endAngle + Math.PI);
        Vec2 nStop = center.moveInDirection(endAngle, dist/2);
        Vec2 nStart = center.moveInDirection(endAngle, -dist/2);
        ControlPoint.Handle ch1 = ca.fitPoint(nStart);
        ControlPoint.Handle ch2 = cb.fitPoint(nStop);

        return ControlPoint.collectHandles(ch1, ch2);
    }

    /**
     * The start point moves along its fixed angle to the line through the midpoint
     * at the given angle; the end point is placed on that line at its former
     * distance from the midpoint.
     * @param a1 fixed angle of the start point
     * @param endAngle the angle to match
     * @return the two handles
     */
    List angleOneEndFixedAngle(ControlPoint ca, Vec2 sStart, ControlPoint cb, Vec2 sStop,
                               double a1, double endAngle){
        //line 1 -> intersect sStart along endAngle
        //line 2 -> keep length
        if(logEnabled)
            Log.d(getClass().getSimpleName(), "angleOneEndFixedAngle");
        Vec2 center = sStart.midpoint(sStop);
        Vec2 u1 = LineMath.intersectRays(center, endAngle, sStart, a1);
        double dist = center.distanceTo(sStop);
        //find out if direction is going with endAngle or not...
        double ref = center.angleTo(sStop);//rotation of dif
        // Same flip as in angleOnFixedLengthLine: u2 stays on the side of the centre where sStop
        // was.
        endAngle = GeometryUtil.isSameDirection(endAngle, ref) ? endAngle : (endAngle + Math.PI);
        Vec2 u2 = center.moveInDirection(endAngle, dist);

        ControlPoint.Handle ch1 = ca.fitPoint(u1);
        ControlPoint.Handle ch2 = cb.fitPoint(u2);
        return ControlPoint.collectHandles(ch1, ch2);
    }

    /**
     * One of the two points is fixed. The other point is moved to the intersection
     * of its own direction with the line through the fixed point at endAngle.
     * @param ca is the point to move
     * @param sStart position of the moving point
     * @param sStop position of the fixed point
     * @param a1 direction the moving point can move in
     * @param endAngle the angle of the line through the fixed point
     * @return a handle for the moved point
     */
    ControlPoint.Handle angleOnePointFixedAnotherFixedAngle(ControlPoint ca,
                                                    Vec2 sStart, Vec2 sStop, double a1, double endAngle){
        if(logEnabled)
            Log.d(getClass().getSimpleName(), "angleOnePointFixedAnotherFixedAngle");
        Vec2 u1 = LineMath.intersectRays(sStart, a1, sStop, endAngle);
        return ca.fitPoint(u1);
    }

    /**
     * finds a position on a line by keeping the length of the line.
     * @param ca moving point
     * @param sStart position of the moving point
     * @param sStop point not to move
     * @param a1 the angle to match
     * @return a handle for the moved point
     */
    ControlPoint.Handle angleOnePointFixedOnFixedLengthLine(ControlPoint ca,
                                                    Vec2 sStart, Vec2 sStop, double a1){
        if(logEnabled)
            Log.d(getClass().getSimpleName(), "angleOnePointFixedonFixedLengthLine");
        //move the ca that sStop does not move

        double ref = sStop.angleTo(sStart);//rotation
        double dist = sStop.distanceTo(sStart);
        // Picks the direction of a1 that points toward sStart from sStop, so the point turns
        // around sStop and does not jump to the far side.
        a1 = GeometryUtil.isSameDirection(a1, ref) ? a1 : (a1 + Math.PI);

        Vec2 target = sStop.moveInDirection(a1, dist);
        return ca.fitPoint(target);
    }

    /**
     * Moves both points along the line through them, so that they end up
     * the given length apart around their midpoint.
     * @param length the wanted distance between the points
     * @return the two handles
     */
    List extendLineBothPoint(ControlPoint ca, Vec2 sStart, ControlPoint cb, Vec2 sStop,
                             double length){
        if(logEnabled)
            Log.d(getClass().getSimpleName(), "extendLineBothPoint");
        // If the two points coincide, the direction cannot be normalised.
        Vec2 offset = sStop.minus(sStart);
        // Half of the length on each side of the midpoint; length is cast to float.
        offset.normalizeInPlace().scaleInPlace((float) length / 2f);
        Vec2 center = sStop.midpoint(sStart);
        Vec2 nStart = center.minus(offset);
        Vec2 nStop = center.add(offset);
        return ControlPoint.collectHandles(ca.createIfValid(nStart.x, nStart.y), cb.createIfValid(nStop.x, nStop.y));
    }

    /**
     * Moves the point along its fixed angle so that its distance to the
     * fixed point matches the given length.
     * @param ca moving point
     * @param sStart position of the moving point
     * @param sStop point not to move
     * @param a1 direction the moving point can move in
     * @param mLen the length to match
     * @return a handle for the moved point, null if there is no solution
     */
    ControlPoint.Handle lengthOnePointFixedAnotherFixedAngle(ControlPoint ca,
                                                    Vec2 sStart, Vec2 sStop, double a1, double mLen){
        if(logEnabled)
            Log.d(getClass().getSimpleName(), "lengthOnePointFixedAnotherFixedAngle");
        double dist = distanceToMatchLength(sStart, sStop, a1, mLen);
        if(Double.isNaN(dist))
            return null;
        return ca.fitPoint(sStart.moveInDirection(a1, dist));
    }

    /**
     * Keeps the direction from sStop to sStart and puts the moving point at distance mLen from
     * sStop. createIfValid may refuse the position.
     */
    ControlPoint.Handle lengthOnePointFixedOnFixedAngleLine(ControlPoint ca,
                                                Vec2 sStart, Vec2 sStop, double mLen){
        if(logEnabled)
            Log.d(getClass().getSimpleName(), "lengthOnePointFixedonFixedAngleLine");
        // If the points coincide, the direction cannot be normalised.
        Vec2 sret = sStart.minus(sStop);
        sret.normalizeInPlace().scaleInPlace((float) mLen);
        sret.addInPlace(sStop);
        return ca.createIfValid(sret.x, sret.y);
    }


    /**
     * Sets the length of the straight line between the two points, where each
     * point may only move along its own fixed angle.
     * @param a1 fixed angle of the start point
     * @param a2 fixed angle of the end point
     * @param sameShape solve with both points moved in parallel
     * @param mLen the length to match
     * @return the two handles, null if the calculation fails
     */
    List setLengthStartStopFixedAngle(ControlPoint Ca, Vec2 sStart, double a1,
                                      ControlPoint Cb, Vec2 sStop, double a2,
                                      boolean sameShape, double mLen){
        if(logEnabled)
            Log.d(getClass().getSimpleName(), "setLengthStartStopFixedAngle");
        if(sameShape)
            return matchLengthInParallel(Ca, sStart, Cb, sStop, a1, a2, mLen);
        double ref = sStart.angleTo(sStop);
        // minAng is the smaller angle between the line and a1, folded into the range 0 to pi/2;
        // the same is done for a2 below.
        double ang = GeometryUtil.wrapAngleHalfTurn(ref-a1);
        double minAng = Math.min(ang, Math.PI-ang);
        ang = GeometryUtil.wrapAngleHalfTurn(ref-a2);
        // Share of the move taken by the start point: a direction nearly at right angles to the
        // line gets a smaller share. For example, angles of 0 and pi/2 give (pi/2)/(pi/2) = 1, so
        // start takes all of it.
        ang = (Math.PI/2-minAng)/(Math.PI-minAng-Math.min(ang, Math.PI-ang));//share of the start point

        double dist1 = distanceToMatchLength(sStart, sStop, a1, mLen);
        Vec2 u1 = null;
        if(!Double.isNaN(dist1))
            u1 = sStart.moveInDirection(a1, dist1*ang);
        double dist2 = distanceToMatchLength(sStop, sStart, a2, mLen);
        Vec2 u2 = null;
        if(!Double.isNaN(dist1)){
            if(Double.isNaN(dist2)){
                // Stop cannot reach mLen by itself, so start makes the full move.
                u1 = sStart.moveInDirection(a1, dist1);
            } else{
                u2 = sStop.moveInDirection(a2, dist2*(1-ang));
            }
        }else{
            if(!Double.isNaN(dist2)){
                u2 = sStop.moveInDirection(a2, dist2);
            }else{//equal lengths
                // Neither point can reach the length alone, so both move in parallel.
                return matchLengthInParallel(Ca, sStart, Cb, sStop, a1, a2, mLen);
            }
        }

        // A point left null keeps its old position for the check. A miss of more than 1 unit is
        // logged and returns null.
        if(Math.abs((u1 != null ? u1 : sStart).distanceTo(u2 != null ? u2 : sStop)-mLen) > 1){
            CrashLog.logStack(getClass().getSimpleName(), "wrong calculation length start stop fixed angle");
            return null;
        }

        // u1 or u2 can be null here; each is passed to fitPoint as it is.
        ControlPoint.Handle ch1 = Ca.fitPoint(u1);
        ControlPoint.Handle ch2 = Cb.fitPoint(u2);
        return ControlPoint.collectHandles(ch1, ch2);
    }

}

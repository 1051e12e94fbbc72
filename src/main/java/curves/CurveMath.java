/*
 * Static helpers for the perpendicular distance from a point to a line, found by removing the
 * offset's projection onto the line direction.
 */
package curves;

import app.shape.Vec2;

/**
 * Static math functions for curves.
 */
public abstract class CurveMath
{
	public static float distanceToLine(Vec2 point, Vec2 linePoint0, Vec2 linePoint1)
	{
		Vec2 lineDirection = linePoint1.minus(linePoint0).normalized();
		Vec2 offset = point.minus(linePoint0);
		return offset.minus(lineDirection.scale(lineDirection.dot(offset))).length();
	}
	
	/**
	 * The second argument serves as the line's origin and the third as its direction, which must
	 * be unit length.
	 */
	public static float distanceToDirection(Vec2 point, Vec2 direction, Vec2 linePoint)
	{
		Vec2 offset = point.minus(direction);
		return offset.minus(linePoint.scale(linePoint.dot(offset))).length();		
	}
}

/*
 * Records a curve parameter, its error and a private copy of the point.
 */
package curves;

import app.shape.Vec2;

class Sample
{
	public float param;
	public float error;
	public Vec2 point;
	
	public Sample(float param, float error, Vec2 point)
	{
		this.param = param;
		this.error = error;
		this.point = new Vec2(point.x, point.y);
	}
}

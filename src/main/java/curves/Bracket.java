package curves;

import app.shape.Vec2;

class Bracket
{
	Sample lower;
	private Sample upper;
	private float minParam;
	private float maxParam;
	
	Bracket()
	{
		this.minParam = 0f;
		this.maxParam = 1f;
	}
	
	Bracket(float min, float max)
	{
		this.minParam = min;
		this.maxParam = max;
	}
	
	void offer(float param, float error, Vec2 point, float minDelta)
	{
		// Any error above the current upper bound is ignored.
		if(this.upper != null && error > this.upper.error)
		{
			// The point is higher than the worst point now in the bracket, don't handle it
			return;
		}
		Sample sample = new Sample(param, error, point);
		if(this.lower == null || error < this.lower.error)
		{
			// this point is the lowest so far; the old lower bound becomes the upper bound
			this.upper = this.lower;
			this.lower = sample;
		}
		else if(this.upper == null || error < this.upper.error)
		{
			// It's above the lower bound, place as the upper bound
			// if it isn't too close to the lower bound
			if(Math.abs(this.lower.param - param) < minDelta)
			{
				return;
			}
			this.upper = sample;
		}
	}
	
	float[] range()
	{
		// Without both bounds, return the full parameter range
		if(this.lower == null || this.upper == null)
		{
			return new float[] {this.minParam, this.maxParam};
		}
		// There may be cases where the high error bound is a higher T than the low error bound
		return new float[] {Math.min(this.lower.param, this.upper.param), Math.max(this.lower.param, this.upper.param)};
	}
	
	double gap()
	{
		if(this.upper != null && this.lower != null)
		{
			return this.lower.point.distanceTo(this.upper.point);
		}
		// MAX_VALUE marks an unformed bracket, so a gap check against a threshold never passes.
		return Double.MAX_VALUE;
	}
}

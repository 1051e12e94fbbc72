/*
 * Thins a run of path indices into sparse samples with parallel point and index lists. addPoint
 * keeps an anchor and an accumulated direction from it, and emits the anchor once the current
 * point strays beyond tolerance from that direction. The anchor then moves to the preceding point.
 * addSample inserts midpoints between samples farther apart in path length than maxDeviation.
 * takePoints flushes the final samples, but anchor and indices are not reset.
 */
package curves;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.shape.RawLine;
import app.shape.Vec2;

class PointSampler
{
	private int startIndex;
	private int prevIndex;
	private float tolerance = 2.5f;
	private ArrayList points = new ArrayList();
	public LinkedList indices = new LinkedList();
	private Vec2 current = null;
	private Vec2 startPoint = null;
	private Vec2 anchor = null;
	private Vec2 offset = new Vec2(0, 0, 0L);
	public float maxDeviation;
	private RawLine path;
	
	public PointSampler(float tolerance, RawLine path)
	{
		this.tolerance = tolerance;
		this.path = path;
		this.maxDeviation = path.getListener().getScaledWidth() * 1.5f;
	}
	
	private void addPoint(int index)
	{
		Vec2 point = path.getPointAt(index);
		if(this.anchor == null)
		{
			this.anchor = point;
			this.startIndex = index;
		}
		if(this.startPoint == null)
		{
			this.startPoint = point;
			this.prevIndex = index;
		}
		this.current = point;
		// offset sums the vectors from anchor to each point, so its direction follows the average
		// heading of the run.
		offset.addInPlaceXY(this.current.x - this.anchor.x, this.current.y - this.anchor.y);
		if((CurveMath.distanceToDirection(this.current, this.anchor, offset.normalized()) * 1f) > this.tolerance)
		{
			// the anchor is too far away from some intermediate point
			addSample(this.startIndex);
			this.anchor = this.startPoint;
			this.startIndex = this.prevIndex;
			// offset restarts as the vector from the new anchor to the current point.
			offset.x = current.x; offset.y = current.y;
			offset.addInPlaceXY(-this.anchor.x, -this.anchor.y);
		}
		this.startPoint = point;
		this.prevIndex = index;
	}
	
	private List takePoints()
	{
		this.addSample(this.startIndex);
		// The end index is added only when the last point is a different object from the anchor.
		if(this.anchor != this.current)
		{
			this.addSample(this.prevIndex);
		}
		this.offset = new Vec2(0, 0, 0L);
		ArrayList out = this.points;
		this.points = new ArrayList();
		return out;
	}
	
	private void addSample(int index)
	{
		Vec2 point = path.getPointAt(index);
		if(!indices.isEmpty())
		{
			int last = (Integer)indices.peekLast();
			if(path.lengthBetween(index, last) > maxDeviation)
			{
				// Looks for the index halfway along the path between the samples; only a strictly
				// interior result is used, and both halves are then checked recursively.
				int newIndex = path.getListener().searchByValue(last, index, path.getLengthAt(last) + path.lengthBetween(index, last) / 2);
				if(newIndex < index && newIndex > last)
				{
					addSample(newIndex);
					addSample(index);
					return;
				}
			}
		}
		this.indices.add(index);
		this.points.add(point);
	}
	
	public List sampleRange(int first, int last)
	{
		int i;
		for(i = first; i <= last; i++)
		{
			this.addPoint(i);
		}
		return this.takePoints();
	}
}

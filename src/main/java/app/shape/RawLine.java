/*
 * Records a freehand stroke as timestamped points, keeping a running cumulative length per point
 * and a Path multiplied by the view scale for drawing. Velocity comes from finite differences over
 * the same lists, and elapsed time and the pause before the stroke come from setTiming once it is
 * given the end time and the previous lift time. Most BaseShape geometry overrides return null or
 * do nothing here.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import app.layout.ProfileTracer;
import geometry.TransformMatrix;
import svg.SvgWriter.RenderOptions;
import svg.SvgWriter.SvgNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Raw unprocessed line
 */
public class RawLine extends BaseShape{
private float length = 0;

private long startTime; //time of the last added point
private long duration;
private long elapsedTime;
private Vec2 lastPoint;
private List points;
/**
 * cumulativeLengths[i] is the stroke length from the first point to point i; addPoint grows times,
 * points and cumulativeLengths together, so they keep the same size.
 */
private List cumulativeLengths;
private List times;
private Path path;
private float scale;

private ProfileTracer listener;
public boolean visible = true;
public boolean flagged = false;

public void addPoint(Vec2 new_point, long time) {
	// Only strictly later timestamps are kept, so repeated or out-of-order samples are dropped;
	// since startTime starts at 0, a time of 0 or less is never accepted.
	if(time > startTime) {
		double c = 0;
		if (lastPoint != null) {
			// Each step adds its straight distance: (0,0) then (3,4) gives cumulative lengths 0
			// and 5.
			c = Math.hypot(new_point.x - lastPoint.x,
					new_point.y - lastPoint.y);
			path.lineTo(new_point.x * scale, new_point.y * scale);

		} else {
			path.moveTo(new_point.x * scale, new_point.y * scale);//screen scale
		}
		times.add(time);
		points.add(new_point);
		length = (float) (length + c);
		cumulativeLengths.add(length);
		lastPoint = new_point;
		startTime = time;
	}
	
}
public void setTiming(long endTime, long previousUpTime) {
	// Needs at least one point. Elapsed time runs from the first sample to endTime; duration is
	// the gap between the previous lift and the first sample.
	elapsedTime = endTime - (long) times.get(0);
	duration = (long) times.get(0) - previousUpTime;
}
public List getPointList() {
	return points;
}
public Vec2 getPointAt(int index) {
	// Indices past the end clamp to the last point; an empty line throws.
	if(index < points.size())
		return (Vec2) points.get(index);
	else return (Vec2) points.get(points.size() -1);
}

public long getTimeAt(int index) {
	if(index < points.size())
		return (long) times.get(index);
	else return (long) times.get(points.size() -1);
}

public int size() {
	return points.size();
}

//difference of the cumulative lengths at two indices
public float lengthBetween(int index1, int index2) {
	// Positive when index1 lies after index2.
	return (float) cumulativeLengths.get(index1) -
			(float) cumulativeLengths.get(index2);
}

	public float getTotalLength() {
		
		return length;
	}
	
	public double getDuration() {
		return duration;
	}
	
	public long getElapsedTime() {
		return elapsedTime;
	}
	
	public float getLengthAt(int index) {
		return (float) cumulativeLengths.get(index);
	}
	
	public float getXAt(int index) {
		if(index < points.size())
			return ((Vec2) points.get(index)).x;
		else return ((Vec2) points.get(points.size() -1)).x;
	}
	
	public float getYAt(int index) {
		if(index < points.size())
		return ((Vec2) points.get(index)).y;
		else return ((Vec2) points.get(points.size() -1)).y;
	}
	
	public double getVelocity(int index) {
		double c, t;
		// Central difference inside the line, one-sided at the ends. Time is divided by 1000, so
		// millisecond stamps give length per second: lengths 0, 5, 12 at times 0, 100, 200 give
		// (12 - 0) / 0.2 = 60 at index 1.
		if(index < points.size() -1 && index > 0) {
			c = lengthBetween(index + 1, index - 1);
			t = ((long)times.get(index + 1)) - ((long)times.get(index - 1));
		} else if (index == points.size() -1 && index > 0){
			c = lengthBetween(index, index - 1);
			t = ((long)times.get(index)) - ((long)times.get(index - 1));
		} else if (index == 0) {
			c = lengthBetween(1, 0);
			t = ((long)times.get(1)) - ((long)times.get(0));
		} else {
			Log.e("RawLine","Getting out of range index at method getVelocity :"+ index);
			// Other indices are logged and yield NaN instead of throwing.
			return Double.NaN;
		}
		return c / (t / 1000.0);
	}
	
	public void setListener(ProfileTracer input) {
		listener = input;
	}
	
	RawLine() {
		points = new CopyOnWriteArrayList();
		cumulativeLengths = new CopyOnWriteArrayList();
		times = new ArrayList();
		this.path = new Path();
		this.scale = 1;
	}
	@Override
	public void setSize(float scale) {
		// An unchanged scale does nothing; otherwise the path is rescaled by new over old scale,
		// while the stored points stay unscaled.
		if(scale == this.scale) {
			return;
		}
		TransformMatrix mat = new TransformMatrix();
		mat.setScaling(scale/this.scale, scale/this.scale);
		path = mat.copyPathTransformed(path);
		this.scale = scale;
	}

	@Override
	public void applyTransform(TransformMatrix m) {
	}

	@Override
	public List getPoints() {
		return null;
	}

	@Override
	public Vec2 nearestPoint(Vec2 p, float maxD) {
		return null;
	}

	@Override
	public BaseShape copyShape() {
		return null;
	}

	@Override
	public Vec2[] getControlPoints() {
		return null;
	}

	@Override
	public SvgNode toSvgElement(RenderOptions options) {
		return null;
	}
	@Override
	public Object clone() {
		return copyShape();
	}
	@Override
	public void draw(Canvas canvas, Paint paint, int flag) {
		style.applyTo(paint);
		canvas.drawPath(path, paint);
	}
	public ProfileTracer getListener() {
		return listener;
	}
}

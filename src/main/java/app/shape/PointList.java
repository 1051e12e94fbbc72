/*
 * Holds an ordered array of points, growing it by one copy per added point, and flattens it to an
 * x,y float array.
 */
package app.shape;

import java.util.Arrays;

public class PointList {
	private Vec2[] points;

	public PointList() {
		points = new Vec2[0];
	}

	/**
	 * Null points are ignored; each add copies the whole array, so building n points takes on the
	 * order of n squared copies.
	 */
	public void addPoint(Vec2 p) {
		if (p == null)
			return;
		Vec2[] previousPoints = points.clone();
		points = new Vec2[points.length + 1];

		for (int i = 0; i < previousPoints.length; i++) {
			points[i] = (previousPoints[i]);
		}
		points[points.length - 1] = p;
	}

	public Vec2 getPoint(int i) {
		if (points == null || i < 0 || i >= points.length) {
			return null;
		} else {
			return points[i];
		}
	}

	public int size() {
		return points.length;
	}

	/**
	 * Returns the backing array itself, so writes through it change this list.
	 */
	public Vec2[] pointArray() {
		return points;
	}

	public float[] toFloatArray() {
		float[] array = new float[points.length * 2];
		for (int i = 0; i < points.length; i++) {
			array[2 * i] = points[i].x;
			array[2 * i + 1] = points[i].y;
		}
		return array;

	}

	@Override
	public String toString() {
		return Arrays.toString(points);
	}

	public PointList(float... values) {
		this();
		int l = values.length;
		// Reads values as x,y pairs; an odd trailing value is dropped, so (1, 2, 3) gives the
		// single point (1, 2).
		for (int i = 0; i * 2 < l; i++) {
			if (2 * i + 1 < l) {
				this.addPoint(new Vec2(values[i * 2], values[i * 2 + 1]));
			} else {
				break;
			}
		}
	}

	PointList(Vec2[] array) {
		this();
		if (array != null) {
			// The array is kept as given, not copied; null leaves the list empty.
			points = array;
		}
	}

}

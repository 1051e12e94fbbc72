package geom;

import android.graphics.Rect;

/**
 * A float rectangle in page units: the bounds of a shape, of a selection or of the page.
 */
public class Bounds {

	/**
	 * Nothing keeps left at most right. The empty bounds are inside out.
	 */
	public float left, top, right, bottom;

	public Bounds(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * A null rect (bounds never computed) gives the empty bounds, inside out, which a union
	 * with any other bounds leaves unchanged.
	 */
	public Bounds(Rect rect) {
		if (rect == null) {
			left = top = Float.POSITIVE_INFINITY;
			right = bottom = Float.NEGATIVE_INFINITY;
		} else {
			left = rect.left;
			top = rect.top;
			right = rect.right;
			bottom = rect.bottom;
		}
	}

	@Override
	public Bounds clone() {
		// A plain copy. super.clone is not called, so no CloneNotSupportedException can arise.
		return new Bounds(left, top, right, bottom);
	}

	/** Moves each side in by dx or dy; negative values grow the bounds. */
	public void inset(float dx, float dy) {
		// inset(2, 3) on 0, 0, 10, 10 gives 2, 3, 8, 7.
		left += dx;
		right -= dx;
		top += dy;
		bottom -= dy;
	}

	public float getX() {
		return left;
	}

	public float getY() {
		return top;
	}

	public float getWidth() {
		// The empty bounds from a null rect have a width of negative infinity.
		return right - left;
	}

	public float getHeight() {
		return bottom - top;
	}
}

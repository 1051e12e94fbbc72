package debug;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.shape.Vec2;
import com.alsatro.AppController;

/**
 * The debug overlay of stroke recognition: a bitmap the size of the view that the recognisers draw
 * their findings on (peaks, corners, segment starts, fitted groups) and that PadView shows in its
 * debug mode. attach makes the one instance; until resize gives it a size there is no bitmap, and
 * drawing does nothing.
 */
public class DebugDraw {
	/**
	 * attach replaces this instance, and the old bitmap goes with it.
	 */
	private static DebugDraw current;

	private final AppController controller;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap bitmap;
	private Canvas canvas;

	private DebugDraw(AppController controller) {
		this.controller = controller;
		paint.setStyle(Paint.Style.STROKE);
	}

	public static void attach(AppController controller) {
		current = new DebugDraw(controller);
	}

	/**
	 * Null until attach has run.
	 */
	public static DebugDraw getInstance() {
		return current;
	}

	/**
	 * Same instance as getInstance.
	 */
	public static DebugDraw instance() {
		return current;
	}

	/**
	 * A new, empty bitmap of the view's size; what was drawn before is dropped.
	 */
	public synchronized void resize(int width, int height) {
		// A view that is not laid out yet keeps the previous bitmap, and Bitmap.createBitmap
		// rejects sizes of zero or less.
		if (width <= 0 || height <= 0) {
			return;
		}
		// ARGB_8888 keeps the transparency the overlay needs. It costs 4 bytes a pixel, so a 1080
		// by 1920 view takes about 8.3 MB.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * The canvas on the overlay bitmap, or null before resize.
	 */
	public Canvas getCanvas() {
		// Drawing on this canvas directly does not take the lock that resize, clear and the draw
		// methods hold.
		return canvas;
	}

	public synchronized void clear() {
		if (bitmap != null) {
			// The bitmap keeps its size and is only made fully transparent.
			bitmap.eraseColor(Color.TRANSPARENT);
		}
	}

	/**
	 * A polyline through the points in the given width and colour.
	 */
	public synchronized void drawLine(float width, int color, Vec2... points) {
		if (canvas == null || points == null) {
			return;
		}
		// The paint is shared and drawPoint switches it to FILL, so the style is set again on
		// every call.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		paint.setColor(color);
		// Each segment joins a point to the one before it, so fewer than two points draw nothing.
		for (int i = 1; i < points.length; i++) {
			canvas.drawLine(points[i - 1].x, points[i - 1].y, points[i].x, points[i].y, paint);
		}
	}

	/**
	 * A filled dot of the given radius.
	 */
	public synchronized void drawPoint(float radius, int color, Vec2 point) {
		if (canvas == null || point == null) {
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawCircle(point.x, point.y, radius, paint);
	}

	/**
	 * Has the view redraw, so what was drawn shows.
	 */
	public void flush() {
		// The editor may not exist yet, and then nothing is redrawn.
		if (controller.getEditor() != null) {
			controller.getEditor().refresh();
		}
	}

	public void refresh() {
		flush();
	}
}

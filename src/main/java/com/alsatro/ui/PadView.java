/*
 * Drawing surface for the workspace page. After setup, onDraw draws either the debug bitmap or the
 * model with optional grid lines, then the fling step from PadScroller, and in point-edit mode a
 * dashed page border and a shaded band. onSizeChanged starts a short frame counter that onDraw
 * advances, and on the fourth draw after a resize checkSizeChange tells the file operations and
 * the debug drawer the settled size. Touch events are consumed here without being handled.
 */
package com.alsatro.ui;

import control.Cursor2;
import viewport.Units;

import geometry.Item.Continuation;
import geometry.CrashLog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;
import com.alsatro.Workspace;

import debug.DebugDraw;

public class PadView extends View {
	private Paint dashPaint;
	private Paint bitmapPaint;
	private Paint gridPaint;
	private Paint shadowPaint;
	private int lastWidth;
	private int lastHeight;
	private int animationFrames;
	private boolean debugMode = false;
	private boolean showGrid = false;
	private Workspace model = null;
	private Cursor2 viewport;
	private AppController document;
	private MainAndroidActivity activity;

	public float maxWidth;
	public float maxHeight;
	private Path shadowPath;
	private View overlay = null;
	/**
	 * Created in setup, so fling and setListenerEnabled need setup to have run first.
	 */
	private PadScroller scroller;
	/**
	 * Set by PadScroller and read by onDraw, which keeps stepping the fling while it is true.
	 */
	long lastTime;
	boolean flinging;

	public PadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		lastTime = 0L;
		gridPaint = new Paint();
		animationFrames = -1;
		flinging = false;
		shadowPath = new Path();
		init(context);
	}

	private void drawShadow(Canvas canvas) {
		RectF rt = document.getEditor().getPage().getBounds();
		if (rt == null) return;

		// draw a dashed line around page boundary
		rt = new RectF(rt);
		// The inset is negative, so each inset call grows the rectangle outward by scale times the
		// base size: once for the dashed border and once more for the hole in the shade.
		int inflateSize = -(int)(Units.scale * Workspace.getBaseSize());
		rt.inset(inflateSize, inflateSize);
		canvas.drawRect(rt, dashPaint);

		rt.inset(inflateSize, inflateSize);
		// The path field is reset and rebuilt on each call, not reallocated.
		shadowPath.reset();
		// The first outline is a full-width band from the bottom of the overlay to the bottom of
		// the view. The page outline runs the opposite way, so under the path's default winding
		// fill the page area is left unshaded where it overlaps the band.
		shadowPath.moveTo(0, overlay.getLayoutParams().height);
		shadowPath.lineTo(getRight(), overlay.getLayoutParams().height);
		shadowPath.lineTo(getRight(), getBottom());
		shadowPath.lineTo(0, getBottom());
		shadowPath.close();

		shadowPath.moveTo(rt.left, rt.top);
		shadowPath.lineTo(rt.left, rt.bottom);
		shadowPath.lineTo(rt.right, rt.bottom);
		shadowPath.lineTo(rt.right, rt.top);
		shadowPath.close();
		canvas.drawPath(shadowPath, shadowPaint);
	}

	private void drawGrid(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		float pageWidth = model.scaleToPage(width);
		float pageHeight = model.scaleToPage(height);
		// The grid is sized against the smaller page-space side, so the cell count is measured on
		// the narrower direction.
		float thickness = Math.min(pageWidth, pageHeight);

		// grid is visible according to the coordinates of page.
		// the unit size of grid is stepCount.
		int gridSize = 100;
		int stepCount = gridSize;
		float step;
		
		while (true) {
			step = stepCount;
			float density = thickness / step;
			// If fewer than 6 cells fit, the step is shrunk and tested again. Starting from 100,
			// the formula gives 100 → 50 (100/20 = 5, times 10), then 50 → 30 (2.5 rounds to 3),
			// then 30 → 20, then 20 → 10, then 10 → 5. It never grows past 100.
			if (density < 6) {
				stepCount = (int)(Math.round(  stepCount / (2.0 * Math.pow(10, (int)Math.log10(stepCount/2))) )
						* Math.pow(10, (int)Math.log10(stepCount/2))
						);
			} else {
				break;
			}
		}

		// When the loop breaks, step equals stepCount, so each start edge is the page coordinate
		// snapped to a multiple of the step.
		float left = Math.round(model.toPageX(0) / step) * stepCount;
		float right = Math.round(model.toPageX(width) / step) * stepCount;
		float top = Math.round(model.toPageY(0) / step) * stepCount;
		float bottom = Math.round(model.toPageY(height) / step) * stepCount;

		float x;
		for ( x = left; x < right; x+=step ) {
			float sx = model.toScreenX(x);
			canvas.drawLine(sx, 0, sx, height, gridPaint);
			// Vertical line labels sit at a fixed 90 px from the top, and horizontal line labels
			// sit 5 px from the left edge.
			canvas.drawText(""+x, sx, 90, gridPaint);
		}
		
		float y;
		for ( y = top; y < bottom; y+=step ) {
			float sy = model.toScreenY(y);
			canvas.drawLine(0, sy, width, sy, gridPaint);
			canvas.drawText(""+y, 5, sy, gridPaint);
		}
	}

	private void init(Context context) {
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The whole view is rendered on a software layer.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		gridPaint.setColor(0xFFBBBBBB);
		gridPaint.setTextSize(13);

		initShadowPaint();
	}

	 /**
	  * Runs a few frames after a resize so the text tool adjusts to the settled size rather than an
	  * intermediate one.
	  */
	 private void checkSizeChange() {
		int width = getWidth();
		int height = getHeight();

		// maxWidth and maxHeight only ever grow, so they keep the largest size the view has
		// reached.
		if (width > maxWidth) { maxWidth = width; }
		if (height > maxHeight) { maxHeight = height; }

		// The viewport is scrolled back to the origin only when the height grew since the last
		// settled size, which matches the test in onSizeChanged.
		if (height > lastHeight) {
			viewport.setPosition(0, 0);
		}

		AppController document = this.document;
		if (document != null) {
			if (document.getFileOps() != null) {
				document.getFileOps().onLayoutChanged(width, height, lastWidth, lastHeight);
			}
		}

		if ( DebugDraw.getInstance() != null ) {
			DebugDraw.getInstance().resize(width, height);
		}

		lastHeight = height;
		lastWidth = width;
		// Setting -1 stops onDraw's frame counting until the next onSizeChanged.
		animationFrames = -1;
	 }

	private void initDashPaint() {
		// base dashed line
		dashPaint = new Paint(Paint.DITHER_FLAG);
		dashPaint.setDither(true);
		dashPaint.setAntiAlias(true);
		dashPaint.setARGB(128,0,0,0);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeJoin(Paint.Join.ROUND);
		dashPaint.setStrokeCap(Paint.Cap.ROUND);
		dashPaint.setStrokeWidth(2);
		float BaseSize = Workspace.getBaseSize();
		// Dashes and gaps are both one base size long.
		PathEffect effect = new DashPathEffect(new float[]{BaseSize, BaseSize}, 0);
		dashPaint.setPathEffect(effect);
	}

	private void initShadowPaint() {
		shadowPaint = new Paint();
		shadowPaint.setColor(Color.parseColor("#000000"));
		// An alpha of 30 out of 255 gives a light black tint.
		shadowPaint.setAlpha(30);
		shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	public void fling(float velocityX, float velocityY) {
		scroller.fling(velocityX, velocityY);
	}

	public void setup(AppController document, MainAndroidActivity androidActivity) {
		this.document = document;
		model = document.getEditor();
		activity = androidActivity;

		// The overlay's layout height sets where the shaded band in drawShadow begins.
		overlay = activity.findViewById(R.id.page_properties_container);
		// viewport is used by onSizeChanged and checkSizeChange, so a resize needs setup to have
		// run first.
		viewport = model.getCursor();
		initDashPaint();

		this.scroller = new PadScroller(document, model, this, activity);
	}

	public void toggleDebugMode() {
		if ( debugMode ) {
			Log.d("change debug mode", "off");
			debugMode = false;
		} else {
			Log.d("change debug mode", "on");
			debugMode = true;
		}
		invalidate();
	}

	public void setListenerEnabled(Continuation listener, boolean bool) {
		if (bool) {
			scroller.addListener(listener);
		} else {
			scroller.removeListener(listener);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (model == null) return;

		// In debug mode the debug bitmap replaces the page drawing, but the fling, the resize
		// counter and the overlays below still run.
		if (debugMode && DebugDraw.getInstance().getBitmap() != null) {
			canvas.drawBitmap(DebugDraw.getInstance().getBitmap(), 0, 0, bitmapPaint);
		} else {
			if (model.viewState.showGuides) {
				drawGrid(canvas);
			}
			model.draw(canvas);
		}

		if (animationFrames != -1)
		{
			// Counting goes 0 on resize, then 1, 2, 3, 4 over the following draws. Each draw
			// invalidates again, so the frames keep coming until checkSizeChange resets the
			// counter on the fourth.
			animationFrames++;
			invalidate();

		}

		if (animationFrames > 3)
		{
			checkSizeChange();
		}

		if (flinging) {
			// The fling pans the model after it has been drawn, so the new position shows on the
			// next frame, which step's invalidate requests.
			scroller.step();
		}

		if (showGrid) {
			drawGrid(canvas);
		}

		// Drawn last so the border and shade sit above everything else on this view.
		if (model.isMode(Workspace.EditMode.EditPoint)) {
			drawShadow(canvas);
		}
	}
	
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);
		// Starting the counter at 0 makes onDraw run checkSizeChange four draws later, once
		// intermediate sizes have passed.
		animationFrames = 0;
		Log.d("PadView", "height changed from " + oldh + " to " + height);
		if (height > oldh) {
			viewport.setPosition(0, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		CrashLog.logStack("PadView", "TouchEvent goes straight to PadView");
		return true;
	}

}

/*
 * Draws a workspace's page onto this view. First a nine-patch shadow is stretched over the page
 * bounds inset by minus 30 units on each side, then the page is filled with its own paint style,
 * both mapped to screen coordinates by the workspace. setPadWorkSpace must be called first, since
 * it supplies both the workspace and the shadow; until then onDraw returns without drawing.
 */
package com.alsatro.android;

import com.alsatro.R;
import geom.Bounds;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.alsatro.Workspace;

import util.RectUtils;
import app.resources.AppCompatResources;

public class PaperBackgroundView extends View {
	Paint paint = new Paint();
	NinePatchDrawable shadow;
	Workspace workspace;

	public PaperBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private Rect getShadowRectangle() {

		Bounds wsStandardDocRectF = workspace.getPage().getBoundsRect();
		float ratio = 30.0f;
		// A negative inset of 30 on each side sets the shadow rectangle apart from the page
		// rectangle before both are mapped to the screen.
		wsStandardDocRectF.inset(-ratio, -ratio);

		Rect wsStandardDocRect = new Rect();
		// The screen rectangle is rounded to whole pixels because drawable bounds take integers.
		RectUtils.toRectF(workspace.toScreenRect(wsStandardDocRectF)).round(wsStandardDocRect);

		return wsStandardDocRect;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (workspace == null) {
			return;
		}

		Rect shadowRect = getShadowRectangle();
		shadow.setBounds(shadowRect);
		shadow.draw(canvas);

		workspace.getPage().getPaintStyle().applyTo(paint);
		Bounds bounds = workspace.getPage().getBoundsRect();
		canvas.drawRect(RectUtils.toRectF(workspace.toScreenRect(bounds)), paint);

	}

	public void setPadWorkSpace(Workspace workspace) {
		this.workspace = workspace;
		shadow = (NinePatchDrawable) AppCompatResources.loadDrawable(getContext(), R.drawable.paper_shadow);
	}

}

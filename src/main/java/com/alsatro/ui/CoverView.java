/*
 * Draws a stack of path and paint pairs and consumes every touch event it receives. addPath
 * appends to two parallel lists that stay aligned by index, and onDraw paints them in the order
 * they were added.
 */
package com.alsatro.ui;

import geometry.CrashLog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CoverView extends View {
	private List paths = new ArrayList();
	private List paints = new ArrayList();

	public void addPath(Path path,
			Paint paint) {
		// A null in either argument skips both lists, so the path at index i always pairs with the
		// paint at index i.
		if (path == null || paint == null) {
			return;
		}
		paths.add(path);
		paints.add(paint);
	}

	public CoverView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}


	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < paths.size(); i++ ) {
			canvas.drawPath((Path)paths.get(i), (Paint)paints.get(i));
		}
	}

	public boolean onTouchEvent(MotionEvent motionEvent) {
		// Returning true consumes the event, so it does not reach views underneath; the stack
		// trace is logged for diagnosis.
		CrashLog.logStack("CoverView", "TouchEvent goes straight to CoverView");
		return true;
	}
}

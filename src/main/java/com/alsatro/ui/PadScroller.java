/*
 * Animates a fling on the drawing pad by panning the workspace a little on each frame until the
 * fling distance is used up. PadView.onDraw calls step while its flinging flag is set, and each
 * step pans the model and invalidates the view, which triggers the next draw and step. When
 * nothing is left, the cursor and any focused editor are refreshed, and every registered
 * Continuation is resumed with null. fling starts a run, and a zero fling stops at once.
 */
package com.alsatro.ui;

import geometry.Item.Continuation;

import android.os.SystemClock;
import android.view.View;

import app.editor.EditorView;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.Workspace;

import java.util.ArrayList;

public class PadScroller {
	private AppController document;
	private Workspace model;
	private PadView padView;
	private MainAndroidActivity activity;

	private ArrayList listeners = null;

	/**
	 * velocityX and velocityY hold the distance still to be panned on each axis, not a speed;
	 * scaleX and scaleY are pixels per elapsed millisecond.
	 */
	private float velocityX, velocityY, scaleX, scaleY;
	private long startTime;

	// On stop scrolling the page settles back into view, as a pan's release leaves it; then all listeners are told.
	private void notifyStopped() {
		model.getCursor().update();
		View focuseView = activity.getCurrentFocus();
		if (focuseView != null && focuseView instanceof EditorView) {
			((EditorView)focuseView).state.refreshPosition();
		}

		if (model.isMode(Workspace.EditMode.EditPoint)) {
			document.getMenu().setCanvasEnabled(false);
		}

		if (listeners != null) {
			for (Object listener : listeners) {
				((Continuation)listener).resume(null);
			}
		}
	}

	public void addListener(Continuation listener) {
		listeners.add(listener);
	}

	/**
	 * Reaching zero on both axes is the only way a running fling ends, and it clears the flag that
	 * keeps PadView calling step.
	 */
	public void step() {
		if (velocityX == 0 && velocityY == 0) {
			notifyStopped();
			padView.flinging = false;
			return;
		}

		long now = SystemClock.elapsedRealtime();
		// delta counts from the start of the fling, not from the last step, so each step pans
		// further than the one before. With velocityX 3000, scaleX is 2: at 100 ms it pans 200 and
		// 2800 remain, and at 200 ms it pans 400 and 2400 remain.
		long delta = now - startTime;
		float distX = delta * scaleX;
		float distY = delta * scaleY;
		// Once the computed distance reaches what is left, the remainder is used instead, so that
		// axis lands on exactly zero rather than overshooting.
		if (!(Math.abs(distX) < Math.abs(velocityX)))
			distX = velocityX;
		if (!(Math.abs(distY) < Math.abs(velocityY)))
			distY = velocityY;

		model.pan(distX, distY);
		padView.invalidate();

		velocityX -= distX;
		velocityY -= distY;
	}

	public void fling(float velocityX, float velocityY) {
		this.velocityX = velocityX;
		this.velocityY = velocityY;
		// The fling is sized so that a run lasting about FAST milliseconds would cover the whole
		// distance in a single step.
		this.scaleX = velocityX / PadScroller.FAST;
		this.scaleY = velocityY / PadScroller.FAST;
		this.startTime = SystemClock.elapsedRealtime();

		if (this.velocityX != 0 || this.velocityY != 0) {
			padView.flinging = true;
			padView.invalidate();
		} else {
			// no velocity
			padView.flinging = false;
			this.notifyStopped();
		}
	}

	public void removeListener(Continuation listener) {
		listeners.remove(listener);
	}

	PadScroller(AppController document, Workspace model, PadView padView, MainAndroidActivity activity) {
		this.document = document;
		this.model = model;
		this.padView = padView;
		this.activity = activity;
		// The list is created here, so addListener and removeListener can use it directly.
		listeners = new ArrayList();
	}

	private static final float FAST = 1500.0f;
}

/*
 * Shape-change event whose base dispatch goes to onShapeUpdateEvent. Several subclasses reuse it.
 * changed starts false, to be set by handlers or callers.
 */
package app.events;

import android.util.Log;

import app.handlers.ContactBase;
import app.shape.BaseShape;

import geometry.CrashLog;

public class ShapeUpdateEvent extends Event {

	BaseShape shape;
	private boolean logEnabled = false;
	public boolean changed = false;

	public ShapeUpdateEvent(BaseShape shape) {
		this.shape = shape;
		// A null shape only logs a stack trace. The event is still built and returns null from
		// getShape.
		if (shape == null) {
			CrashLog.logStack("ShapeUpdateEvent", "shape is null");
		}

		// When logEnabled is on, the creating thread's full stack is written to the log, one frame
		// per line.
		if (logEnabled) {
			Log.i("ShapeUpdateEvent",
					"Creating new shapeupdate event: " + hashCode() + " -- ");
			for (StackTraceElement element : Thread.currentThread()
					.getStackTrace()) {
				Log.i("ShapeUpdateEvent", element.toString());
			}
		}

	}

	@Override
	public void dispatch(ContactBase handler) {
		handler.onShapeUpdateEvent(this);
	}

	public BaseShape getShape() {
		return shape;
	}

}

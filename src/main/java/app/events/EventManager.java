/*
 * Runs a background loop that takes events from a blocking queue and passes each one to every
 * registered handler, in registration order. After each poll, whether or not it returned an event,
 * every cycle listener gets finish(). post only enqueues, so it can be called from any thread.
 * registerAll wires the handlers by passing this manager to their constructors or attach methods.
 * stop ends the loop after the current round.
 */
package app.events;

import android.util.Log;

import app.handlers.ContactBase;
import app.handlers.DoneProcessingHandler;
import app.handlers.EraserHandler;
import app.handlers.EventHandler;
import app.handlers.FileSaveListener;
import app.handlers.ForceRecogHandler;
import app.handlers.PointDrawHandler;
import app.handlers.ShapeHighlightHandler;
import app.handlers.ShapeUpdateHandler;
import app.shape2.ShapeContact;
import app.undo.UndoManager;

import com.alsatro.AppController;
import com.alsatro.Workspace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EventManager implements Runnable {
	/**
	 * Handlers run in the order they were added. A handler added twice runs twice per event.
	 */
	private java.util.List<EventHandler> processors = new ArrayList<EventHandler>();
	private List<ContactBase> cycleListeners = new ArrayList<ContactBase>();
	/**
	 * Volatile so that a stop() from another thread is seen by the run loop.
	 */
	private volatile boolean running = true;
	private LinkedBlockingQueue<Event> queue = new LinkedBlockingQueue<Event>();
	private Workspace app = null;
	HashMap cache = new HashMap();
	private boolean debugFlag = false;
	private UndoManager document;
	private AppController appHost;

	public EventManager(AppController appHost2) {
		app = appHost2.getEditor();
		appHost = appHost2;
	}

	private void notifyCycle() {
		for (ContactBase listener : cycleListeners) {
			listener.finish();
		}
	}

	/**
	 * The event goes to every processor, with no early exit. It is marked handled only after all
	 * of them have returned.
	 */
	private boolean processEvent(Event event) {
        if(debugFlag) {
            Log.d("SmartEventManager", "start processing 1 event: " + event.getEventName());
        }

		for (EventHandler processor : processors) {
            if(debugFlag) {
                Log.d("SmartEventManager", "processor: " + processor.getClass().getName());
            }

			processor.handle(event);
		}
        if(debugFlag) {
            Log.d("SmartEventManager", "Done processing 1 event: " + event.getEventName());
        }

		event.handled = true;
		return true;
	}

	public boolean registerProcessor(EventHandler processor, String eventType) {
		// Only the processor is stored. eventType does not filter which events it receives.
		processors.add(processor);
		return true;
	}

	/**
	 * getDocument returns null until this has been called.
	 */
	public void initDocument() {
		document = appHost.getUndoManager();
	}

	public int pendingCount() {
		return queue.size();
	}

	public UndoManager getDocument() {
		return document;
	}

	/**
	 * Registration order here fixes the order in which handlers see each event.
	 */
	public void registerAll() {
		ShapeUpdateHandler shapeUpdate = new ShapeUpdateHandler(app, this);
		app.getSelector().attach(this);
		ShapeHighlightHandler highLightHandler = new ShapeHighlightHandler(app, this);
		appHost.getSettings().getCircleHelper().attach(this);
		appHost.getSettings().getLineForcer().setup(this);
		appHost.getSettings().getPolylineForcer().attach(this);
		appHost.getSettings().getStraightForcer().register(this);
		appHost.getSettings().getCircleForcer().register(this);
		appHost.getSettings().getBezierForcer().attach(this);
		new PointDrawHandler(app, this);
		ForceRecogHandler forceRecog = new ForceRecogHandler(app, this, appHost);
		DoneProcessingHandler doneProcessing = new DoneProcessingHandler(app, this, appHost);
		appHost.getSettings().getConnectorLayout().notifyContact();
		new EraserHandler(app, this);
		ShapeContact shapeDirty = new ShapeContact(app, this);
		FileSaveListener fileSave = new FileSaveListener(app, this, appHost);
	}

	/**
	 * Drops events not yet polled. An event already being processed still finishes.
	 */
	public void clearQueue() {
		queue.clear();
	}

	/** Ends the event thread after the event it is handling; the activity calls it when destroyed. */
	public void stop() {
		running = false;
	}

	public void post(Event event) {
		queue.add(event);
	}

	@Override
	public void run() {
		while (running) {
			try {
				// The 200 ms wait bounds how long an idle loop takes to notice stop() and keeps
				// cycle listeners notified while the queue is empty.
				Event event = queue.poll(200, TimeUnit.MILLISECONDS);
				if (event != null) {
					processEvent(event);
				}
				notifyCycle();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}

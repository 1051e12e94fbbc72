/*
 * Builds and owns the editor's managers and hands each one this controller, so that they reach one
 * another through its getters. The constructor creates them all and starts a thread that runs the
 * event manager. initialize() must then be called once to wire them together before the activity
 * uses them.
 */
package com.alsatro;

import app.strokes.TouchManager;

import tools.ToolListener;

import app.undo.UndoManager;

import app.shape.ShapeManager;

import app.events.EventManager;

import app.editor.TextTool;

import app.editor.FontManager;

import app.image.ImageLoader;

import com.alsatro.ui.menu.EditorMenu;

import debug.DebugDraw;

import drawing.model.ToolProvider;

public class AppController {

    ToolProvider document;

    private MainAndroidActivity activity;

	private Workspace editor;
    private ShapeManager settings;
    private TouchManager handler;
    private UndoManager undoManager;
    private EventManager taskQueue;
    private TextTool fileOps;
    private EditorMenu menu;

    private FontManager camera;
    private ImageLoader importer;

    public ToolProvider getDocument() { return document; }
    public MainAndroidActivity getActivity() { return activity; }

    public FontManager getCamera() { return camera; }
    public ImageLoader getImporter() { return importer; }
	public EditorMenu getMenu() { return menu; }
    public Workspace getEditor() {
        return editor;
    }

    public ShapeManager getSettings() {
        return settings;
    }

    public EventManager getTaskQueue() {
        return taskQueue;
    }

    public TextTool getFileOps() {
        return fileOps;
    }

    public TouchManager getHandler() {
        return handler;
    }

    /**
     * The menu object also serves as the tool listener, so this getter and getMenu return the same
     * instance.
     */
    public ToolListener getToolbar() { return menu; }

    public UndoManager getUndoManager() { return undoManager; }

    /**
     * Each manager receives this controller while the controller is still being built. A manager
     * that calls a getter from its own constructor sees null for any manager created after it.
     */
    AppController(ToolProvider document, MainAndroidActivity activity) {
        this.document = document;
        this.activity = activity;
        editor = new Workspace(this);
        DebugDraw.attach(this);
        settings = new ShapeManager(this);
        undoManager = new UndoManager(this);
        taskQueue = new EventManager(this);
        // The event manager starts running on its own thread here, before the remaining managers
        // exist and before initialize() runs.
        taskThread = new Thread(taskQueue);
        taskThread.start();
        handler = new TouchManager(this);
        fileOps = new TextTool(this);
		menu = new EditorMenu(this, activity);
        camera = new FontManager(this, activity);
        importer = new ImageLoader(this, activity);
    }

    private Thread taskThread;

    void initialize() {
		// Order matters: the queue and core managers are prepared, then handlers registered, and
		// the menu and importer last; the editor restores its page and the menu refreshes only
		// after every part is prepared.
		taskQueue.initDocument();

        editor.initServices();
        undoManager.bindDocument();
        settings.initialize();
        handler.init();
        taskQueue.registerAll();
		menu.initialize();
        fileOps.attachOverlay();
        importer.init();
        editor.restoreAutoSave();
		menu.onDocumentChanged();
    }
}

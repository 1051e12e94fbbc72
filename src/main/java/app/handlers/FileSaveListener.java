/*
 * Runs file operations taken from a file event bus against one workspace. Saves and shape saves
 * write SVG text as .psim files behind a modal progress dialog, autosaves write to the temp
 * directory without a dialog, and loads parse a .psim file back into the workspace. An operation
 * that finds other events still queued reposts its event to the end and sets requeued, so
 * onFileEvent holds back that event's continuation until it returns. pendingSave tracks the
 * autosave waiting in the queue; a manual save marks it inactive, and a load discards it.
 */
package app.handlers;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import app.events.EventManager;
import app.events.FileEvent;
import app.export.FileUtil;
import app.shape.BaseShape;
import app.storage.StoragePaths;
import com.alsatro.AppController;
import com.alsatro.Workspace;
import com.alsatro.ui.menu.HintController;
import geometry.Item;
import geometry.CrashLog;
import svg.SvgReader;
import svg.SvgWriter;

/** 
 * Handles file saves and file loads and file autosaves.
 * Document is given to the FileSaveListener which saves whatever is there.
 */
public class FileSaveListener extends ContactBase 
{
	/**
	 * Created once and not cancelable; shown from onFileEvent and dismissed on the UI thread by
	 * the end path of each operation.
	 */
	private ProgressDialog progressDialog = null;

	private EventManager saveQueue;
	private Workspace document;
	private AppController activityProvider;
	private FileEvent pendingSave = null;
	/**
	 * Set when the current event was reposted; reset at the start of each onFileEvent.
	 */
	private boolean requeued = false;
	
	
	/**
	 * Static, so shared by every instance; both hold SystemClock.elapsedRealtime readings.
	 */
	public static long lastSaveTime;
	public static long lastAutoSaveTime;
	
	/**
	 * Counts autosaves that produced no SVG or no file, so the failure hint appears only every
	 * tenth time.
	 */
	private int autoSaveFailures = 0;
	
	public FileSaveListener(Workspace view,
			EventManager fileEventBus, 
			AppController provider) 
	{
		super(view);
		fileEventBus.registerProcessor(this, null);
		saveQueue = fileEventBus;
		document = view;
		activityProvider = provider;
		
		progressDialog = new ProgressDialog(provider.getActivity());
		progressDialog.setTitle("Saving");
		progressDialog.setCancelable(false);
	}
	
	private void autoSave(FileEvent e) {
		if (FileUtil.debugEnabled)
			Log.d("FileSaveListener", "auto save in");
		FileEvent saveEvent = e;
		// when there is another unfinished pending event, don't save
		if (pendingSave != null)
			if (!pendingSave.isFlagI() && pendingSave != e)
				return;
		
		// Another waiting event puts this one behind it: it is remembered as pendingSave, so when
		// it returns the check above lets it through as pendingSave itself.
		if (saveQueue.pendingCount() > 0) {
			if (FileUtil.debugEnabled)
				Log.d("FileSaveListener", "push to end");
			pendingSave = e;
			// push to end of queue
			requeued = true;
			saveQueue.post(e);
			return;
		}
		
		String dirname = StoragePaths.tempImagesDirectory;
		
		FileUtil.getOrCreateDirectory(dirname, true); 
		
		
		String result = null;
		SvgWriter.RenderOptions options = new SvgWriter.RenderOptions();
		// The page origin is negated to give the size: a page whose left edge is at -800 gives a
		// width of 800.
		options.width = -document.getPage().getLeft();
		options.height = -document.getPage().getTop();
		options.thumbnail = false;
		options.useTransform = true;
		options.title = dirname;

		SvgWriter writer = new SvgWriter();
		
		String filename = e.getName();
		
		try {
			// On a ParserConfigurationException result stays null, which takes the failure branch
			// below.
			result = writer.documentToSvg(document, options);
		} catch (ParserConfigurationException e1) {
			CrashLog.logStack(getClass().getSimpleName(), "failed to generate XML");
		}

		
		File outputFile = FileUtil.getOrCreateFile(StoragePaths.tempsDirectory, filename + ".psim", true);
		
				
		if (result != null && outputFile != null) {
			FileUtil.writeStringAsync(result, outputFile).execute();
			if (FileUtil.debugEnabled)
				Log.d("FileSaveListener", "auto save");
			
		} else {
			try {
				// Checked before the increment, so the hint shows on the 1st, 11th, 21st failure
				// and so on; any error from showing it is swallowed.
				if ((autoSaveFailures % 10) == 0) {
					HintController.showStaticMessageFor("Auto save failed! Please save your progress regularly", 2000L);
				}
			} catch (Throwable t) {}
			
			autoSaveFailures++;
		}
		lastAutoSaveTime = SystemClock.elapsedRealtime();
		
		saveEvent.setFlagI(true);
	}
	
	/**
	 * Continuation chained after a write: with false it dismisses the dialog, with true it shows
	 * it, on the UI thread either way.
	 */
	private class ProgressDialogToggle implements Item.Continuation {
		
		ProgressDialogToggle(boolean showAlert) {
			showDialog = showAlert;;
		}
		
		boolean showDialog;
		
		@Override
		public Object resume(Object value) {
			if (showDialog) {
				activityProvider.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressDialog.show();						
					}
				});
			} else {
				activityProvider.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressDialog.dismiss();						
					}
				});
			}
			return null;
		}		
	}
	
	/**
	 * Runs on the UI thread; a null msg only dismisses the dialog.
	 */
	private void dismissProgressAndShow(final String msg) {
		activityProvider.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();												
				}
				if (msg != null) {
					HintController.showStaticMessage(msg);
				}
			}
		});
	}
	
	private void loadFile(FileEvent e) {
		File file = e.getFile();
		if (file != null) {
			String result = null;
			// Queued events and the remembered autosave are discarded before the workspace is
			// replaced.
			saveQueue.clearQueue();
			pendingSave = null;
			
			try {
				// Bytes are decoded with the platform default charset; a read failure hands an
				// empty string to the parser.
				result = new String(FileUtil.readBytes(file));
			} catch (Exception ex) {
				ex.printStackTrace();
				result = "";
			}
			SvgReader reader = new SvgReader(activityProvider);
			List<BaseShape> data;
			try {
				data = reader.parseShapes(result);
				// The reader answers a file it can't parse with null, not with an exception.
				if (data == null) throw new IllegalArgumentException("not a paper: " + file.getName());
			} catch (Exception ex) {
				Log.e("FileSaveListener", Log.getStackTraceString(ex));
				dismissProgressAndShow("Failed to load file");
				return;
			}
			
			// The workspace is cleared only after a successful parse, so a bad file leaves the
			// current drawing and undo history in place.
			document.clear();
			document.addShapes(data.toArray(new BaseShape[0]));
			activityProvider.getUndoManager().clearHistory();
			// The page takes the file name plus the size and background read from the file, and is
			// created after the shapes are added.
			document.createPage(file.getName(), reader.getWidth(), reader.getHeight(), reader.getBackgroundColor());
			
			lastSaveTime = SystemClock.elapsedRealtime();
			e.setFlagI(true);
			dismissProgressAndShow(null);
		} else {
			dismissProgressAndShow("Failed to load file");
		}
		
	}
	
	private void saveFile(FileEvent e) {
		// An autosave still waiting in the queue is marked inactive, and onFileEvent drops it when
		// it comes back.
		if (pendingSave != null) {
			if (!pendingSave.isFlagI()) {
				pendingSave.active = false;
			}
		}
		
		// While requeued, the dialog opened by onFileEvent stays up until the event returns.
		if (saveQueue.pendingCount() > 0) {
			requeued = true;
			saveQueue.post(e);
			return;
		}
		

		
		String result = null;
		SvgWriter.RenderOptions options = new SvgWriter.RenderOptions();
		options.width = -document.getPage().getLeft();
		options.height = -document.getPage().getTop();
		options.thumbnail = true;

		// Set before the name check, so a blank name still updates the save time.
		lastSaveTime = SystemClock.elapsedRealtime();
		
		String filename = e.getName();
		// A blank name returns without saving, and dismisses the dialog that onFileEvent opened.
		if (filename == null || filename.trim().length() == 0) {
			dismissProgressAndShow(null);
			return;
		}
		
		// Flag G also renders a bitmap and inserts it into the MediaStore image collection, titled
		// with the file name.
		if (e.isFlagG()) {
			Bitmap thumbnail = document.renderBitmap(false, true);
			if (thumbnail != null) {
				MediaStore.Images.Media.insertImage(activityProvider.getActivity().getContentResolver(), 
						thumbnail, filename, "paper simple");
			}
		}
		
		SvgWriter writer = new SvgWriter();
		
		try {
			result = writer.documentToSvg(document, options);
			FileUtil.writeStringAsync(result, FileUtil.getOrCreateFile(StoragePaths.svgFilesDirectory,
					filename + ".psim", true))
				.then(new ProgressDialogToggle(false)).execute();
			
			e.setFlagI(true);
		} catch (ParserConfigurationException ex) {
			ex.printStackTrace();
			dismissProgressAndShow("Failed to save file");
		}
	}
	
	private void saveShape(FileEvent e) {
		if (pendingSave != null) {
			if (!pendingSave.isFlagI()) {
				pendingSave.active = false;
			}
		}
		
		if (saveQueue.pendingCount() > 0) {
			requeued = true;
			saveQueue.post(e);
			return;
		}
		String result = null;
		SvgWriter.RenderOptions options = new SvgWriter.RenderOptions();
		options.width = -document.getPage().getLeft();
		options.height = -document.getPage().getTop();
		
		options.wrapInSvg = true;
		options.thumbnail = false;
		
		String filename = e.getName();
		BaseShape shape = e.getShape();
		
		if (shape != null) {
			SvgWriter writer = new SvgWriter();
			try {
				// A shape that fails to serialize still writes a file, with empty content.
				result = writer.shapeToSvg(document, shape, options);
				
			} catch (ParserConfigurationException ex) { 
				ex.printStackTrace();
				result = "";
			}
	
			FileUtil.writeStringAsync(result, FileUtil.getOrCreateFile(StoragePaths.svgShapesDirectory,
					filename + ".psim", true)).then(new ProgressDialogToggle(false)).execute();
			e.setFlagI(true);
		}
		
		// Dismissed here right after the write is handed off, and again by the
		// ProgressDialogToggle continuation.
		activityProvider.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();						
			}
		});		
	}
	
	@Override
	public void onFileEvent(final FileEvent e) {
		// Inactive events, such as an autosave cancelled by a manual save, are dropped without
		// running their continuation.
		if (!e.active)
			return;
		
		requeued = false;
		switch (e.getOperation()) {
		case SaveFile:		
			// The dialog is set up only when it is not already showing, so a requeued save keeps
			// its original title and message.
			if (!progressDialog.isShowing()) {
				progressDialog.setTitle("Saving");
				progressDialog.setMessage("Please wait while saving file...");
				activityProvider.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.show();						
					}
				});
			}
			saveFile(e);
			break;
		case SaveShape:
			if (!progressDialog.isShowing()) {
				progressDialog.setTitle("Tagging shape");
				progressDialog.setMessage("Please wait while saving file...");
				activityProvider.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.show();						
					}
				});
			}
			saveShape(e);
			break;
		// Autosave runs without a progress dialog.
		case AutoSaveFile:
			autoSave(e);
			break;
		case LoadFile:
			if (!progressDialog.isShowing()) {
				progressDialog.setTitle("Loading");
				progressDialog.setMessage("Please wait while loading file...");
				activityProvider.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.show();						
					}
				});
			}
			loadFile(e);
			break;
		}		
		
		// The continuation runs after every operation, including failed ones; requeued events run it when they come back.
		if (!requeued && e.getHandle() != null) {
			e.getHandle().resume(null);
		}
	}
}

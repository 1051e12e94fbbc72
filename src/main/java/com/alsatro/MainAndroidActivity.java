/*
 * Hosts the drawing editor as an Android activity. onCreate picks a phone or tablet layout, builds
 * the AppController over the two surface views, initializes it and then wires touch handling.
 * Shared images and text from SEND intents, camera shots and gallery picks are passed to the
 * controller's image loader, editor or task queue. Back opens a save, discard or cancel dialog
 * when any shape changed after the last save. Pausing saves a dirty editor, and destroying stops
 * the task queue and the auto-save timer.
 */
package com.alsatro;

import geometry.Item;
import geometry.CrashLog;
import geometry.NameGenerator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.events.FileEvent;
import app.events.ShapeUpdateEvent;
import app.export.FileUtil;
import app.export.PermissionHelper;
import app.handlers.FileSaveListener;
import app.shape.BaseShape;
import app.storage.StoragePaths;
import app.undo.AddShapesAction;
import app.pelvara.PelvaRa;

import com.alsatro.ui.CoverView;
import com.alsatro.ui.PadView;
import com.alsatro.ui.menu.HintController;

import platform.AppBuilder;
import platform.GestureListener;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;

import cleanup.ResourceCleaner;

public class MainAndroidActivity extends FragmentActivity {
	
	/**
	 * Target file of the pending camera capture; takePhoto sets it and it is cleared once its
	 * result is loaded.
	 */
	private File photoFile;
	private boolean bypassQuitDialog = false;
	private GestureListener gestureListener;
	private PadView padView;
    /**
     * Static, so every user of the class sees the value from the latest updateTabletMode call.
     */
    public static boolean isTablet = false;

	// Imports content shared to the app through a SEND intent, once per intent.
	private void importSharedIntent(Intent intent) {
		// The global-layout listener calls this on every layout pass, so this flag keeps one
		// intent from being imported more than once.
		if (intentHandled) return;
		// A null intent returns before the flag is set, so a later call can still import.
		if (intent==null) return;
		String action = intent.getAction();
		String type = intent.getType();


		if (Intent.ACTION_SEND.equals(action) && type != null) {

			if (type.startsWith("image/")) {
				Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (imageUri != null) {
					controller.getImporter().loadUri(imageUri);
				}
			} else if (type.startsWith("text")) {

				String url = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (url != null) {
					int w = padView.getWidth();
					int h = padView.getHeight();
					// Shared text is placed a quarter of the way into the pad view and then
					// converted to page coordinates. For example, an 800 by 1200 view gives screen
					// point (200, 300).
					int x = w / 4, y = h / 4;

					PelvaRa ls = new PelvaRa(controller, url, controller.getEditor().toPageX(x),controller.getEditor().toPageY(y));
					// The shape is added to the editor, recorded as one undoable addition, and
					// announced through the task queue, in that order.
					controller.getEditor().addShape(ls, false, false);
					controller.getUndoManager().addAction(new AddShapesAction(ls));
					controller.getTaskQueue().post(new ShapeUpdateEvent(ls));

				} else
					Log.d("ComponentsConsole", "Url is null");

			}

		} else {
            // Any other intent only has its extras logged.
            if(intent.getExtras()!=null) {
                Bundle extras = intent.getExtras();
                for(String key: extras.keySet())
                    Log.d("ComponentsConsole", key+"  :  "+extras.getString(key));
            }
		}
		
		// Reached for every non-null intent, including ones that were not SEND, so no intent is
		// examined twice.
		intentHandled = true;
	}
	
	private boolean intentHandled;

	private void updateTabletMode() {
        boolean large = (this.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean xlarge = (this.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE;
        // Both the large and the extra-large screen size classes count as tablet; the masked value
        // can match only one of them.
        MainAndroidActivity.isTablet =(large || xlarge);
	}

	private void resetForceExample() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);

		// Does nothing unless the force_example preference is set. After refreshing hints it
		// clears the flag, so the refresh happens only once.
		if (!p.getBoolean("force_example", false))
			return;

		HintController.refreshHints();

		SharedPreferences.Editor ed = p.edit();
		ed.putBoolean("force_example", false);
		ed.apply();
	}

	private void applyOrientationPref() {
		int orient = this.getRequestedOrientation();
		SharedPreferences t = PreferenceManager.getDefaultSharedPreferences(this);
		String s =  t.getString("scrOrientation","");
		int newOrientation;
		// Any stored value other than Horizontal, compared case-insensitively, gives portrait. A
		// missing preference is read as empty and also gives portrait.
		if (!s.equalsIgnoreCase("Horizontal"))
			newOrientation= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		else
			newOrientation= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

		// A new orientation is requested only when it differs, so an unchanged preference leaves
		// the current request alone.
		if (newOrientation!=orient)
			setRequestedOrientation(newOrientation);
	}

	private void createAppDirs() {
		FileUtil.getOrCreateDirectory(StoragePaths.svgFilesDirectory, true);
		FileUtil.getOrCreateDirectory(StoragePaths.svgShapesDirectory, true);
	}

	private static void deleteTempFile() {
		File tempDir = FileUtil.getOrCreateDirectory(StoragePaths.tempsDirectory,false);

		// A null directory means there is nothing to delete.
		if (tempDir==null) return;

		try {
			FileUtil.deleteRecursively(tempDir,true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void 	takePhoto() {
		String path = "camera";
		File dir =new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),path);
		// If the camera folder can be neither found nor created, no capture starts and photoFile
		// keeps its prior value.
		if(!dir.exists())
			if(!dir.mkdirs()){
				Log.d("MyCameraApp", "failed to create directory");
				return;
			}
		//create a new name for this photo
		String name = NameGenerator.generate();
		photoFile = new File(dir.getPath()+File.separator+"IMG_"+name+".jpg");
				
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		// Request code 11111 routes the result to the camera branch of onActivityResult, which
		// reads photoFile.
		startActivityForResult(takePictureIntent, 11111);
	}
	
	public void 	pickImage() {

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		Intent chooser = Intent.createChooser(intent, "Select Picture");

		// Verify the intent will resolve to at least one activity
		if (intent.resolveActivity(getPackageManager()) != null) {
			// Request code 22222 brings the chosen image's Uri back to onActivityResult; when no
			// app resolves, nothing starts and no result comes.
			startActivityForResult(chooser, 22222);
		}
	}
	
	private AppController controller;
	
	public AppController getController() { return controller; }
	private CoverView coverView;
	public CoverView getCoverView() { return coverView; }
	public PadView getPadView() { return padView; }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CrashLog.logStack("ComponentsConsole","onActivityResult what the");
		// A resultCode of -1 is Activity.RESULT_OK. Cancelled or failed results for every code
		// fall through to the log line.
		if(requestCode==11111&&resultCode==-1&&photoFile!=null){
                controller.getImporter().loadFile(photoFile);

				// Clearing photoFile stops a later result with the same code from loading the same
				// photo again.
				photoFile = null;
		}else if(requestCode==1234&&resultCode==-1){
			Log.d("ComponentsConsole", "(String)intent.getExtras().get(\"filePath\")"+(String)data.getExtras().get("filePath"));
			// Code 1234 expects a filePath extra naming a file, which is posted to the task queue
			// as a FileEvent.
			File file= new File((String)data.getExtras().get("filePath"));
			FileEvent event = new FileEvent(file);
    		controller.getTaskQueue().post(event);
		}else if(requestCode==22222&&resultCode==-1){
			 Uri selectedImageUri = data.getData();
             controller.getImporter().loadUri(selectedImageUri);
		}else
            Log.d("Console","camera activity resultCode "+resultCode);
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); 
        // Open menu panels are dismissed whenever a handled configuration change arrives.
        controller.getMenu().dismissPanels();
	}


	
	private AlertDialog quitDialog = null;
	private int backPressCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retrieve permission (if not already granted earlier).
		PermissionHelper.requestStoragePermission(this);

		applyOrientationPref();

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		updateTabletMode();
		createAppDirs();
		// The layout choice depends on isTablet, so updateTabletMode must run first. The no-title
		// feature must also be requested before content is set, as Android requires.
		setContentView(isTablet?R.layout.activity_main_android_tablet:R.layout.activity_main_android);
		AppBuilder builder = new AppBuilder(this);

		coverView = (CoverView)findViewById(R.id.surfaceView1);
		padView = (PadView) findViewById(R.id.surfaceView);

		// The builder serves as the controller's document and is then given the controller back,
		// so each refers to the other before initialize runs.
		controller = new AppController(builder, this);


		builder.setController(controller);

		controller.initialize();

		gestureListener = new GestureListener(controller, this);
		// Touches on the cover view go to the gesture listener, and the long-click listener below
		// returns true so that long clicks are consumed.
		coverView.setOnTouchListener(gestureListener);
		// Consume long clicks on the cover view.
		coverView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				return true;
			}
		});

		View cl = findViewById(R.id.clayout);
		ViewTreeObserver viewTreeObserver = cl.getViewTreeObserver();
		viewTreeObserver
				.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Runs after each layout pass, once views have sizes, which
						// importSharedIntent needs to place shared text. The intentHandled flag
						// limits each intent to one import.
						importSharedIntent(getIntent());
					}
				});
		// An empty click listener makes the blocker view clickable, so taps on it are consumed and
		// do not reach the views beneath.
		findViewById(R.id.touch_blocker).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Shuts down the controller's task queue and auto-save timer, then releases shared
		// resources.
		controller.getTaskQueue().stop();
		controller.getEditor().stopAutoSaveTimer();
		ResourceCleaner.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !bypassQuitDialog) {
			boolean d = false;
			// The document counts as changed when any shape's last update is later than the last
			// save time. The scan stops at the first such shape.
			LinkedBlockingDeque<BaseShape> shapes = controller.getEditor().getShapes();

			for(BaseShape shape : shapes) {
				long updateTime = shape.getLastUpdate();
				if(updateTime > FileSaveListener.lastSaveTime) {
					d=true;
					break;
				}
			}

			if(d) {

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

				alertDialog.setTitle("Ready to quit?");
				LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				@SuppressLint("WrongViewCast") View dialogLayout = (LinearLayout) inflater.inflate(R.layout.content_save_dialog, null);
				final TextView nameView = (TextView) dialogLayout.findViewById(R.id.file_save_holder);
				// The name field starts with the page title, or with a generated name when the
				// title is null or empty.
				nameView.setText(controller.getEditor().getPage().getTitle()!=null&&!controller.getEditor().getPage().getTitle().equals("")?controller.getEditor().getPage().getTitle():NameGenerator.generate());
				alertDialog.setView(dialogLayout);	

				alertDialog.setPositiveButton("Save",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String name = nameView.getText().toString();
                                if(name==null||name.equals(""))
                                    name = NameGenerator.generate();
								// The save runs on the task queue. When the event's handle is
								// resumed, the continuation deletes temp files, clears the dirty
								// state and closes the activity.
								final FileEvent event = new FileEvent(name,false);
								event.setHandle(new Item.Continuation() {
                                    @Override
                                    public Object resume(Object src) {
                                        deleteTempFile();
                                        controller.getEditor().clearDirty();
                                        finish();

                                        return null;
                                    }
                                });

								controller.getTaskQueue().post(event);
							}
						});

				alertDialog.setNeutralButton("Discard changes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Discarding skips saving but still removes temp files and clears
								// the dirty state before closing.
								deleteTempFile();
                                controller.getEditor().clearDirty();
                                finish();

							}
						});

				alertDialog.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				quitDialog = alertDialog.create();
				// Reset for each new dialog so that earlier presses are not counted.
				backPressCount = 0;
				// set key listener to cancel the alert
				quitDialog.setOnKeyListener(new OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
							// The count starts at 0 for each dialog and counts key releases
							// only, so a back press cancels the dialog.
							if (backPressCount > 1) {
								dialog.dismiss();
								finish();
							} else
								backPressCount++;
						}
						// Returning false lets the dialog's own back handling run as well.
						return false;
					}

				});

				// set cancel listener to cancel the alert
				quitDialog.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});

				quitDialog.show();
				// Returning true consumes the back key, so the default handling does not also run.
				return true;

			} else {
				// With no unsaved changes, temp files are deleted and the activity closes without
				// asking.
				deleteTempFile();
				this.finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Clearing the flag lets the new intent be imported even though an earlier one was already
		// handled.
		intentHandled = false;
		importSharedIntent(intent);
	}

	@Override
	protected void onPause() {
	    super.onPause();

        // Saves on every pause when the editor holds unsaved changes.
        if(controller.getEditor()!=null) {
            controller.getEditor().saveIfDirty();
        }
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		// Pending permission results are delivered once the activity has fully resumed.
		PermissionHelper.deliverResult();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
											   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 8888) {
			// Only request code 8888 is handled. An empty result array, as when the request is
			// interrupted, counts as denied.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The permission was granted. Keep the result.
				PermissionHelper.setPermissionResult(true);
			} else {
				PermissionHelper.setPermissionResult(false);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the orientation preference on each resume.
		applyOrientationPref();
		// Without a menu, the hint and menu refresh steps are skipped.
		if (controller.getMenu() == null)
			return;
		HintController.refreshIfBeginner(false);
		controller.getMenu().onEmptyEvent();
		resetForceExample();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}

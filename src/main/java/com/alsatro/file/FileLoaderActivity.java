/*
 * Lists the files of the storage directory in a grid for picking, with two columns, or three on
 * tablets. The search box refilters the list from disk on every text change. Scrolling clears the
 * selection and, when the movement is vertical, also hides the keyboard. Back closes an open
 * preview first. Deleting a file reloads the list and its count, and choosing a file is left to
 * the adapter, which returns the file's path as this activity's result.
 */
package com.alsatro.file;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alsatro.MainAndroidActivity;
import com.alsatro.R;

import app.export.FileUtil;
import app.export.ZoomTransition;
import app.storage.StoragePaths;
import geometry.NameGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileLoaderActivity extends Activity {
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private FileListAdapter adapter;

	/**
	 * Re-reads the directory on every call and keeps the files whose name, after
	 * FileUtil.removeExtension, contains the filter exactly; for filter "ab", a name "lab" matches
	 * and "Abc" does not. When NameGenerator.isEmpty accepts the filter, the whole listing is
	 * returned, and an unreadable directory yields none.
	 */
	private File[] filterFiles(String filter) {
		File[] files = new File(StoragePaths.svgFilesDirectory).listFiles();

		if (files == null) {
			files = new File[0];
		}

		List<File> filtered = new ArrayList<File>();

		if (NameGenerator.isEmpty(filter)) {
			return files;
		}

		for (File file : files) {
			String filename = file.getName();
			filename = FileUtil.removeExtension(filename);

			if (!filename.contains(filter)) {
				continue;
			}

			filtered.add(file);
		}

		return filtered.toArray(new File[0]);
	}

	/**
	 * Old thumbnail loads are cancelled before the array is swapped and every row is rebound.
	 */
	private void refreshAdapter(File[] files) {
		adapter.cancelTasks();
		adapter.setFiles(files);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only a successful delete reloads the list, and it reloads the whole directory rather than
	 * the current filter, then updates the count line.
	 */
	protected void deleteFile(File file) {
		if (file.delete()) {
			File dir = new File(StoragePaths.svgFilesDirectory);
			File[] files = dir.listFiles();
			refreshAdapter(files);
			adapter.showTotal(files.length);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MainAndroidActivity.isTablet ? R.layout.activity_file_loader_tablet : R.layout.activity_file_loader);

		recyclerView = (RecyclerView) findViewById(R.id.paper_list_view);
		layoutManager = new GridLayoutManager(this, MainAndroidActivity.isTablet ? 3 : 2);
		recyclerView.setLayoutManager(layoutManager);

		// Tells the list that its own size does not change with the adapter's contents.
		recyclerView.setHasFixedSize(true);

		File dir = new File(StoragePaths.svgFilesDirectory);
		File[] files = dir.listFiles();

		adapter = new FileListAdapter(this, files);
		recyclerView.setAdapter(adapter);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Runs for horizontal moves as well; only vertical movement takes focus from the
				// search box and hides the keyboard.
				adapter.clearSelection();

				if (dy != 0) {
					EditText searchTextBox = ((EditText) findViewById(R.id.searchTextBox));

					searchTextBox.clearFocus();

					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(recyclerView.getApplicationWindowToken(), 0);
				}
			}
		});

		((EditText) findViewById(R.id.searchTextBox)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Each change in the text rebuilds the list from disk with the new filter.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String filter = s.toString();
				File[] files = filterFiles(filter);
				refreshAdapter(files);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ZoomTransition animator = adapter.getAnimator();

		// With an open preview, back zooms it out, forgets it and consumes the key; otherwise the
		// key is handled as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && animator != null) {
			animator.zoomOut();
			adapter.clearAnimator();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}

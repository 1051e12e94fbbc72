/*
 * Loads a shape from a file in the background and caches it. prepare redraws at once when the
 * softly cached shape is still in memory. Otherwise it starts one AsyncTask at a time, which reads
 * the bytes, parses them with the decoder and refreshes the panel when done. A read failure marks
 * the item as not loaded.
 */
package com.alsatro.ui.insert;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;

import app.export.FileUtil;

import app.shape.ShapeManager;

public class FileItem extends InsertItem {
  File file;
  ShapeManager decoder;
  AsyncTask loadTask;

  FileItem(File file, ShapeManager decoder) {
    super(null);
    this.file = file;
    this.decoder = decoder;
  }

  @Override
  boolean prepare(final InsertObjectPanel panel) {
    if (cached.get() != null) {
      refreshPanel(panel);
      return true;
    }

    // A load is already running, so no second task is started; its onPostExecute will refresh the
    // panel.
    if (loadTask != null) {
      return true;
    }

    // read and parse the file off the main thread, then refresh the panel
    loadTask = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void[] params) {
        try {
          byte[] bytes = FileUtil.readBytes(file);
          cached = new SoftReference(decoder.parseShape(bytes));
        } catch (IOException ex) {
          loaded = false;
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void param) {
        refreshPanel(panel);
        loadTask = null;
      }
    };

    loadTask.execute(new Void[0]);
    return true;
  }
}

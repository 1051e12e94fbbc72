/*
 * An insert item whose shape is read from the app's assets at Shapes/<name> on an AsyncTask,
 * parsed by ShapeManager and held in a SoftReference. prepare starts the load at most once at a
 * time. When the task finishes, the panel is refreshed so the now-ready item gets drawn. If the
 * collector clears the soft reference, a later prepare loads the shape again.
 */
package com.alsatro.ui.insert;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

import app.shape.ShapeManager;

public class ShapeAssetItem extends InsertItem {
    ShapeManager shapeModel;
    String fileName2;
    AssetManager assets;
    AsyncTask loadTask;

    public ShapeAssetItem(String fileName, ShapeManager shapeModel2, AssetManager assetManager) {
        super(null);
        fileName2 = fileName;
        shapeModel = shapeModel2;
        assets = assetManager;
    }

    @Override
    boolean prepare(final InsertObjectPanel panel) {
        if (cached.get() != null) {
            refreshPanel(panel);
            return true;
        }

        // A load is already running, so repeated draws do not start duplicate tasks.
        if (loadTask != null) return true;

        loadTask = new AsyncTask() {
            protected Void loadInBackground(Void... arg0) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                InputStream is = null;
                try {
                    is = assets.open("Shapes" + File.separator + fileName2);

                    // The asset is read in 16 KB chunks until read returns -1, then the collected
                    // bytes are parsed.
                    byte[] buf = new byte[16384];
                    while (true) {
                        int len = is.read(buf, 0, buf.length);
                        if (len == -1) break;
                        os.write(buf, 0, len);
                    }

                    os.flush();
                } catch (IOException e) {
                    loaded = false;
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        os.close();
                    } catch (IOException e) {}
                }

                // The parsed shape is held only softly, so memory pressure can clear it and send a
                // later prepare back through this load.
                cached = new SoftReference(shapeModel.parseShape(os.toByteArray()));
                return null;
            }

            protected void finishLoad(Void result) {
                refreshPanel(panel);
                loadTask = null;
            }

            // doInBackground runs on a worker thread and onPostExecute on the main thread, so the
            // panel refresh and the clearing of loadTask both happen on the UI thread.
            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                finishLoad((Void) result);
            }
        };

        // The task takes no parameters; doInBackground receives this empty array.
        loadTask.execute(new Void[0]);
        return true;
    }
}

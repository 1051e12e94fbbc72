/*
 * Reads an SVG file off the main thread, renders it to a bitmap with SvgReader and, back on the
 * main thread, puts the bitmap into an image view if that view still exists. The view is held only
 * weakly, so a pending task does not keep it from being collected. decodeFile reads the file given
 * to the constructor, not its argument.
 */
package app.export;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import svg.SvgReader;

public class ImageLoadTask extends AsyncTask {

    private SvgReader decoder;
    private final WeakReference<ImageView> imageViewRef;
    private File file;

    public ImageLoadTask(File file, ImageView imageView) {
        this.decoder = new SvgReader(null);
        this.file = file;
        imageViewRef = new WeakReference<>(imageView);
    }

    protected Bitmap decodeFile(File... files) {
        try {
            final byte[] bytes = FileUtil.readBytes(file);
            final String text = new String(bytes);
            Bitmap bitmap = this.decoder.decodeBitmap(text);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void displayBitmap(Bitmap bitmap) {
        if (imageViewRef == null || bitmap == null) {
            return;
        }

        // The view may have been collected while decoding ran, so get can return null.
        final ImageView imageView = imageViewRef.get();
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return decodeFile((File[]) params);
    }

    @Override
    protected void onPostExecute(Object bitmap) {
        displayBitmap((Bitmap) bitmap);
    }
}

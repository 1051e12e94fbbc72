/*
 * Encodes a bitmap into the task's file on a pool thread under the shared lock. PNG or JPEG is
 * chosen from the file's extension, and the callback is settled. A null file or bitmap returns
 * before anything is opened. Any extension other than png, jpg or jpeg rejects the callback with
 * "Format not supported". Opening the output stream has already created or truncated the file by
 * then, so it is left empty.
 */
package app.export;

import geometry.Item;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFileStorageTask extends FileStorageTask {

    private int quality;
    private Bitmap bitmap;

    public ImageFileStorageTask(Bitmap bitmap, int quality, File file, Item callback) {
        super(callback);
        this.bitmap = bitmap;
        this.quality = quality;
        // Quality is clamped to 0..100: 150 becomes 100 and -5 becomes 0.
        if (quality > 100) {
            this.quality = 100;
        }
        if (quality < 0) {
            this.quality = 0;
        }
        this.file = file;
        path = file.getAbsolutePath();
        // getExtension lower-cases the extension, so "PIC.PNG" selects PNG below.
        extension = FileUtil.getExtension(path);
    }

    @Override
    protected void write() {
        FileOutputStream os;
        synchronized (lock) {
            if (file == null) {
                return;
            }
            if (bitmap == null) {
                return;
            }
            try {
                os = new FileOutputStream(file);

            } catch (FileNotFoundException e) {
                Log.d("ImageFileStorageTask", "can not find file");
                this.callback.reject(e.getMessage());
                return;
            }
            Log.d("ImageFileStorageTask", "start");
            try {
                // PNG is lossless, so the compressor ignores quality for it; the value only
                // affects JPEG.
                if (extension.equals("png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, quality, os);
                } else if (extension.equals("jpeg") || extension.equals("jpg")) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
                } else {
                    this.callback.reject("Format not supported");
                    // The throw skips resolve and lands in the generic catch, which rejects the
                    // callback again with the same message.
                    throw new Exception("Format not supported");
                }
                this.callback.resolve("success");
            } catch (IOException e) {
                Log.e("ImageFileStorageTask", Log.getStackTraceString(e));
                this.callback.reject(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                this.callback.reject(e.getMessage());
            } finally {
                // Reached on every path after the file opened, so the output stream is flushed and
                // closed whatever the format.
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

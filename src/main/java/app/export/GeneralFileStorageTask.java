/*
 * Copies an input stream into the task's file on a pool thread, in chunks under the shared lock,
 * and settles the callback. The callback resolves with "success" when the copy reaches the end of
 * the stream. It is rejected with the exception message if the file cannot be opened or a read or
 * write fails. Once the output stream has opened, both streams are closed and the input reference
 * is cleared, whether or not the copy succeeded.
 */
package app.export;

import geometry.Item;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GeneralFileStorageTask extends FileStorageTask {

    private InputStream is;

    public GeneralFileStorageTask(InputStream is, File file, Item callback) {
        super(callback);
        this.is = is;
        this.file = file;
        path = file.getAbsolutePath();
        // The extension is stored for the base class; this write does not use it.
        extension = FileUtil.getExtension(path);
    }

    @Override
    protected void write() {
        FileOutputStream os = null;
        // Copy buffer: each read moves at most 1024 bytes into the file.
        byte[] b = new byte[1024];
        synchronized (lock) {
            try {
                os = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                Log.e("GeneralFileStorageTask", Log.getStackTraceString(e));
                this.callback.reject(e.getMessage());
                return;
            }
            try {
                int res;
                // If the output file could not be opened, the callback has already been rejected
                // above and this point is not reached.
                while (os != null && (res = is.read(b)) > 0) {
                    os.write(b, 0, res);
                }
                this.callback.resolve("success");
            } catch (IOException e) {
                Log.e("GeneralFileStorageTask", Log.getStackTraceString(e));
                this.callback.reject(e.getMessage());
            } finally {
                if (os != null) {
                    try {
                        is.close();
                        os.flush();
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    is = null;
                }
            }
        }

    }

}

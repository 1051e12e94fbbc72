/*
 * Static file helpers. They read files of at most MAX_FILE_SIZE bytes into byte arrays or strings,
 * delete directory trees, split file-name extensions and find or create files and folders. They
 * also hand writes to a three-thread pool. Each async writer wraps its data in a storage task tied
 * to a fresh Item, submits it to the shared executor and returns that Item's result at once, so
 * callers chain work on it instead of waiting. readText goes through findFile, which checks
 * existence and size, before readBytes.
 */
package app.export;

import geometry.Item;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileUtil {

    // Largest readable file size, just under 5 MB
    private static final long MAX_FILE_SIZE = 1024 * 1024 * 5 - 1;
    /**
     * Gates only the "Create File" log in getOrCreateFile.
     */
    public static boolean debugEnabled = false;
    /**
     * Single holder of the executor used by every async write below.
     */
    private static FileUtil instance = new FileUtil();

    /**
     * At most three writes run at once; further submitted tasks wait in the pool's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);

    public static byte[] readBytes(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        // Capacity comes from file.length() when reading starts, and bb.array() returns the whole
        // backing array, so the result has exactly that length.
        ByteBuffer bb = ByteBuffer.allocate((int) file.length());
        final byte[] b = new byte[512];
        int res;
        // read returns -1 at end of stream; the > 0 test also stops the loop on a zero-length
        // read.
        while ((res = is.read(b)) > 0) {
            bb.put(b, 0, res);
        }
        is.close();
        return bb.array();
    }

    public static String readText(String folder, String fileName) throws IOException {
        Log.d("FileUtil", folder + fileName);
        byte[] text = readFileBytes(folder, fileName);
        // Bytes are decoded with the platform default charset.
        return new String(text);
    }


    private static byte[] readFileBytes(String folder, String fileName) throws IOException {
        File file = findFile(folder, fileName);
        return readBytes(file);
    }


    /**
     * With deleteRoot false the folder is emptied but kept; nested directories are removed
     * together with their contents. The first entry that fails to delete aborts the walk with an
     * IOException, and deletions already done stay done.
     */
    public static void deleteRecursively(File folder, boolean deleteRoot) throws IOException {
        if (folder == null || !folder.exists()) {
            return;
        }
        File[] fileList = folder.listFiles();
        // listFiles returns null when the path is not a directory or cannot be listed, so a plain
        // file passed here is left in place.
        if (fileList == null) {
            return;
        }
        for (File file : fileList) {
            if (file.isDirectory()) {
                deleteRecursively(file, true);
            } else {
                boolean deleted = file.delete();
                if (!deleted) {
                    throw new IOException("can not delete folder");
                }
            }
        }
        if (deleteRoot) {
            boolean deleted = folder.delete();
            if (!deleted) {
                throw new IOException("can not delete folder");
            }
        }
    }

    /**
     * Returns the text after the last dot, lower-cased: "Photo.JPG" gives "jpg" and "name." gives
     * "". With no dot, lastIndexOf is -1, so the whole string comes back lower-cased: "README"
     * gives "readme".
     */
    public static String getExtension(String str) {
        if (str == null) {
            return null;
        }
        if (str.length() < 1) {
            return str;
        }
        int ind = str.lastIndexOf('.');
        if (ind == str.length() - 1) {
            return "";
        }
        return str.substring(ind + 1).toLowerCase();
    }

    /**
     * Cuts from the last dot on: "a.b.png" gives "a.b" and a name with no dot is returned
     * unchanged. A trailing dot returns "" rather than the text before it, so "name." gives "".
     */
    public static String removeExtension(String str) {
        if (str == null) {
            return null;
        }
        if (str.length() < 1) {
            return str;
        }
        int ind = str.lastIndexOf('.');
        if (ind == -1) {
            return str;
        }
        if (ind == str.length() - 1) {
            return "";
        }
        return str.substring(0, ind);
    }

    private static File findFile(String folder, String fileName) throws IOException {
        // Folder and file name are joined with no separator, so folder must already end in one.
        File file = new File(folder + fileName);
        if (!file.exists()) {
            throw new FileNotFoundException("File is not found");
        }
        // Files over MAX_FILE_SIZE are refused, which also keeps the int cast of the length in
        // readBytes in range.
        if (file.length() > MAX_FILE_SIZE) {
            throw new IOException("File is too large");
        }
        return file;
    }

    /**
     * Returns null if the folder is missing and cannot or may not be made, or if the file is
     * missing and shouldCreate is false. A failed createNewFile is only logged, and the File is
     * still returned.
     */
    public static File getOrCreateFile(String folderPath, String fileName, boolean shouldCreate) {
        File folder = getOrCreateDirectory(folderPath, shouldCreate);
        if (folder == null || !folder.exists()) {
            return null;
        }
        File file = new File(folder.getPath() + File.separator + fileName);
        if (!file.exists()) {
            if (shouldCreate) {
                try {
                    if (debugEnabled) {
                        Log.d("FileUtil", "Create File!!");
                    }
                    file.createNewFile();
                } catch (IOException e) {
                    Log.e("FileUtil", Log.getStackTraceString(e));
                }
            } else {
                return null;
            }
        }
        return file;
    }

    public static File getOrCreateDirectory(String folderPath, boolean shouldCreate) {
        File folder = new File(folderPath);
        if (!folder.exists()) {
            if (shouldCreate) {
                // mkdirs also creates any missing parent directories.
                boolean success = folder.mkdirs();
                if (!success) {
                    Log.d("FileUtil", "failed to create directory fold path: " + folder.getAbsolutePath());
                    return null;
                }

            } else {
                return null;
            }
        }
        return folder;
    }

    /**
     * A null file yields null instead of a result, so callers must check before chaining on it.
     */
    private static Item.TaskResult writeStreamAsync(InputStream stream, File file) {
        if (file == null) {
            return null;
        }
        Item callback = new Item();
        Runnable task = new GeneralFileStorageTask(stream, file, callback);
        instance.executor.submit(task);
        return callback.getResult();
    }

    public static Item.TaskResult writeStringAsync(String svgString, File file) {
        // The string is encoded with the platform default charset.
        InputStream is = new ByteArrayInputStream(svgString.getBytes());
        return writeStreamAsync(is, file);
    }

    /**
     * file must not be null, since the task constructor reads its absolute path; quality is
     * clamped by the task.
     */
    public static Item.TaskResult compressBitmapAsync(Bitmap image, int quality, File file) {
        Item callback = new Item();
        Runnable task = new ImageFileStorageTask(image, quality, file, callback);
        instance.executor.submit(task);
        return callback.getResult();
    }
}

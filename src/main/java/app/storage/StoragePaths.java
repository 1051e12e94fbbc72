/*
 * Fixed folder paths under the external storage root, computed once when the class loads.
 */
package app.storage;

import android.os.Environment;

import java.io.File;

public abstract class StoragePaths {

    /**
     * All other paths nest under this one app folder; for example, temporary images go in its
     * temps, then images, subfolder.
     */
    private static final String appDirectory = Environment.getExternalStorageDirectory() + File.separator + "AlsaTro";

    /**
     * Every public path ends with a separator, so callers can append a file name directly.
     */
    public static final String tempsDirectory = appDirectory + File.separator + "temps" + File.separator;

    public static final String tempImagesDirectory = appDirectory + File.separator + "temps" + File.separator +
            "images" + File.separator;

    public static final String svgFilesDirectory = appDirectory + File.separator + "svg" + File.separator + "files" + File.separator;

    public static final String svgShapesDirectory = appDirectory + File.separator + "svg" + File.separator + "shapes" + File.separator;

    public static final String fontDirectory = appDirectory + File.separator + "font" + File.separator;

}

/*
 * Base for background file writes: run calls the subclass's write, then stamps the file with the
 * current time as its last-modified time. Subclasses set file before run and share lock.
 */
package app.export;

import geometry.Item;

import java.io.File;
import java.util.Date;

abstract class FileStorageTask implements Runnable {
    File file;
    String path;
    String extension;
    final Object lock = new Object();
    protected Item callback;

    FileStorageTask(Item callback) {
        this.callback = callback;
    }

    private void runTask() {
        write();
        updateModifiedTime();
    }

    private void updateModifiedTime() {
        Date date = new Date();
        file.setLastModified(date.getTime());
    }

    @Override
    public void run() {
        runTask();
    }

    protected abstract void write();

}

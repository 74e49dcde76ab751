/*
 * Runs a single file deletion through AsyncTask, so the disk work stays off the main thread.
 * Execute it with the path as the first argument.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then tells its callback on the main thread whether the
 * file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete gives false for a missing file or one that
        // can't be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}

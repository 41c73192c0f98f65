/*
 * Deletes the path passed to execute on a worker thread and hands the outcome to the callback on
 * the main thread.
 */
package com.mivorio.dev453956.app912160;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onFileDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that is already gone counts as success, so deleting twice still reports true.
        // Only a file that survives delete() gives false.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null callback the result is simply dropped.
        if (callback != null) {
            callback.onFileDeleted(success);
        }
    }
}

/*
 * Deletes files on an AsyncTask background thread and reports one combined result through a
 * callback on the main thread.
 */
package com.lanrovo.amalmaher.one;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread. onComplete runs on the main thread and gets true
 * when every file is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onComplete(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A delete that fails on a file that no longer exists still counts as gone. With no
            // paths at all, the result is true.
            if (!file.delete() && file.exists()) deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null callback drops the result.
        if (callback != null) callback.onComplete(deleted);
    }
}

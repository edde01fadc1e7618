/*
 * Deletes one file on a background thread and passes the boolean result to an optional callback on
 * the main thread.
 */
package com.NorsaVel;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and tells the listener the result. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteListener
    {
        void onDeleteFinished(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used. File.delete returns false, rather than throwing, when the
        // file is missing or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        // onPostExecute runs on the main thread, and a null listener is allowed.
        if (listener != null)
            listener.onDeleteFinished(deleted);
    }
}

/*
 * Deletes one file off the main thread and passes File.delete's result to the callback in
 * onPostExecute. Only the first path given to execute is used.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... filePaths) {
        return new File(filePaths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onResult(success);
    }
}

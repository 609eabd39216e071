package me.ads.task;

import android.os.AsyncTask;

/**
 * Runs runTask in the background, then onPostExecute on the main thread.
 */
public abstract class VoidTask extends AsyncTask<Void, Void, Void> {

    protected abstract void runTask();

    @Override
    protected Void doInBackground(Void... params) {
        runTask();
        return null;
    }
}

package com.velverix.skibidi.rusian.musica;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks, so a screen keeps any of them in one field and can cancel
 * it. The result is handed to deliver on the UI thread; AsyncTask skips onPostExecute after
 * cancel, so a cancelled task delivers nothing.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    protected abstract void deliver(R result);

    @Override
    protected final void onPostExecute(R result) {
        deliver(result);
    }
}

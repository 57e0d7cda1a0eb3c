package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. A screen keeps the running one in a field and calls cancel(true)
 * when the progress dialog is cancelled or the screen goes; the tasks deliver in onPostExecute,
 * so a cancelled task calls back nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

package com.mivorio.dev641680.app742068;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups (station statistics, file tags), so that a screen keeps the
 * running one in a single field and can cancel it. A cancelled task calls back nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

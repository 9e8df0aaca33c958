/*
 * Base type for background AsyncTask loaders that publish no progress values.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.os.AsyncTask;

public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}

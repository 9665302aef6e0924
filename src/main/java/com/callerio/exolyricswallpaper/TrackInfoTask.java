package com.callerio.exolyricswallpaper;

import android.os.AsyncTask;

/**
 * A lookup of a track's details in the background. Its result is a LoadResult or TrackInfo, or an
 * Integer code when the lookup failed.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}

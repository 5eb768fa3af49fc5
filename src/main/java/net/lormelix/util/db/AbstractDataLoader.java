package net.lormelix.util.db;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import net.lormelix.util.Log;

/**
 * Base loader that builds its data in the background, keeps the last result and loads again when
 * the content changed
 */
public abstract class AbstractDataLoader<T> extends AsyncTaskLoader<T> {
    private static final String TAG = "AbstractDataLoader";
    private T mLastData;

    public AbstractDataLoader(Context context) {
        super(context);
    }

    /**
     * build the data, called on a background thread
     */
    protected abstract T buildList();

    @Override
    public T loadInBackground() {
        Log.v(TAG, "loadInBackground");
        return buildList();
    }

    @Override
    public void deliverResult(T data) {
        // A result arriving after reset is dropped and not cached, so a later start never shows
        // it.
        if (isReset()) return;
        mLastData = data;
        if (isStarted()) super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // Cached data is shown at once. A new load runs only if the content changed or nothing is
        // cached yet.
        if (mLastData != null) deliverResult(mLastData);
        if (takeContentChanged() || mLastData == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels a running load before the cache is cleared, so the next start loads fresh.
        onStopLoading();
        mLastData = null;
    }
}

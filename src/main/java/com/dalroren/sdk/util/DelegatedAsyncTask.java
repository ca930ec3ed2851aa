/*
 * Forwards an AsyncTask's main-thread callbacks to a listener set from outside, so the caller that
 * starts a task can receive its outcome without subclassing it. Completion, cancellation and
 * progress are each passed on only while a delegate is set; with none set they are dropped.
 */
package com.dalroren.sdk.util;

import android.os.AsyncTask;

public abstract class DelegatedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private Delegate<Progress, Result> mDelegate;

    public void setDelegate(Delegate<Progress, Result> delegate) {
        mDelegate = delegate;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (mDelegate != null) mDelegate.onPostExecute(result);
    }

    @Override
    protected void onCancelled(Result result) {
        if (mDelegate != null) mDelegate.onCancelled(result);
    }

    @Override
    protected void onProgressUpdate(Progress... progresses) {
        super.onProgressUpdate(progresses);
        if (mDelegate != null) mDelegate.onProgressUpdate(progresses);
    }


    /**
     * Implementations get the same values the task passes to its own callbacks, and on the same
     * thread.
     */
    public interface Delegate<Progress, Result> {
        public void onPostExecute(Result result);
        public void onCancelled(Result result);
        public void onProgressUpdate(Progress... progresses);
    }

}

// Stand-in for Google Play services' Task (com.google.android.gms.tasks): a result that completes
// once, calling its listeners on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<TResult>> mListeners = new ArrayList<OnCompleteListener<TResult>>();
    private boolean mComplete;
    private boolean mSuccessful;

    public synchronized boolean isSuccessful() {
        return mSuccessful;
    }

    public synchronized Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        if (mComplete) {
            post(listener);
        } else {
            mListeners.add(listener);
        }
        return this;
    }

    /** Called by the service that owns the task when its work is done. */
    public synchronized void complete(boolean successful) {
        mComplete = true;
        mSuccessful = successful;
        for (OnCompleteListener<TResult> listener : mListeners) {
            post(listener);
        }
        mListeners.clear();
    }

    private void post(final OnCompleteListener<TResult> listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }
}

// Stand-in for the Crashlytics crash-report SDK's CrashTest (com.crashlytics.android.core): each
// method raises the failure it names, for the crash reporter to catch.
package com.crashlytics.android.core;

import android.os.AsyncTask;

/**
 * Each method throws on the calling thread, except crashAsyncTask, whose RuntimeException is
 * thrown on an AsyncTask worker after the delay.
 */
public class CrashTest {
    public void indexOutOfBounds() {
        int[] values = new int[1];
        values[values.length] = 1;
    }

    public int stackOverflow() {
        return stackOverflow() + 1;
    }

    public void crashAsyncTask(final long delayMs) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                throw new RuntimeException("Crash in AsyncTask after " + delayMs + " ms");
            }
        }.execute();
    }

    public void throwFiveChainedExceptions() {
        RuntimeException cause = null;
        for (int i = 1; i <= 5; i++) {
            cause = new RuntimeException("Chained exception " + i, cause);
        }
        throw cause;
    }

    public void throwRuntimeException(String message) {
        throw new RuntimeException(message);
    }
}

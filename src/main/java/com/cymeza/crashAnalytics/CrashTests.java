/*
 * Unity-callable static methods that each set off a different kind of crash, mostly through the
 * Crashlytics CrashTest class, to exercise crash reporting.
 */
package com.cymeza.crashAnalytics;

import android.util.Log;

import com.crashlytics.android.core.CrashTest;
import com.cymeza.unity.UnityCallable;

public final class CrashTests {
    @UnityCallable
    public static void MakeJavaCrash() {
        // The null dereference runs on a new thread, so the exception is uncaught there instead of
        // returning to the Unity caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String u = null;
                u.toLowerCase();
            }
        }).start();
    }

    @UnityCallable
    public static void IndexOutOfBounds() {
        CrashTest test = new CrashTest();
        test.indexOutOfBounds();
    }

    @UnityCallable
    public static void StackOverflow() {
        CrashTest test = new CrashTest();
        // The Log.w call runs only if stackOverflow returns.
        Log.w("Test", Integer.toString(test.stackOverflow()));
    }

    @UnityCallable
    public static void AsyncTask() {
        CrashTest test = new CrashTest();
        test.crashAsyncTask(10);
    }

    @UnityCallable
    public static void FivaChainExc() {
        CrashTest test = new CrashTest();
        test.throwFiveChainedExceptions();
    }

    @UnityCallable
    public static void RuntimeException() {
        CrashTest test = new CrashTest();
        test.throwRuntimeException("Test Runtime Exception");
    }
}

// Stand-in for the Crittercism crash-report SDK (com.crittercism.app.Crittercism). Its servers are
// a host that is not rebuilt: a handled exception is logged with its stack.
package com.crittercism.app;

import android.util.Log;

public class Crittercism {
    public static void logHandledException(Throwable exception) {
        Log.e("Crittercism", "handled exception", exception);
    }
}

/*
 * Static Unity-callable test triggers that raise Java exceptions. Two catch their own exception
 * and report it through Crittercism.logHandledException. MakeJavaCrash throws on a new thread that
 * has no handler, so that exception is left uncaught.
 */
package com.crittercism.unity;

import android.util.Log;

import com.crittercism.app.Crittercism;
import com.cymeza.unity.UnityCallable;

public final class Tests {

  private static final String Tag = "Crittercism.Tests";

  @UnityCallable
  public static void MakeJavaException(){
    try {
      int[] array = new int[1];
      // Index 10 is past the end of the one-element array, so this throws
      // ArrayIndexOutOfBoundsException.
      array[10] = 1;
    }
    catch(Exception e){
      Crittercism.logHandledException(e);
      Log.i(Tag, "logged test exception: "+e.getMessage());
    }
  }

  @UnityCallable
  public static void MakeJavaNullRef(){
    try {
      String s = null;
      s = s.toLowerCase();
    }
    catch(Exception e){
      Crittercism.logHandledException(e);
      Log.i(Tag, "logged test exception: "+e.getMessage());
    }
  }

  @UnityCallable
  public static void MakeJavaCrash(){
    Runnable r = new Runnable() {
      @Override public void run() {
        String s = null;
        s = s.toLowerCase();
      }
    };
    (new Thread(r)).start();
  }
}

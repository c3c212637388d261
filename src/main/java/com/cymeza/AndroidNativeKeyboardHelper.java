/*
 * Reports the soft keyboard's top edge to Unity by watching where an EditText sits on screen. On
 * the UI thread, TryGetKeybordSize has FindAndRunMethod fetch the window manager's root views by
 * reflection. It searches each root depth-first for an EditText and starts a GetKeyboardSizeTask
 * on the first one found. The task polls that EditText's screen Y in the background, then sends
 * the last Y as a string to the given Unity receiver and method.
 */
package com.cymeza;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.cymeza.unity.UnityCallable;
import com.cymeza.unity.UnityMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class AndroidNativeKeyboardHelper{

  private Activity mCurrentActivity;
  private static final String Tag = "NativeKeyboardHelper";

  public AndroidNativeKeyboardHelper(Activity activity){
    mCurrentActivity = activity;
  }

  @UnityCallable
  public void TryGetKeybordSize(final String receiverName, final String methodName){
    // Returning true once an EditText is found stops FindAndRunMethod from trying later root
    // views.
    FindAndRunMethod(new KeyboardSearchHelper() {
      @Override
      public boolean searchEditText(ViewGroup view) {
        final EditText text = FindEditText(view);
        if(text != null) {
          Log.i(Tag, "Found target EditText");
          mCurrentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // The check, this assignment and the reset in onPostExecute all run on the UI
              // thread, so a request made while a task is running is dropped.
              if (mTask == null){
                mTask = new GetKeyboardSizeTask(text, receiverName, methodName);
                mTask.execute();
              }
            }
          });
        }
        return text != null;
      }
    });
  }

  private interface KeyboardSearchHelper {
    boolean searchEditText(ViewGroup view);
  }

  private volatile GetKeyboardSizeTask mTask;
  private class GetKeyboardSizeTask extends AsyncTask<Void, Void, Integer> {

    private final EditText mText;
    private final String mReceiverName;
    private final String mMethodName;

    public GetKeyboardSizeTask(EditText text, String receiverName, String methodName){
      mText = text;
      mReceiverName = receiverName;
      mMethodName = methodName;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
      // Stays -1 if the EditText is not shown on the first check, and onPostExecute treats that as
      // no result.
      int lastY = -1;
      int[] locationCoords = new int[2];


      // Counts readings where Y did not rise above the previous one, and a rise never resets the
      // count. Example: readings of 800 seven times in a row give one rise from -1, then five
      // drops of attempts from 5 to 0, then a break on the seventh, returning 800.
      int attempts = 5;
      try {
        // Polling also ends as soon as the EditText stops being shown.
        while(mText.isShown()){
          mText.getLocationOnScreen(locationCoords); // get vertical position on screen every .1 s
          if (locationCoords[1] <= lastY) {
            // position stopped growing: give up once the attempts are used up
            if (attempts <= 0)
              break;
            attempts--;
          }
          lastY = locationCoords[1];
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      } catch (Exception e) {
        Log.e(Tag, e.getMessage());
      }

      return lastY;
    }

    @Override
    protected void onPostExecute(Integer topY) {
      try {
        // Y is sent only if the EditText is still shown and a positive position was read. mTask is
        // cleared either way, so a later request can start a new task.
        if(mText != null && mText.isShown() && topY > 0) {

          if(mReceiverName != null && mMethodName != null)
            new UnityMessage(mReceiverName, mMethodName).sendString(topY.toString());

          Log.i(Tag, "Send keyboard top y position: " + topY);
        }
      } catch (Exception e) {
        Log.e(Tag, e.getMessage());
      }

      mTask = null;
    }

  }

  /**
   * Finds the window root views through java reflection and runs the helper on each ViewGroup
   * until it reports success
   * @param keyboardSearchHelper helper called for each root ViewGroup
   */
  private void FindAndRunMethod(final KeyboardSearchHelper keyboardSearchHelper) {
    mCurrentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          Object object = TryFindViewInWindowManagerGlobal();

          // The WindowManagerImpl lookup is tried only when the WindowManagerGlobal lookup returns
          // null.
          if(object == null)
            object = TryFindViewInWindowManagerImpl();

          if(object != null) {

            // The mViews field may hold an ArrayList or an array, so both shapes are walked, and
            // any other type is ignored.
            if(object instanceof ArrayList<?>){
              ArrayList<?> a = (ArrayList<?>) object;
              if (a != null) {
                for (int i = 0; i < a.size(); i++){
                  if (a.get(i) instanceof ViewGroup) {
                    ViewGroup v = (ViewGroup) a.get(i);
                    if(keyboardSearchHelper.searchEditText(v))
                      break;
                  }
                }
              }
            }
            else if(object instanceof Object[]){
              Object[] a = (Object[])object;
              if (a != null) {
                for (int i = 0; i < a.length; i++){
                  if (a[i] instanceof ViewGroup) {
                    ViewGroup v = (ViewGroup) a[i];
                    if(keyboardSearchHelper.searchEditText(v))
                      break;
                  }
                }
              }
            }
          }
        }catch (Exception e){
          Log.w(Tag, "FindAndRunMethod, error: "+e.getMessage());
        }
      }
    });
  }

  /**
   * First try to find the list of views from WindowManagerGlobal
   * @return views list, or null if not found
   */
  private Object TryFindViewInWindowManagerGlobal() {
    Object object = null;
    try {
      Class<?> clazz = Class.forName("android.view.WindowManagerGlobal");
      Method method = clazz.getMethod("getInstance");
      Object global = method.invoke(null);

      Field viewsField = clazz.getDeclaredField("mViews");
      viewsField.setAccessible(true);

      object = viewsField.get(global);
    } catch (Exception e) {
      Log.w(Tag, "TryFindViewInWindowManagerGlobal, error: " + e.getMessage());
    }
    return object;
  }

  /**
   * Find list of views through WindowManagerImpl fields
   * @return views list
   */
  private Object TryFindViewInWindowManagerImpl() {
    Object object = null;
    try{
      WindowManager wm = (WindowManager) mCurrentActivity.getSystemService(Context.WINDOW_SERVICE);

      // Reads the object held in the mWindowManager field, which is declared on
      // LocalWindowManager's superclass, then reads that object's mViews. Any missing class or
      // field is logged and gives null.
      Class<?> localWm = Class.forName("android.view.Window$LocalWindowManager");
      Field superField = localWm.getSuperclass().getDeclaredField("mWindowManager");
      superField.setAccessible(true);
      Object windowManagerImpl = superField.get(wm);

      Class<?> superWm = Class.forName("android.view.WindowManagerImpl");
      Field viewsField = superWm.getDeclaredField("mViews");
      viewsField.setAccessible(true);

      object = viewsField.get(windowManagerImpl);
    }catch (Exception e){
      Log.w(Tag, "TryFindViewInWindowManagerImpl, error:"+e.getMessage());
    }

    return object;
  }

  /**
   * Search EditText via recursive hierarchy search
   * @return Return EditText if it has found
   */
  private EditText FindEditText(ViewGroup group){
       // Depth-first search in child order: each child is tested for EditText before its subtree
       // is searched, so the first match wins. A group with no children returns null.
       for(int i=0; i < group.getChildCount(); i++) {
        View v = group.getChildAt(i);

        if(v instanceof EditText)
          return  (EditText)group.getChildAt(i);
        if (v instanceof ViewGroup) {
          EditText editText = FindEditText((ViewGroup)v);
          if(editText != null)
            return editText;
       }
     }
    return null;
  }
}

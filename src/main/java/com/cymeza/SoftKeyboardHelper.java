/*
 * Shows a text field with optional buttons in an overlay window anchored to the bottom of the
 * screen, and sends results back as UnityMessage strings addressed to a receiver name and a
 * callback name. Setter calls store the receiver, the callback names, line and length limits, a
 * style and per-button settings. Open then builds the window on the UI thread through ShowWindow
 * and may start GetKeyboardSizeTask, which reports the on-screen top of the last added button. The
 * mCanShowKeyboard flag allows one window at a time: Open clears it and CloseWindow sets it again.
 * The back key, a button click and a touch on the layout each lead to CloseWindow, which hides the
 * keyboard, removes the view and later asks the activity to refresh its system UI.
 */
package com.cymeza;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cymeza.unity.UnityCallable;
import com.cymeza.unity.UnityMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SoftKeyboardHelper
{
	/**
	 * Resource ids and text color for one style. SetTextInputStyle skips the field when
	 * InputBackgroundResources is 0, which is what a failed name lookup returns.
	 */
	private class InputStyle
	{
		public int InputBackgroundResources;
		public int InputTextColor;
		
		public int ButtonStyleResources;
		public int ButtonBackgroundResources;
	}
	
	/**
	 * Label and callback for one button. Id is matched against the OkButton, CancelButton and
	 * CopyButton bit values of the mask passed to Open.
	 */
	private class ButtonSettings
	{
		public int Id;
		public String Text;			
		public String Callback;
		
		public ButtonSettings(int id, String text, String callback)
		{
			this.Id = id;
			ChangeSettings(text, callback);
		}
		
		/**
		 * Replaces both values together. A null text shows DefaultButtonName, and a null callback
		 * makes a click only close the window.
		 */
		public void ChangeSettings(String text, String callback)
		{
			this.Text = text;
			this.Callback = callback;
		}
	}
	
	private class ExtendedEditText extends EditText 
	{
	    public ExtendedEditText(Context context, AttributeSet attrs, int defStyle)
	    {
	        super(context, attrs, defStyle);
	    }
	    
	    public ExtendedEditText(Context context, AttributeSet attrs)
	    {
	        super(context, attrs);
	    }
	    
	    public ExtendedEditText(Context context)
	    {
	        super(context);
	    }

	    
	    /**
	     * Catches back before the input method handles it, so back closes the whole window and
	     * sends the close callback instead of only hiding the keyboard. Returning true keeps the
	     * input method from acting on it.
	     */
	    @Override
	    public boolean onKeyPreIme(int keyCode, KeyEvent event)
	    {
	        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
	        {
	        	Close();
	            return true;
	        }
	        
	        return super.onKeyPreIme(keyCode, event);
	    }
	}
	
	/**
	 * Polls the activity's visible frame height on a background thread until it settles, then
	 * reports the button position on the UI thread.
	 */
	private class GetKeyboardSizeTask extends AsyncTask<Void, Void, Integer> 
	{
		@Override
		protected Integer doInBackground(Void... params) 
		{
			Rect rect = new Rect();
			// -1 can never equal a real height, so the first reading never counts as a match.
			int oldPosition = -1;
			int attempts = 10;
			
			// Poll the visible frame until its height stops changing
			while (mWindowLayout != null)
			{				
				if (mCurrentActivity == null)
				{
					return -1;
				}
				
				mCurrentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
				
				int newPosition = rect.height();
				
				// attempts only drops when a reading equals the one before, because && skips
				// attempts-- otherwise, and it is not reset when the height changes. The loop
				// therefore ends after 11 matching readings, at least about 550 ms at 50 ms apart.
				// It also ends once the window is closed.
				if (newPosition == oldPosition && attempts-- <= 0)
				{
					break;
				}
				else
				{
					oldPosition = newPosition;
				}
				
				try 
				{
					Thread.sleep(50);
				} 
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			return oldPosition;
		}
		
	    /**
	     * Runs on the UI thread. Nothing is sent if the window was closed, the poll failed, or the
	     * receiver, callback or button is missing.
	     */
	    @Override
	    protected void onPostExecute(Integer result) 
	    {
	    	if (mWindowLayout == null || result < 0)
	    	{
	    		return;
	    	}
	    	
	    	if (mReceiver == null || mOnSizeChangeCallback == null)
			{
				return;
			}
			
			if (mLastButton == null)
			{
				return;
			} 
			
			int[] location = new int[2];
			mLastButton.getLocationOnScreen(location);

			// The value reported is the last button's screen y, not the polled height. The polled
			// height only has to be non-negative.
			int newSize = location[1];
			
			// oldKeyboardSize starts at Integer.MAX_VALUE, so the first result is always sent, and
			// later results only when the button sits higher. For example, 1200 is sent, then 900
			// is sent, then 1200 again is not.
			if (newSize < oldKeyboardSize)
			{
				oldKeyboardSize = newSize;			
				
				UnityMessage message = new UnityMessage(mReceiver, mOnSizeChangeCallback);
				message.sendString(Integer.toString(newSize));
			}
		}
	}
	
	public SoftKeyboardHelper(CustomCymezaActivity activity)
	{
		mCurrentActivity = activity;
	}
	
	/**
	 * buttons is a bit mask of OkButton, CancelButton and CopyButton, for example 3 for Ok and
	 * Cancel. inputType selects a case in SetInputType.
	 */
	@UnityCallable
	public void Open(final String currentMessage, final int buttons, final int inputType)
	{
		if (!mCanShowKeyboard)
		{
			return;
		}
		
		// Cleared on the calling thread before the UI work is posted, so a second Open issued
		// before the window exists is dropped. Only CloseWindow sets the flag back.
		mCanShowKeyboard = false;
		
		mCurrentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				ShowWindow(mCurrentActivity, currentMessage, buttons, inputType);

				if (mCanGetKeyboardHeight)
				{
					new GetKeyboardSizeTask().execute();
				}				
			}
		});
	}
		
	@UnityCallable
	public void SetReceiver(String objectName) 
	{
		mReceiver = objectName;
	}
	
	@UnityCallable
	public void SetScreenClickCallback(String callback)
	{
		mOnScreenCallback = callback;
	}
	
	@UnityCallable
	public void SetCloseKeyboardCallback(String callback) 
	{
		mOnCloseKeyboardCallback = callback;
	}
	
	@UnityCallable
	public void SetOnSizeChangeCallback(String callback) 
	{
		mOnSizeChangeCallback = callback;
	}

	/**
	 * Negative values become 0. With 0, the newline filter turns every typed line break into a
	 * space. The value is read when ShowWindow builds the filters, so it applies from the next
	 * Open.
	 */
	@UnityCallable
	public void SetMaxLines(int maxLines)
	{
		mMaxLines = Math.max(0, maxLines);
	}
	
	/**
	 * Negative values become 0, and a LengthFilter of 0 rejects every insertion. It takes effect
	 * at the next Open.
	 */
	@UnityCallable
	public void SetMaxLength(int maxLength)
	{
		mMaxLength = Math.max(0, maxLength);
	}
		
	/**
	 * Style numbers other than StyleStormfall give null, which keeps the platform's default look
	 * for the field and the buttons.
	 */
	@UnityCallable
	public void SetStyle(int style)
	{
		mStyle = GetStyle(style);
	}
	
	/**
	 * Inserts or updates by id. AddButton reads the list when the window is built, so changes show
	 * at the next Open.
	 */
	@UnityCallable
	public void SetButtonParams(int id, String text, String callback)
	{
		if (mButtonsSettings == null)
		{
			mButtonsSettings = new ArrayList<ButtonSettings>();
		}
		
		int index = FindButtonIndex(id);
		
		if (index == -1)
		{
			mButtonsSettings.add(new ButtonSettings(id, text, callback));
		}
		else
		{
			mButtonsSettings.get(index).ChangeSettings(text, callback);
		}
	}
	
	@UnityCallable
	public void ClearButtonsSettings()
	{
		if (mButtonsSettings == null)
		{
			mButtonsSettings = new ArrayList<ButtonSettings>();
		}
		else
		{
			mButtonsSettings.clear();
		}
	}
	
	/**
	 * Reads the list of window root views through reflection, first through the
	 * WindowManagerGlobal path and then the older WindowManagerImpl path. It stops at the first
	 * root that contains an EditText. Failures are only logged.
	 */
	@UnityCallable
	public void SetCaretToEnd()
	{
		mCurrentActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{	
					Object views = TryFindViewInWindowManagerGlobal();
					
					if (views == null)
					{
						views = TryFindViewInWindowManagerImpl();
					}
					
					if (views == null)
					{
						return;
					}
					
					// mViews may be stored as a list or as an array, so both forms are handled in
					// the same way.
					if (views instanceof ArrayList<?>)
					{
						@SuppressWarnings("unchecked")
						ArrayList<Object> list = (ArrayList<Object>)views;
						if (list != null)
						{
							for (int i = 0; i < list.size(); i++)
						    {
								Object root = list.get(i);
								
								if (root instanceof ViewGroup)
								{									 
									if (FindEditText((ViewGroup)root))
									{
										break;
									}
								}
						    }
						}
					}
					else if (views instanceof Object[])
					{
						Object[] array = (Object[])views;
						if (array != null)
						{
							for (int i = 0; i < array.length; i++)
						    {
								Object root = array[i];
								
								if (root instanceof ViewGroup)
								{									 
									if (FindEditText((ViewGroup)root))
									{
										break;
									}
								}
						    }
						}
					}
				}
				catch (Exception e)
				{
					Log.w(Tag, "SetCaretToEnd, error: " + e.getMessage());
				}
			}
		});
			
		return;
	}
	
	/**
	 * Sends the current text to the close callback before the window is removed, since CloseWindow
	 * clears the layout. The back-key paths use this method.
	 */
	public void Close()
	{
		if (mOnCloseKeyboardCallback != null && mReceiver != null && mTextInput != null)
		{					
			UnityMessage message = new UnityMessage(mReceiver, mOnCloseKeyboardCallback);
			message.sendString(mTextInput.getText().toString());
		}
		
		CloseWindow();
	}
				
	/**
	 * getInstance is static, so it is invoked with a null target. Returns null if any step fails.
	 */
	private Object TryFindViewInWindowManagerGlobal()
	{
		Object views = null;
		
		try
		{
			Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
			Method getInstance = globalClass.getMethod("getInstance");
			Object global = getInstance.invoke(null);
			Field viewsField = globalClass.getDeclaredField("mViews");
			viewsField.setAccessible(true);
			views = viewsField.get(global);
		}
		catch (Exception e)
		{
			Log.w(Tag, "TryFindViewInWindowManagerGlobal, error: " + e.getMessage());
		}
		
		return views;
	}
	
	/**
	 * Takes mWindowManager from the activity's window service object and then reads mViews from
	 * that manager. Returns null on any failure.
	 */
	private Object TryFindViewInWindowManagerImpl()
	{
		Object views = null;
		
		try
		{
			Class<?> localWindowManagerClass = Class.forName("android.view.Window$LocalWindowManager");
			Field windowManagerField = localWindowManagerClass.getSuperclass().getDeclaredField("mWindowManager");
			windowManagerField.setAccessible(true);
			Object windowManager = windowManagerField.get(mCurrentActivity.getSystemService(Context.WINDOW_SERVICE));
			
			Class<?> implClass = Class.forName("android.view.WindowManagerImpl");
			Field viewsField = implClass.getDeclaredField("mViews");
			viewsField.setAccessible(true);
			views = viewsField.get(windowManager);
		}
		catch (Exception e)
		{
			Log.w(Tag, "TryFindViewInWindowManagerImpl, error:" + e.getMessage());
		}
		
		return views;
	}
	
	/**
	 * Depth-first search in child order. For the first EditText found, it posts a caret move to
	 * the end of the text and returns true so that callers stop searching.
	 */
	private boolean FindEditText(final ViewGroup vg)
	{
		for (int i = 0; i < vg.getChildCount(); i++)
	    {
			View v = vg.getChildAt(i);	    						
			
			if (v instanceof EditText) 
			{
				Log.i(Tag, "Edit text found. Try change selection.");				
				
				final EditText txt = (EditText)vg.getChildAt(i);		    						
				
				mCurrentActivity.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() {
						
			    		txt.setSelection(txt.length());
					}
				});
										    				
				
				return true;
			}
			
			if (v instanceof ViewGroup)
			{
				boolean found = FindEditText((ViewGroup)v);
				
				if (found)
				{
					return true;
				}
			}
	    }
		
		return false;
	}
	
	private int FindButtonIndex(int id)
	{
		for (int i = 0; i < mButtonsSettings.size(); i++)
		{
			if (mButtonsSettings.get(i).Id == id)
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * The window is full width with wrapped height at the bottom. SOFT_INPUT_STATE_ALWAYS_VISIBLE
	 * asks for the keyboard to show when the window gains focus.
	 */
	private void ShowWindow(final Context context, final String currentText, int buttons, int inputType)
	{				
		mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams (WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
         WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_SPLIT_TOUCH, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.BOTTOM;
		params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
		
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		mTextInput = new ExtendedEditText(context);
		// A weight of 1 makes the field take the width left over after the buttons.
		LinearLayout.LayoutParams textInputLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		textInputLayout.gravity = Gravity.CENTER_VERTICAL;
		mTextInput.setLayoutParams(textInputLayout);
		SetTextInputStyle(mTextInput, mStyle);
		SetInputType(mTextInput, inputType);
		
		if (currentText != null)
		{
			mTextInput.setText(currentText);
			mTextInput.setSelection(currentText.length());
		}
		
		// The text is set before the filters are installed, so the initial text is not cut by the
		// length or line limits.
		SetCustomFilters(mTextInput);
		linearLayout.addView(mTextInput);
		
		// Buttons are always added in the order Ok, Cancel, Copy. For example, a mask of 5 adds Ok
		// and then Copy.
		if ((buttons & OkButton) == OkButton)
		{
			AddButton(OkButton, linearLayout, context);
		}
		
		if ((buttons & CancelButton) == CancelButton)
		{
			AddButton(CancelButton, linearLayout, context);
		}
		
		if ((buttons & CopyButton) == CopyButton)
		{
			AddButton(CopyButton, linearLayout, context);
		}
		
		// Assigned before the listeners and before addView because the key listener,
		// GetKeyboardSizeTask and CloseWindow all treat a non-null value as an open window.
		mWindowLayout = linearLayout;
		
		// A long press appends the clipboard text at the end, not at the caret. An empty clipboard
		// returns false so the default long-press handling runs.
		mTextInput.setOnLongClickListener(new OnLongClickListener()
		{
			public boolean onLongClick(View v) 
			{
				boolean handled = false;
				ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			    CharSequence text = clipboard.getText();
			    
			    if (text != null && text.length() > 0)
			    {
			    	mTextInput.append(text);
			    	mTextInput.setSelection(mTextInput.length());
			    	
			    	handled = true;
			    }
					    
			    return handled;
			}
        });
					
		mTextInput.setOnKeyListener(new OnKeyListener() 
		{	
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event)
		    {
		    	boolean handled = false;
		    	
		        if (mWindowLayout != null && keyCode == KeyEvent.KEYCODE_BACK)
		        {
		        	Close();
		            handled = true;
		        }
		        
		        return handled;
		    }	    
		});
					
		// A touch on the layout sends the text to the screen callback, not to the close callback,
		// and closes the window.
		mWindowLayout.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{					
				if (mOnScreenCallback != null && mReceiver != null && mTextInput != null)
				{					
					UnityMessage message = new UnityMessage(mReceiver, mOnScreenCallback);
					message.sendString(mTextInput.getText().toString());
				}
					
				CloseWindow();
					
				return true;
			}
		});
			
		mWindowManager.addView(mWindowLayout, params);
	}
	
	/**
	 * Unknown values keep the plain text class set at the start.
	 */
	private void SetInputType(EditText v, int inputType)
	{
		int type = InputType.TYPE_CLASS_TEXT;
		
		switch(inputType)
		{
			case SingleLineType:
				type = InputType.TYPE_CLASS_TEXT;
				break;
				
			case MultiLineType:
				type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
				break;
				
			case PasswordType:
				type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
				break;
				
			case NumberType:
				type = InputType.TYPE_CLASS_NUMBER;
				break;
		}
		
		v.setInputType(type);
	}
	
	private void SetTextInputStyle(EditText editText, InputStyle style)
	{
		if (style == null || style.InputBackgroundResources == 0)
		{
			return;
		}
		
		editText.setTextColor(style.InputTextColor);
		editText.setBackgroundResource(style.InputBackgroundResources);
	}
	
	/**
	 * The length filter runs first, and its output goes to the newline filter.
	 */
	private void SetCustomFilters(final EditText input)
	{
		InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(mMaxLength), new InputFilter()
		{	          
			private int GetNewLineAtString(CharSequence str)
			{
				int res = 0;

				for (int i = 0; i < str.length(); i++)
				{
					if (str.charAt(i) == '\n')
					{
						res++;
					}
				}
				
				return res;
			}
	
			@Override
	        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	        {
	            // Counts the newlines already in the whole field, including the range being
	            // replaced. For example, with mMaxLines 5, 3 existing newlines and pasted text
	            // "a\nb\nc", the counts reach 4 (kept) and then 5 (replaced), giving "a\nb c". The
	            // field keeps at most mMaxLines-1 newlines.
	            final int blockCharactersCount = GetNewLineAtString(input.getText());
	            StringBuilder sb = new StringBuilder(end - start);
	            int newLinesCount = blockCharactersCount;
	            
	            // Line breaks beyond the line limit are replaced with spaces
	            for (int i = start; i < end; i++)
	            {
	                char c = source.charAt(i);
	                
	                if (c == '\n') 
	                {
	                    newLinesCount++;
	                    
	                    if (newLinesCount >= mMaxLines)
	                    {
	                        sb.append(' ');
	                    }
	                    else
	                    {
	                    	sb.append(c);
	                    }
	                }
	                else
	                {
	                	sb.append(c);
	                }
	            }
	            
	            // Spans from the source are copied onto the result so that styled input keeps its
	            // spans. A new sequence is returned even when nothing changed.
	            if (source instanceof Spanned) 
	            {
	                SpannableString sp = new SpannableString(sb);
	                TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
	                return sp;
	            }
	            else 
	            {
	                return sb;
	            }
	        }
		}};
		
		input.setFilters(filters);
	}
					
	/**
	 * An id with no stored settings adds no button, even if its bit is set in the mask.
	 */
	private void AddButton(int id, LinearLayout layout, final Context context)
	{
		if (mButtonsSettings == null)
		{
			return;
		}
		
		int index = FindButtonIndex(id);
		
		if (index == -1)
		{
			return;
		}
		
		final ButtonSettings settings = mButtonsSettings.get(index);
		// The button is themed with the style resource through a wrapper context, since the style
		// cannot be set after construction. Without a style it keeps the default look.
		Button button = new Button(mStyle == null ? context : new ContextThemeWrapper(context ,mStyle.ButtonStyleResources));
		if (mStyle != null) button.setBackgroundResource(mStyle.ButtonBackgroundResources);
		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonLayout.gravity = Gravity.BOTTOM;
		// Margins are given in pixels, not density-independent units.
		buttonLayout.setMargins(15, 0, 0, 0);
		button.setLayoutParams(buttonLayout);
		button.setAllCaps(false);
		button.setText(settings.Text == null ? DefaultButtonName : settings.Text);
		button.setOnClickListener(new View.OnClickListener()
		{							
			public void onClick(View v)
			{
				if (settings.Callback != null && mReceiver != null && mTextInput != null)
				{					
					UnityMessage message = new UnityMessage(mReceiver, settings.Callback);
					message.sendString(mTextInput.getText().toString());
				}
				
				// The window closes on every click, whether or not a callback was sent.
				CloseWindow();
			}
		});
		layout.addView(button);
		
		// The last button added is the one whose position GetKeyboardSizeTask reports.
		mLastButton = button;
	}
	
	/**
	 * Resource ids are looked up by name at runtime in the app's package. A missing name yields 0.
	 */
	private InputStyle GetStyle(int style)
	{
		InputStyle result = null;
		
		Resources res = mCurrentActivity.getResources();
		
		switch (style)
		{
			case StyleStormfall:
			{
				result = new InputStyle();
				
				result.InputTextColor = Color.BLACK;
				result.InputBackgroundResources = res.getIdentifier("stormfall_shape_style", Drawable, mCurrentActivity.getPackageName());
				result.ButtonStyleResources = res.getIdentifier("stormfall_button_style", Styles, mCurrentActivity.getPackageName());
				result.ButtonBackgroundResources = res.getIdentifier("stormfall_button_background_style", Drawable, mCurrentActivity.getPackageName());
				
				break;
			}
		}
		
		return result;
	}
		
	/**
	 * Posted to the UI thread. Removing the view only happens while a layout exists, so repeated
	 * calls are harmless.
	 */
	private void CloseWindow()
	{
		mCurrentActivity.runOnUiThread(new Runnable() 
		{			
			@Override
			public void run()
			{
				if (mWindowLayout != null)
				{	
					// Focus is dropped before the keyboard is hidden, using the field's window
					// token while the view is still attached.
					mTextInput.setFocusable(false);
					mTextInput.setFocusableInTouchMode(false);
					
					InputMethodManager imm = (InputMethodManager)mCurrentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mTextInput.getWindowToken(), 0);				
				
					mWindowManager.removeView(mWindowLayout);
					mWindowLayout = null;
				}
				
				// After mUpdateUIDelay milliseconds on the shared worker, the activity refreshes
				// its system UI only if no new window has been opened in the meantime.
				worker.schedule(new Runnable()
				{
					public void run()
					{
						if (mWindowLayout == null)
						{
							mCurrentActivity.runOnUiThread(new Runnable() 
							{									
								@Override
								public void run() 
								{
									mCurrentActivity.updateSystemUI();
								}
							});
							
							return;
						}
					}				
				}, mUpdateUIDelay, TimeUnit.MILLISECONDS);
				
				// Set even when no window was open, so a later Open is always allowed.
				mCanShowKeyboard = true;
			}
		});
	}
			
	private final static String Drawable = "drawable";	
	private final static String Styles = "style";
	
	private final static int StyleStormfall = 1;
				
	private final static int OkButton = 1;
	private final static int CancelButton = 2;
	private final static int CopyButton = 4;
	
	private final static String DefaultButtonName = "Button";
	
	private final static int SingleLineType = 1;
	private final static int MultiLineType = 2;
	private final static int PasswordType = 3;
	private final static int NumberType = 4;
	
	private final static String Tag = "SoftKeyboardHelper";		
		
	/**
	 * A null receiver or callback name means the matching message is not sent.
	 */
	private String mReceiver = null;
	private String mOnScreenCallback = null;
	private String mOnCloseKeyboardCallback = null;
	private String mOnSizeChangeCallback = null;
	private ArrayList<ButtonSettings> mButtonsSettings = new ArrayList<ButtonSettings>();
	private Button mLastButton;
	
	private InputStyle mStyle;
	/**
	 * Read by Open on the calling thread and written on the UI thread.
	 */
	private volatile boolean mCanShowKeyboard = true;
	
	/**
	 * Static, so all instances share one scheduling thread.
	 */
	private final static ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	
	private CustomCymezaActivity mCurrentActivity;
	
	private ViewGroup mWindowLayout;
	private WindowManager mWindowManager;
	private ExtendedEditText mTextInput;
	
	private boolean mCanGetKeyboardHeight = true;
	/**
	 * Written on the UI thread by onPostExecute. It starts at Integer.MAX_VALUE so the first
	 * report always passes.
	 */
	private volatile int oldKeyboardSize = Integer.MAX_VALUE;
	
	private int mMaxLines = 5;
	private int mMaxLength = 140;
	/**
	 * Delay in milliseconds before updateSystemUI runs after a close.
	 */
	private int mUpdateUIDelay = 1500;
	
		
}

/*
 * An EditText that reports the Back key to an optional listener, together with the current text.
 * It catches the key before the input method handles it. The event is always passed on to the
 * default pre-IME handling afterwards, so reporting it never consumes it.
 */
package com.zenvira.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class TMEditText extends EditText {

	public static final String TAG = "TMEditText";
	
	/**
	 * Receives the reporting view and a String snapshot of its text at the moment Back is
	 * released.
	 */
	public interface OnEditTextImeBackListener {
		public void onImeBack(TMEditText editText, String text);
	}
	
	/**
	 * Held per instance, so each TMEditText notifies only the listener set on it.
	 */
	private OnEditTextImeBackListener mBackListener;
	
	public TMEditText(Context context) {
	    super(context);
	}

	public TMEditText(Context context, AttributeSet attrs) {
	      super(context, attrs);
	}

	public TMEditText(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TMEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr,defStyleRes);
	}
	
	@Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key-up half of Back is reported, so one press gives one callback rather than
		// two.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) { // Capture event
			
			if ( mBackListener != null ) { // Return event
				
				mBackListener.onImeBack(this, getText().toString());
			}
		}
		
		// Returns the superclass result whether or not a listener ran, so the listener cannot
		// consume the key.
		return super.onKeyPreIme(keyCode, event);
    }
	
	/**
	 * Passing null stops further callbacks.
	 */
	public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener) {
		mBackListener = listener;
	}
}

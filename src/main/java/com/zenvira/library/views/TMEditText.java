/*
 * Extends the platform text field to report the back key while the soft keyboard is up. It passes
 * the listener this field and its current text before normal back handling runs.
 */
package com.zenvira.library.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class TMEditText extends EditText {
    public static final String TAG = "TMEditText";


    public interface OnEditTextImeBackListener {
        void onImeBack(TMEditText editText, String currentText);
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

    public TMEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public TMEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme sees the key before the input method consumes it. Checking ACTION_UP gives
        // one callback per press instead of two.
        if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ){
            if ( mBackListener != null ){
                mBackListener.onImeBack(this, getText().toString());
            }
        }

        // Deferring to super keeps the default behavior, such as closing the keyboard.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener){
        mBackListener = listener;
    }
}

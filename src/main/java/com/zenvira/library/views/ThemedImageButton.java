/*
 * Image button that multiplies its image by a tint color while pressed and clears the filter
 * otherwise, checked on each drawable state change.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class ThemedImageButton extends AppCompatImageButton {

    /**
     * With the default white, multiplying leaves the image unchanged.
     */
    private int mTintColor = Color.WHITE;

    public ThemedImageButton(Context context) {
        super(context);
    }

    public ThemedImageButton(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ThemedImageButton(Context context, AttributeSet attrs, int defstyle){
        super(context, attrs, defstyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (isPressed()){
            setColorFilter(mTintColor, PorterDuff.Mode.MULTIPLY);
        } else {
            setColorFilter(null);
        }
    }

    public void setTintColor(int tintColor){
        // Takes effect at the next state change; a button that is already pressed keeps its old
        // filter until then.
        mTintColor = tintColor;
    }
}

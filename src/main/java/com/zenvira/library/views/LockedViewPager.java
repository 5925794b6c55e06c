/*
 * ViewPager that ignores touch input while locked, so pages change only through code; it starts
 * locked.
 */
package com.zenvira.library.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockedViewPager extends ViewPager {
	public static final String TAG = "LockedViewPager";
	
    private boolean _isLocked = true;

    public LockedViewPager(Context context) {
        super(context);
    }

    public LockedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here and in onTouchEvent means swipes are neither taken from child views
        // nor consumed by the pager.
        if (_isLocked) {
        	return false;
        }
        
        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        if (_isLocked) {
        	return false;
        }
        
        return super.onTouchEvent(ev);
    }

    /**
     * Applies from the next touch event; unlocking restores normal swiping.
     */
    public void setLocked(boolean isLocked) {
        _isLocked = isLocked;
    }
}

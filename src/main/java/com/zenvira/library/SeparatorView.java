/*
 * Draws a solid bar 2 dp thick along one edge of the view: left, right, top or bottom. The bar is
 * white and on the left edge until the setters change it. Each setter stores its value and posts a
 * redraw. onDraw rebuilds the bar's rectangle from the view's current size on every pass, so the
 * bar follows any resize without extra calls.
 */
package com.zenvira.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class SeparatorView extends View {
	
	public static final String TAG = "SeparatorView";
	
	public static final int ALIGN_TOP = 0;
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_BOTTOM = 2;
	public static final int ALIGN_RIGHT = 3;
	
	/**
	 * Kept so onDraw can convert the stroke width from dp to pixels.
	 */
	private Context mContext;
	
	// Drawing stuff
	private Paint mPaint;
	/**
	 * One rectangle shared by every draw; each draw overwrites the coordinates that the chosen
	 * edge needs.
	 */
	private RectF mDrawRect;
	
	// Properties
	private int mSeparatorColor;
	/**
	 * Expected to be one of the ALIGN_ constants. Any other value matches no branch in onDraw, so
	 * the rectangle keeps its last coordinates, which start at zero size.
	 */
	private int mSeparatorAlignment;
	
	public SeparatorView(Context context) {
		super(context);
		initCommon(context);
	}

	public SeparatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCommon(context);
	}

	public SeparatorView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initCommon(context);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SeparatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initCommon(context);
	}

	private void initCommon(Context context) {
		
		mContext = context;
		
		mSeparatorColor = Color.WHITE;
		mSeparatorAlignment = ALIGN_LEFT;
		
		mPaint = new Paint();
		mDrawRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);
		
		// Recomputed on every draw, so the width follows the context's current density.
		int strokePx = Utils.getPixelsForDensity(mContext, 2.0f);
		
		if (mSeparatorAlignment ==  ALIGN_LEFT) {
			mDrawRect.top = 0.0f;
			mDrawRect.left = 0.0f;
			mDrawRect.bottom = getHeight();
			mDrawRect.right = strokePx;
		}
		else if (mSeparatorAlignment  ==  ALIGN_RIGHT) {
			mDrawRect.top = 0.0f;
			// The bar is anchored to the right edge: with a width of 100 and a stroke of 4, it
			// spans 96 to 100.
			mDrawRect.left = getWidth() - strokePx;
			mDrawRect.bottom = getHeight();
			mDrawRect.right = mDrawRect.left + strokePx;
		} 
		else if (mSeparatorAlignment  ==  ALIGN_TOP) {
			mDrawRect.top = 0.0f;
			mDrawRect.left = 0.0f;
			mDrawRect.bottom = strokePx;
			mDrawRect.right = getWidth();
		} 
		else if (mSeparatorAlignment  ==  ALIGN_BOTTOM) {
			// The bar is anchored to the bottom edge in the same way, ending exactly at
			// getHeight().
			mDrawRect.top = getHeight() - strokePx;
			mDrawRect.left = 0.0f;
			mDrawRect.bottom = mDrawRect.top + strokePx;
			mDrawRect.right = getWidth();
		}
		
		mPaint.setAntiAlias(true);
		mPaint.setColor(mSeparatorColor);
		
		canvas.drawRect(mDrawRect, mPaint);
		
	}
	
	/**
	 * postInvalidate lets this be called off the UI thread. The value is stored without any check
	 * against the ALIGN_ constants.
	 */
	public void setSeparatorAlignment(int align) {
		mSeparatorAlignment = align;
		postInvalidate();
	}
	
	public void setSeparatorColor(int color) {
		mSeparatorColor = color;
		postInvalidate();
	}
}

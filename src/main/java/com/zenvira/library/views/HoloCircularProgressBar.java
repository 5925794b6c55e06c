/*
 * Draws a circular progress ring made of a filled disc, a background arc for the remaining part
 * and a progress arc that sweeps clockwise from the top, plus an optional marker tick and an
 * optional diamond thumb. The constructor applies styled attributes through the setters and then
 * rebuilds every Paint from the current colors and stroke width. onMeasure derives the radius,
 * bounds and translation that onDraw draws with. Progress of 1 or more is wrapped into a fraction
 * with an overdraw flag that fills the whole ring. Progress, marker, colors and the two flags are
 * saved to and restored from a Bundle.
 */
package com.zenvira.library.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.zenvira.library.AppResources;

public class HoloCircularProgressBar extends View {
    private static final String INSTANCE_STATE_MARKER_PROGRESS = "marker_progress";
    private static final String INSTANCE_STATE_PROGRESS = "progress";
    private static final String INSTANCE_STATE_PROGRESS_BACKGROUND_COLOR = "progress_background_color";
    private static final String INSTANCE_STATE_PROGRESS_COLOR = "progress_color";
    private static final String INSTANCE_STATE_SAVEDSTATE = "saved_state";
    public static final String TAG = "HoloCircularProgressBar";
    private int mBackgroundFillColor;
    private Paint mBackgroundColorPaint;
    private Paint mBackgroundFillColorPaint;
    private int mCircleStrokeWidth;
    private final RectF mCircleBounds;
    private final int mGravity;
    private int mHorizontalInset;
    /**
     * True only while the constructor runs, so setProgress skips invalidate during setup.
     */
    private boolean mIsInitializing;
    private float mMarkerProgress;
    private Paint mMarkerColorPaint;
    /**
     * Fraction of a full turn; onDraw multiplies it by 360, so 0.25 becomes a 90 degree sweep.
     */
    private float mProgress;
    private int mProgressBackgroundColor;
    private int mProgressColor;
    private Paint mProgressColorPaint;
    /**
     * Set in onMeasure as half the smaller side minus mThumbRadius, which leaves room for the
     * thumb outside the stroke.
     */
    private float mRadius;
    private final RectF mSquareRect;
    /**
     * Thumb anchor before rotation, the point (mRadius, 0) at 3 o'clock in the translated canvas;
     * onDraw rotates the canvas to move it along the ring.
     */
    private float mThumbPosX;
    private float mThumbPosY;
    private Paint mThumbColorPaint;
    private int mThumbRadius;
    private float mTranslationOffsetX;
    private float mTranslationOffsetY;
    private int mVerticalInset;
    private boolean mIsMarkerEnabled;
    private boolean mIsThumbEnabled;
    /**
     * Set when progress was above 1 (exactly 1 excluded); onDraw then skips the background arc and
     * draws the progress arc as a full circle.
     */
    private boolean mOverrdraw;

    public HoloCircularProgressBar(final Context context) {
        this(context, null);
    }

    public HoloCircularProgressBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, AppResources.attr.circularProgressBarStyle);
    }

    public HoloCircularProgressBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mIsInitializing = true;
        mBackgroundColorPaint = new Paint();
        mBackgroundFillColorPaint = new Paint();
        mCircleStrokeWidth = 10;
        mThumbRadius = 20;
        mCircleBounds = new RectF();
        // Because progress starts at 0.3, a progress attribute of 0 differs from it and is not
        // dropped by setProgress's equality check.
        mProgress = 0.3f;
        mThumbColorPaint = new Paint();
        mMarkerProgress = 0.0f;
        mIsMarkerEnabled = false;
        mHorizontalInset = 0;
        mVerticalInset = 0;
        mOverrdraw = false;
        mSquareRect = new RectF();
        mIsThumbEnabled = true;
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.styleable.HoloCircularProgressBar, defStyle, 0);
        setProgressColor(typedArray.getColor(AppResources.styleable.HoloCircularProgressBar_progress_color, Color.CYAN));
        setProgressBackgroundColor(typedArray.getColor(AppResources.styleable.HoloCircularProgressBar_progress_background_color, Color.MAGENTA));
        setProgress(typedArray.getFloat(AppResources.styleable.HoloCircularProgressBar_progress, 0.0f));
        // setMarkerProgress forces the marker on; the marker_visible attribute read below
        // overrides that, so it must stay after this call.
        setMarkerProgress(typedArray.getFloat(AppResources.styleable.HoloCircularProgressBar_marker_progress, 0.0f));
        // The color setters above built paints with the default width of 10; the update calls
        // below rebuild them with this width.
        setWheelSize((int)typedArray.getDimension(AppResources.styleable.HoloCircularProgressBar_stroke_width, 10.0f));
        mIsThumbEnabled = typedArray.getBoolean(AppResources.styleable.HoloCircularProgressBar_thumb_visible, true);
        mIsMarkerEnabled = typedArray.getBoolean(AppResources.styleable.HoloCircularProgressBar_marker_visible, true);
        mGravity = typedArray.getInt(AppResources.styleable.HoloCircularProgressBar_android_gravity, 17);
        typedArray.recycle();
        // Thumb size follows the stroke width, for example 10 px gives a thumb radius of 20.
        mThumbRadius = mCircleStrokeWidth * 2;
        updateBackgroundColor();
        updateMarkerColor();
        updateProgressColor();
        setBackgroundFillColor(Color.argb(255, 109, 109, 109));
        updateBackgroundFillColor();
        mIsInitializing = false;
    }

    /**
     * Splits leftover space by the gravity resolved for the layout direction: left or top gets 0,
     * right or bottom the whole amount, anything else half, so dy = 200 with centred vertical
     * gravity gives mVerticalInset = 100.
     */
    @SuppressLint("NewApi")
    private void computeInsets(int dx, int dy) {
        final int layoutDirection = getLayoutDirection();
        final int absoluteGravity = Gravity.getAbsoluteGravity(mGravity, layoutDirection);
        switch(absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT: {
                mHorizontalInset = 0;
                break;
            }
            case Gravity.RIGHT: {
                mHorizontalInset = dx;
                break;
            }
            default: {
                mHorizontalInset = dx / 2;
                break;
            }
        }
        switch (absoluteGravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP: {
                mVerticalInset = 0;
                break;
            }
            case Gravity.BOTTOM: {
                mVerticalInset = dy;
                break;
            }
            default: {
                mVerticalInset = dy / 2;
                break;
            }
        }
    }

    private float getCurrentRotation() {
        return 360.0f * this.mProgress;
    }

    private float getMarkerRotation() {
        return 360.0f * this.mMarkerProgress;
    }

    /**
     * Only stores the width; paints pick it up when an update method rebuilds them.
     */
    private void setWheelSize(final int mCircleStrokeWidth) {
        this.mCircleStrokeWidth = mCircleStrokeWidth;
    }

    /**
     * Each update method replaces its Paint instead of mutating it, then requests a redraw.
     */
    private void updateBackgroundColor() {
        (mBackgroundColorPaint = new Paint(1)).setColor(mProgressBackgroundColor);
        mBackgroundColorPaint.setStyle(Paint.Style.STROKE);
        mBackgroundColorPaint.setStrokeWidth(mCircleStrokeWidth);
        invalidate();
    }

    private void updateBackgroundFillColor() {
        (mBackgroundFillColorPaint = new Paint(1)).setColor(mBackgroundFillColor);
        invalidate();
    }

    /**
     * The marker is drawn in the background color at half the stroke width, using integer division
     * so 11 becomes 5.
     */
    private void updateMarkerColor() {
        (mMarkerColorPaint = new Paint(1)).setColor(mProgressBackgroundColor);
        mMarkerColorPaint.setStyle(Paint.Style.STROKE);
        mMarkerColorPaint.setStrokeWidth(mCircleStrokeWidth / 2);
        invalidate();
    }

    /**
     * The thumb shares the progress color and is filled as well as stroked, so the diamond is
     * solid.
     */
    private void updateProgressColor() {
        (mProgressColorPaint = new Paint(1)).setColor(mProgressColor);
        mProgressColorPaint.setStyle(Paint.Style.STROKE);
        mProgressColorPaint.setStrokeWidth(mCircleStrokeWidth);
        (mThumbColorPaint = new Paint(1)).setColor(mProgressColor);
        mThumbColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mThumbColorPaint.setStrokeWidth(mCircleStrokeWidth);
        invalidate();
    }

    public float getMarkerProgress() {
        return this.mMarkerProgress;
    }

    public float getProgress() {
        return this.mProgress;
    }

    public int getProgressColor() {
        return this.mProgressColor;
    }

    public boolean isMarkerEnabled() {
        return this.mIsMarkerEnabled;
    }

    public boolean isThumbEnabled() {
        return this.mIsThumbEnabled;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Everything is drawn around the origin after this shift, since mCircleBounds is centred
        // on (0, 0).
        canvas.translate(this.mTranslationOffsetX, this.mTranslationOffsetY);
        canvas.drawCircle(mCircleBounds.centerX(), mCircleBounds.centerY(), this.mRadius, mBackgroundFillColorPaint);
        final float currentRotation = this.getCurrentRotation();
        if (!this.mOverrdraw) {
            // Remaining part runs from the top (270 degrees) counter-clockwise by 360 minus the
            // progress angle; at 0.25 the sweep is -270, meeting the progress arc at 90 degrees.
            canvas.drawArc(this.mCircleBounds, 270.0f, -(360.0f - currentRotation), false, mBackgroundColorPaint);
        }
        canvas.drawArc(this.mCircleBounds, 270.0f, mOverrdraw ? 360.0f : currentRotation, false, mProgressColorPaint);
        if (mIsMarkerEnabled) {
            final float markerRotation = this.getMarkerRotation();
            canvas.save();
            // Subtracting 90 moves the 3 o'clock anchor so that angle 0 lands at 12 o'clock, where
            // the arcs start.
            canvas.rotate(markerRotation - 90.0f);
            // A radial tick across the ring; mThumbRadius / 2 is integer division, so a radius of
            // 20 gives a half-length of 10 * 1.4 = 14.
            canvas.drawLine((float)(this.mThumbPosX + this.mThumbRadius / 2 * 1.4), this.mThumbPosY, (float)(this.mThumbPosX - this.mThumbRadius / 2 * 1.4), this.mThumbPosY, mMarkerColorPaint);
            canvas.restore();
        }
        if (this.isThumbEnabled()) {
            canvas.save();
            canvas.rotate(currentRotation - 90.0f);
            // An extra 45 degree turn about the anchor draws the square as a diamond.
            canvas.rotate(45.0f, this.mThumbPosX, this.mThumbPosY);
            // Half-side is mThumbRadius / 3 in integer division, so 20 gives 6 and a 12 px square.
            this.mSquareRect.left = this.mThumbPosX - this.mThumbRadius / 3;
            this.mSquareRect.right = this.mThumbPosX + this.mThumbRadius / 3;
            this.mSquareRect.top = this.mThumbPosY - this.mThumbRadius / 3;
            this.mSquareRect.bottom = this.mThumbPosY + this.mThumbRadius / 3;
            canvas.drawRect(this.mSquareRect, mThumbColorPaint);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int min = Math.min(width, height);
        // Width becomes the smaller side while the full height is kept, so any spare space is
        // vertical.
        this.setMeasuredDimension(min, height);
        // Example: a 400 x 600 spec gives min 400, and with a thumb radius of 20 the radius is 200
        // - 20 = 180.
        final float mRadius = min * 0.5f - this.mThumbRadius;
        this.mRadius = mRadius;
        this.mCircleBounds.set(-mRadius, -mRadius, mRadius, mRadius);
        this.mThumbPosX = (float)(this.mRadius * Math.cos(0.0));
        this.mThumbPosY = (float)(this.mRadius * Math.sin(0.0));
        // Horizontal slack is 0 because the width equals min; in the example the 200 px vertical
        // slack is split by gravity.
        this.computeInsets(0, height - min);
        // Centre is half the square plus the inset, for example (200, 300) with centred gravity.
        this.mTranslationOffsetX = min * 0.5f + this.mHorizontalInset;
        this.mTranslationOffsetY = min * 0.5f + this.mVerticalInset;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable savedState) {
        // Only a Bundle is unpacked; any other state goes straight to the superclass.
        if (savedState instanceof Bundle) {
            final Bundle bundle = (Bundle)savedState;
            this.setProgress(bundle.getFloat("progress"));
            // Read after setProgress, which recomputes overdraw from the already wrapped value and
            // would leave it false.
            this.mOverrdraw = bundle.getBoolean("overdraw", this.mOverrdraw);
            this.setMarkerProgress(bundle.getFloat("marker_progress"));
            // Read after setMarkerProgress, which always enables the marker, so the saved flag
            // takes effect.
            this.mIsMarkerEnabled = bundle.getBoolean("marker_enabled", this.mIsMarkerEnabled);
            final int progressColor = bundle.getInt("progress_color");
            // Paints are rebuilt only when a color differs from the current one.
            if (progressColor != this.mProgressColor) {
                this.mProgressColor = progressColor;
                this.updateProgressColor();
            }
            final int progressBackgroundColor = bundle.getInt("progress_background_color");
            if (progressBackgroundColor != this.mProgressBackgroundColor) {
                this.mProgressBackgroundColor = progressBackgroundColor;
                this.updateBackgroundColor();
            }
            super.onRestoreInstanceState(bundle.getParcelable("saved_state"));
            return;
        }
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("saved_state", super.onSaveInstanceState());
        bundle.putFloat("progress", this.mProgress);
        bundle.putFloat("marker_progress", this.mMarkerProgress);
        bundle.putBoolean("overdraw", this.mOverrdraw);
        bundle.putBoolean("marker_enabled", this.mIsMarkerEnabled);
        bundle.putInt("progress_color", this.mProgressColor);
        bundle.putInt("progress_background_color", this.mProgressBackgroundColor);
        return bundle;
    }

    public void setBackgroundFillColor(final int mBackgroundFillColor) {
        this.mBackgroundFillColor = mBackgroundFillColor;
        this.updateBackgroundFillColor();
    }

    public void setMarkerEnabled(final boolean mIsMarkerEnabled) {
        this.mIsMarkerEnabled = mIsMarkerEnabled;
    }

    /**
     * Also switches the marker on, and does not invalidate, so the new position shows on the next
     * draw.
     */
    public void setMarkerProgress(final float mMarkerProgress) {
        this.mIsMarkerEnabled = true;
        this.mMarkerProgress = mMarkerProgress;
    }

    /**
     * Equal values return early. Exactly 1 draws a full arc without overdraw; other values keep
     * only the fraction, so 1.25 gives 0.25 with overdraw and 2.0 gives 0 with overdraw.
     */
    public void setProgress(final float n) {
        if (n == this.mProgress) {
            return;
        }
        if (n == 1.0f) {
            mOverrdraw = false;
            mProgress = 1.0f;
        }
        else {
            mOverrdraw = (n >= 1.0f);
            mProgress = n % 1.0f;
        }
        if (!mIsInitializing) {
            invalidate();
        }
    }

    /**
     * Marker and background arc share this color, so both paints are rebuilt.
     */
    public void setProgressBackgroundColor(final int mProgressBackgroundColor) {
        this.mProgressBackgroundColor = mProgressBackgroundColor;
        this.updateMarkerColor();
        this.updateBackgroundColor();
    }

    public void setProgressColor(final int mProgressColor) {
        this.mProgressColor = mProgressColor;
        this.updateProgressColor();
    }

    /**
     * Does not invalidate; the change appears on the next draw.
     */
    public void setThumbEnabled(final boolean enabled) {
        this.mIsThumbEnabled = enabled;
    }
}

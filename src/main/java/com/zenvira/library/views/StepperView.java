/*
 * Provides a compact picker that steps through a list of labels, each paired with a value at the
 * same index, using previous and next buttons around a text label. setLabelsAndValues fills both
 * lists and resets to the first item. Clicks move the index by one, wrapping at either end when
 * looping is on. Every move calls refreshView, which shows the current label and, when looping is
 * off, disables and dims the button at an end. The listener is then notified if one is set and the
 * list is not empty.
 */
package com.zenvira.library.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvira.library.AppResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class StepperView extends RelativeLayout implements View.OnClickListener {
    public static final String TAG = "StepperView";

    public interface OnStepperItemSelectedListener {
        /**
         * changed is true for button steps and otherwise carries the flag passed to
         * setCurrentIndex, so programmatic selections are reported with false.
         */
        void onStepperItemSelected(StepperView stepper, int position, boolean changed);
    }

    private Context mContext;
    private TextView mValueLabel;
    private ImageButton mPreviousButton;
    private ImageButton mNextButton;

    private int mCurrentIndex = 0;
    /**
     * Mirrors the size of the value list; it is set only by setLabelsAndValues and clearData.
     */
    private int mTotalItems;
    private ArrayList<String> mLabels;
    private ArrayList<Object> mValues;
    private boolean mLooping = true;

    private OnStepperItemSelectedListener mSelectionListener;

    public StepperView(Context context) {
        super(context);
        initCommon(context);
    }

    public StepperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public StepperView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCommon(context);
    }

    @TargetApi(21)
    public StepperView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCommon(context);
    }

    private void initCommon(Context context){
        mContext = context;
        mLooping = true;
        mLabels = new ArrayList<>();
        mValues = new ArrayList<>();

        LayoutInflater mInflate = LayoutInflater.from(mContext);
        // Inflates the layout into this view. The three views found below must exist there, since
        // click listeners are attached without null checks.
        mInflate.inflate(AppResources.layout.stepper_view, this);

        mValueLabel = findViewById(AppResources.id.stepperValueLabel);
        mPreviousButton = findViewById(AppResources.id.stepperPrevButton);
        mNextButton = findViewById(AppResources.id.stepperNextButton);

        mPreviousButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
    }

    private void notifyListener(int position, boolean changed){
        // Skips the call when there are no items, for example after clearData.
        if ( mSelectionListener != null && mTotalItems > 0 ){
            mSelectionListener.onStepperItemSelected(this, position, changed);
        }
    }

    private void onNextValue(){
        mCurrentIndex++;
        // Example with three items at index 2: the step gives 3, which wraps to 0 when looping or
        // stays at 2 otherwise.
        if ( mCurrentIndex >= mTotalItems ){
            if ( mLooping ) {
                mCurrentIndex = 0;
            } else {
                mCurrentIndex = mTotalItems - 1;
            }
        }

        refreshView();
        notifyListener(mCurrentIndex, true);
    }

    private void onPreviousValue(){
        mCurrentIndex--;
        // Example with three items at index 0 and looping on: the step gives -1, which wraps to 2.
        if ( mCurrentIndex < 0 ){
            if ( mLooping ) {
                if (mLooping) {
                    mCurrentIndex = mTotalItems - 1;
                } else {
                    mCurrentIndex = 0;
                }
            }
        }

        refreshView();
        notifyListener(mCurrentIndex, true);
    }

    private void refreshView(){
        if ( mValueLabel != null ){
            String label = getCurrentLabel();
            mValueLabel.setText(label);
        }

        if ( mPreviousButton != null && mNextButton != null ){
            // Update the buttons for the current state.
            if ( mCurrentIndex == 0 ){
                mPreviousButton.setEnabled(mLooping);
                mPreviousButton.setAlpha(mLooping ? 1.0f : 0.5f);
            } else {
                mPreviousButton.setEnabled(true);
                mPreviousButton.setAlpha(1.0f);
            }

            // With no items the limit is -1, so index 0 counts as the last item.
            if ( mCurrentIndex >= (mTotalItems - 1)){
                mNextButton.setEnabled(mLooping);
                mNextButton.setAlpha(mLooping ? 1.0f : 0.5f);
            } else {
                mNextButton.setEnabled(true);
                mNextButton.setAlpha(1.0f);
            }

        }

    }

    public void clearData(){
        if ( mValues != null ){
            mValues.clear();
        }

        if ( mLabels != null ){
            mLabels.clear();
        }

        mTotalItems = 0;

        if ( mValueLabel != null ){
            mValueLabel.setText("");
        }

        // With no items the clamp in setCurrentIndex lands on 0, and the listener is not called.
        setCurrentIndex(0);
    }

    public String getCurrentLabel(){
        if ( mLabels != null && !mLabels.isEmpty() ){
            // Reads the label at the current index.
            return mLabels.get(mCurrentIndex);
        }
        return null;
    }

    public Object getCurrentValue(){
        if ( mValues != null && !mValues.isEmpty() ){
            return mValues.get(mCurrentIndex);
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        if ( v == mPreviousButton ) {
            onPreviousValue();
        } else if ( v == mNextButton ) {
            onNextValue();
        }
    }

    public void setCurrentIndex(int position){
        // The listener is still called when items exist, but with changed set to false.
        setCurrentIndex(position, false);
    }

    public void setCurrentIndex(int position, boolean notifyListener){

        mCurrentIndex = position;
        // Clamps into range: with three items, position 5 becomes 2 and -4 becomes 0. With no
        // items, the upper clamp gives -1 and the lower clamp then gives 0.
        if ( position >= mTotalItems ){
            mCurrentIndex = mTotalItems - 1;
        }
        if ( mCurrentIndex < 0 ){
            mCurrentIndex = 0;
        }

        refreshView();
        notifyListener(mCurrentIndex, notifyListener);
    }

    public void setLabelsAndValues(String[] labels, Object[] values){

        // The two arrays must have equal length; for example, 3 labels with 2 values throws. Both
        // lists are then replaced and the index returns to 0.
        if ( labels.length != values.length ){
            String text = String.format(Locale.US, "The number of labels (%d) does not match the number of values (%d).", labels.length, values.length);
            throw new IllegalArgumentException(text);
        }

        mLabels.clear();
        mLabels.addAll(Arrays.asList(labels));

        mValues.clear();
        mValues.addAll(Arrays.asList(values));

        mTotalItems = mValues.size();
        setCurrentIndex(0);
    }

    public void setLooping(boolean looping){
        mLooping = looping;
        // Refreshes so the end buttons pick up the new enabled state at once.
        refreshView();
    }

    public void setNextButtonDrawable(Drawable drawable){
        // A null drawable is ignored and the current image is kept.
        if ( mNextButton != null && drawable != null ){
            mNextButton.setImageDrawable(drawable);
        }
    }

    public void setOnItemSelectedListener(OnStepperItemSelectedListener listener){
        mSelectionListener = listener;
    }

    public void setPreviousButtonDrawable(Drawable drawable){
        if ( mPreviousButton != null && drawable != null ){
            mPreviousButton.setImageDrawable(drawable);
        }
    }

    public void setTextColor(int color){
        if ( mValueLabel != null ){
            mValueLabel.setTextColor(color);
        }
    }

    public void setTextSize(float size){
        // Defaults to scaled pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextSize(int unit, float size){
        if ( mValueLabel != null ){
            mValueLabel.setTextSize(unit, size);
        }
    }

    public void setTextTypeface(Typeface typeface){
        if ( mValueLabel != null ){
            mValueLabel.setTypeface(typeface);
        }
    }
}

/*
 * A slider control for one integer setting, built from a seek bar, plus and minus buttons, a value
 * label, a caption and an optional group of color labels. Every value change goes through
 * setValue, whether it comes from a drag, a button tap, a value typed in the input dialog or
 * setCurrentValue. setValue clamps the value, posts a listener notification to mainHandler and
 * calls updateViews, which redraws each child from the fields. Seek bar positions are linear steps
 * over rangeMin..rangeMax, and they can be mapped onto an exponential curve. Edit start, value
 * change and edit end are all posted to the same handler, so the listener receives them in the
 * order they were posted.
 */
package com.zenvira.whitenoise.generator;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.InputDialog;
import com.zenvira.whitenoise.library.ResourceIds;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GeneratorControlView extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private int minValue = 0; // Lower limit applied when clamping the value
    private int maxValue = 100; // Upper limit applied when clamping the value
    private int rangeMin = 20; // Min that the value controlled can go to (for seek bar)
    private int rangeMax = 22050; // Max that the value controlled can go to (for seek bar)
    /**
     * Starts at 100 and is not clamped until the first setValue. With the defaults the reachable
     * values are 20 through 100, because clampValue also applies minValue and maxValue.
     */
    private int currentValue = 100;
    /**
     * Both the button increment and the seek bar spacing. Both the seek bar maximum and the
     * progress are divided by it, so it must not be zero.
     */
    private int stepInterval = 1;
    private String labelText = "Label";
    private String valueText = "";
    private String valueTextFormat = "%d Hz";
    private boolean useExponentialScale = false;
    /**
     * Steepness k of the exponential mapping. Larger values give more of the bar to the low end.
     * It is also a divisor in exponentialToLinear.
     */
    private float exponentialCurve = 5.9f;
    private boolean enabled = true;
    /**
     * Null means no tint is applied.
     */
    private ColorFilter seekBarColorFilter = null;
    private boolean showIncrementButtons = true;
    private boolean showColorLabels = false;
    /**
     * When true, the value label shows valueTextFormat as written instead of formatting the value
     * into it.
     */
    private boolean useStaticValueLabel = false;

    private SeekBar seekBar;
    private TextView valueLabel;
    private TextView labelView;
    private ImageButton plusButton;
    private ImageButton minusButton;
    private ViewGroup colorLabelGroup;

    /**
     * True from the first plus or minus tap of a burst until the scheduled end runs, so a burst of
     * taps sends a single onEditStarted.
     */
    private boolean isAdjusting;

    /**
     * Holds at most one pending edit-end countdown, and is replaced on each tap.
     */
    private Timer timer;

    /**
     * Mutable copies installed on the seek bar by applySeekBarColorFilter and cached there, so the
     * copies are made only once.
     */
    private Drawable thumbDrawable;
    private Drawable progressDrawable;
    private ValueChangeListener valueChangeListener;

    /**
     * Non-null while the input dialog is open. The dismiss callback clears it.
     */
    private Dialog inputDialog = null;

    /**
     * Calls arrive through mainHandler. isFinal is true for drags, taps and typed values, and
     * false for setCurrentValue and for listener registration.
     */
    public interface ValueChangeListener {
        void onValueChanged(GeneratorControlView view, int newValue, boolean isFinal);

        void onEditStarted(GeneratorControlView view);

        void onEditEnded(GeneratorControlView view);
    }

    public GeneratorControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * The range limits are applied first and the value limits last, so the value limits win when
     * the two disagree. Example with the defaults: 500 stays 500 against 20..22050, then becomes
     * 100 against maxValue.
     */
    private int clampValue(int value) {
        if (value > rangeMax) value = rangeMax;
        if (value < rangeMin) value = rangeMin;
        if (value > maxValue) value = maxValue;
        if (value < minValue) value = minValue;
        return value;
    }

    /**
     * Maps a linear seek bar value x onto the curve. With t = (x - rangeMin) / span, the result is
     * rangeMin + (e^(k t) - 1) / (e^k - 1) * span, so both ends stay fixed. Example with 20..22050
     * and k = 5.9: the midpoint 11035 gives t = 0.5 and about 1116.
     */
    private int linearToExponential(float linearValue) {
        double exponentialValue =
                (Math.exp(
                        (double) exponentialCurve
                                * ((linearValue - rangeMin) / (rangeMax - rangeMin)))
                        - 1)
                        / (Math.exp(exponentialCurve) - 1);

        exponentialValue = rangeMin + (exponentialValue * (rangeMax - rangeMin));
        return (int) Math.round(exponentialValue);
    }

    /**
     * Inverse of linearToExponential: t = ln(((v - rangeMin) / span) * (e^k - 1) + 1) / k, then
     * rangeMin + t * span, rounded. Feeding 1116 back in returns about the midpoint 11035.
     */
    private int exponentialToLinear(float exponentialValue) {
        double linearValue =
                Math.log(
                        ((exponentialValue - rangeMin) / (rangeMax - rangeMin))
                                * (Math.exp(exponentialCurve) - 1)
                                + 1)
                        / exponentialCurve;

        linearValue = rangeMin + (linearValue * (rangeMax - rangeMin));
        return (int) Math.round(linearValue);
    }

    /**
     * Each click restarts a 300 ms countdown, so a burst of taps ends one edit 300 ms after the
     * last tap. The task posts its check to mainHandler, so isAdjusting is only used on that thread.
     */
    private void scheduleEditEnd() {
        // Cancelling first keeps one pending timer, so an earlier countdown can never end the edit
        // early.
        cancelScheduledEdit();
        timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        mainHandler.post(() -> {
                            if(isAdjusting) {
                                endEdit();
                                isAdjusting = false;
                            }
                        });
                    }
                },
                300);
    }

    /**
     * The field is nulled because a cancelled Timer cannot schedule again. The next
     * scheduleEditEnd creates a new Timer.
     */
    private void cancelScheduledEdit() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void initViews(Context context) {
        // The Handler binds to the looper of the constructing thread. It must exist before any
        // method posts to it, which is why the constructor runs this first.
        mainHandler = new Handler();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Each findViewById below returns null if the layout lacks that id, so most later uses
        // check for null.
        inflater.inflate(ResourceIds.layout.generator_control_view, this, true);

        seekBar = findViewById(ResourceIds.id.seekBar);
        if (seekBar != null) {
            seekBar.setMax((rangeMax - rangeMin) / stepInterval);
            seekBar.setOnSeekBarChangeListener(this);
        }

        plusButton = findViewById(ResourceIds.id.plusButton);
        if (plusButton != null) {
            plusButton.setOnClickListener(this);
        }
        minusButton = findViewById(ResourceIds.id.minusButton);
        if (minusButton != null) {
            minusButton.setOnClickListener(this);
        }
        valueLabel = findViewById(ResourceIds.id.valueLabel);
        labelView = findViewById(ResourceIds.id.label);
        colorLabelGroup = findViewById(ResourceIds.id.colorLabelGroup);

        // Apply settings
        updateViews();
    }

    private void updateViews() {
        int normalizedValue = getCurrentValue();
        if (seekBar != null) {
            // Recomputed on every refresh because setRange and setStepInterval change it. Example:
            // 20..22050 with step 1 gives 22030 positions, and step 10 gives 2203.
            seekBar.setMax((rangeMax - rangeMin) / stepInterval);
            // Progress is the linear position, so on an exponential scale the value is mapped back
            // first. Example: linear scale, value 100, rangeMin 20 and step 1 give progress 80.
            int progress =
                    (((this.useExponentialScale) ? exponentialToLinear(this.currentValue) : this
                            .currentValue) - rangeMin)
                            / stepInterval;
            // A setProgress call from code reaches onProgressChanged with fromUser false, which
            // that method ignores, so this does not feed back into setValue.
            if (progress != seekBar.getProgress()) {
                seekBar.setProgress(progress);
            }

            applySeekBarColorFilter(seekBar, seekBarColorFilter);
            seekBar.setEnabled(enabled);
        }
        if (valueLabel != null) {
            // Locale.US keeps the digits ASCII. The format gets an int, so it needs an integer
            // conversion such as %d. An empty or null format shows valueText instead. A static
            // value label shows the format text as it is.
            if (valueTextFormat != null && valueTextFormat.length() > 0) {
                valueLabel.setText(useStaticValueLabel ? valueTextFormat : String.format(Locale.US, valueTextFormat, normalizedValue));
            } else {
                valueLabel.setText(valueText);
            }
        }
        if (labelView != null) {
            labelView.setText(labelText);
        }

        if (colorLabelGroup != null) {
            colorLabelGroup.setVisibility(showColorLabels ? VISIBLE : GONE);
        }

        // Plus is enabled only while the value is below both upper bounds, and minus only while it
        // is above both lower bounds. Disabled buttons are drawn at half alpha.
        setButtonEnabled(plusButton, enabled && (normalizedValue < rangeMax && normalizedValue < maxValue));
        setButtonEnabled(minusButton, enabled && (normalizedValue > rangeMin && normalizedValue > minValue));
    }

    /**
     * Reads currentValue when the message runs, not when it was posted, so several queued
     * notifications all report the latest value.
     */
    private void notifyValueChanged(boolean isFinal) {
        if (valueChangeListener != null) {
            valueChangeListener.onValueChanged(this, currentValue, isFinal);
        }
    }


    /**
     * beginEdit and endEdit both run whether or not parsing succeeds, so the listener always sees
     * a matched pair. Text that Integer.parseInt rejects, such as an empty string, leaves the
     * value unchanged. Accepted values are clamped by setValue.
     */
    private void applyTypedValue(String value) {
        beginEdit();
        try {
            int typedValue = Integer.parseInt(value);
            setValue(typedValue, true);

        } catch (Exception ex) {
            // Invalid input error
        }
        endEdit();
    }

    private void onInputDialogDismissed(DialogInterface dialogInterface) {
        inputDialog = null;
    }


    /**
     * The message is formatted with rangeMin and rangeMax, not with the value limits. Input is
     * numeric and at most 5 characters long, and a typed value outside the limits is clamped when
     * it is applied.
     */
    private void showInputDialog(View v) {
        if (inputDialog != null) {
            return; // Dialog is shown already
        }

        // Show dialog to set value
        Context context = getContext();
        String message = String.format(
                context.getString(ResourceIds.string.set_frequency_desc),
                rangeMin,
                rangeMax);
        CharSequence currentText = String.valueOf(getCurrentValue());

        InputDialog.Builder dialogBuilder = new InputDialog.Builder(context);
        dialogBuilder
                .setTitle(ResourceIds.string.set_frequency)
                .setMessage(message)
                .setOkButton(ResourceIds.string.set)
                .setNumeric(true)
                .setMaxLength(5)
                .setDefaultText((String) currentText)
                .setInputCallback(
                        text -> applyTypedValue(text))
                .setDismissCallback(
                        dialog -> onInputDialogDismissed(dialog));

        inputDialog = dialogBuilder.create();
        inputDialog.show();
    }

    private Handler mainHandler;

    /**
     * Posting instead of calling directly puts edit start, value change and edit end in one
     * first-in, first-out queue, so the listener sees them in the order the code issued them.
     */
    private void beginEdit() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (valueChangeListener != null) {
                    valueChangeListener.onEditStarted(GeneratorControlView.this);
                }
            }
        });
    }

    /**
     * Also cancels any pending tap countdown, so a drag or a typed value stops that timer from
     * firing later.
     */
    private void endEdit() {
        cancelScheduledEdit();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (valueChangeListener != null) {
                    valueChangeListener.onEditEnded(GeneratorControlView.this);
                }
            }
        });
    }

    private void postValueChanged(boolean isFinal) {
        mainHandler.post(() -> notifyValueChanged(isFinal));
    }

    private void setButtonEnabled(ImageButton button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }

    /**
     * The listener is notified even when the clamped value equals the old one.
     */
    private void setValue(int value, boolean isFinal) {
        int normalizedValue = clampValue(value);
        currentValue = normalizedValue;
        postValueChanged(isFinal);
        updateViews();
    }

    /**
     * Does nothing when the bar or the filter is null, so setting the filter to null leaves the
     * last tint in place. The drawables are copied once through Utils.mutableCopy, installed on
     * the bar and cached, and later calls only re-apply the filter. If the bar lacks a thumb or a
     * progress drawable, nothing is copied and no filter is applied.
     */
    private void applySeekBarColorFilter(SeekBar bar, ColorFilter colorFilter) {
        if (bar != null && colorFilter != null) {
            if (thumbDrawable == null || progressDrawable == null) {
                Drawable thumb = bar.getThumb();
                Drawable progress = bar.getProgressDrawable();

                if (thumb != null && progress != null) {
                    thumbDrawable = Utils.mutableCopy(thumb);
                    progressDrawable = Utils.mutableCopy(progress);

                    bar.setThumb(thumbDrawable);
                    bar.setProgressDrawable(progressDrawable);
                }
            }

            if (thumbDrawable != null && progressDrawable != null) {
                thumbDrawable.setColorFilter(colorFilter);
                progressDrawable.setColorFilter(colorFilter);
            }
        }
    }

    public int getCurrentValue() {
        return currentValue;
    }

    // On an exponential scale this returns the value mapped back to the linear scale.
    public int getNormalizedValue() {
        // Example with 20..22050 and k = 5.9: a current value of 1116 returns about 11035.
        return useExponentialScale ? exponentialToLinear(currentValue) : currentValue;
    }

    public void addColorLabel(TextView label, ViewGroup.LayoutParams params) {
        if (colorLabelGroup != null && label != null) {
            colorLabelGroup.addView(label, params);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the first tap of a burst begins an edit. scheduleEditEnd ends it 300 ms after the
        // last tap.
        if (!isAdjusting) {
            beginEdit();
            isAdjusting = true;
        }
        int id = v.getId();
        if (id == ResourceIds.id.plusButton) {
            // Capped at rangeMax here and at maxValue inside setValue. Example: step 1, value 100
            // and maxValue 100 give 101, which is clamped back to 100.
            int newValue = Math.min(currentValue + stepInterval, rangeMax);
            setValue(newValue, true);
        } else if (id == ResourceIds.id.minusButton) {
            int newValue = Math.max(currentValue - stepInterval, rangeMin);
            setValue(newValue, true);
        }
        scheduleEditEnd();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Converts progress to a linear value, optionally maps it onto the curve, then
            // truncates it down to a multiple of stepInterval. Example: step 10 and a curve result
            // of 1116 give 1110.
            int newValue = rangeMin + progress * stepInterval;
            if (useExponentialScale) {
                newValue = linearToExponential(newValue);
            }
            int nextValue = newValue / stepInterval;
            newValue = nextValue * stepInterval;
            setValue(newValue, true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Drag start and drag stop bracket the onProgressChanged updates as one edit.
        beginEdit();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        endEdit();
    }

    /**
     * valueLabel is used without a null check, so the layout must contain it. When input is
     * accepted, the label turns light blue and tapping it opens the input dialog.
     */
    public void setAcceptsKeyboardInput(boolean accpetsInput) {
        if (accpetsInput) {
            valueLabel.setTextColor(ColorUtils.LIGHT_BLUE);
            valueLabel.setOnClickListener(v -> showInputDialog(v));
        } else {
            valueLabel.setTextColor(Color.WHITE);
            valueLabel.setOnClickListener(null);
        }
    }

    /**
     * Sets the value from code: it is clamped, and the listener is notified with isFinal false.
     */
    public void setCurrentValue(int value) {
        setValue(value, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Kept in a field because updateViews reads it for the seek bar and the buttons.
        this.enabled = enabled;
        updateViews();
    }

    public void setExponentialCurve(float value) {
        exponentialCurve = value;
        updateViews();
    }

    public void setLabelText(String value) {
        this.labelText = value;
        updateViews();
    }

    public void setOnValueChangeListener(ValueChangeListener listener) {
        valueChangeListener = listener;
        // Posts the current value with isFinal false, so the new listener starts in sync.
        postValueChanged(false);
    }

    public void setSeekBarColorFilter(ColorFilter colorFilter) {
        this.seekBarColorFilter = colorFilter;
        updateViews();
    }

    public void setShowColorLabels(boolean visible) {
        this.showColorLabels = visible;
        updateViews();
    }

    public void setShowIncrementButtons(boolean shouldShow) {
        showIncrementButtons = shouldShow;
        // Applied only when both buttons exist. INVISIBLE keeps their layout space. updateViews
        // does not touch their visibility.
        if (plusButton != null && minusButton != null) {
            int visibility = shouldShow ? VISIBLE : INVISIBLE;
            plusButton.setVisibility(visibility);
            minusButton.setVisibility(visibility);
        }
    }

    public void setStepInterval(int value) {
        // The seek bar maximum and the progress mapping follow on the next updateViews.
        stepInterval = value;
        updateViews();
    }

    public void setUseExponentialScale(boolean value) {
        useExponentialScale = value;
        updateViews();
    }

    public void setValueText(String value) {
        this.valueText = value;
        updateViews();
    }

    public void setUseStaticValueLabel(boolean value) {
        this.useStaticValueLabel = value;
        updateViews();
    }

    public void setValueTextFormat(String format) {
        this.valueTextFormat = format;
        updateViews();
    }

    public void clearColorLabels() {
        if (colorLabelGroup != null) {
            colorLabelGroup.removeAllViews();
        }
    }

    /**
     * Rejects min > max. currentValue is not re-clamped here, so the new limits apply from the
     * next setValue, although the buttons update at once.
     */
    public void setValueLimits(int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException(
                    String.format(
                            Locale.US,
                            "Min value of %d must not be greater than max value of %d",
                            min,
                            max));
        }

        minValue = min;
        maxValue = max;

        updateViews();
    }

    /**
     * Same check as setValueLimits. The seek bar maximum and the dialog message follow the new
     * range.
     */
    public void setRange(int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException(
                    String.format(
                            Locale.US,
                            "Min value of %d must not be greater than max value of %d",
                            min,
                            max));
        }

        rangeMin = min;
        rangeMax = max;

        updateViews();
    }
}

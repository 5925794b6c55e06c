/*
 * Shows the noise generator screen with a color slider and low-cut and high-cut sliders, which
 * start from and are saved to genNoiseColor, genLowCut and genHighCut. The color value of 0 to 100
 * becomes a color slope from -6 to 6, which names the noise color and tints the slider. The range
 * of each cut slider is bounded by the other slider's value. createGenerator packs the values, or
 * the stored ones when a slider is missing, into a mode 0 config, and prepareSession sends that
 * config to WhiteNoiseGenerator; the base class calls prepareSession when a drag ends.
 */
package com.zenvira.whitenoise.generator;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.pro.R;

import app.generator.GeneratorState;
import app.generator.SharedAppSettings;

public class NoiseFragment extends GeneratorCoreFragment
{
    /**
     * Low cut, 20 to 22000 in steps of 10; its upper range bound follows highCutWidget.
     */
    private GeneratorControlView lowCutWidget;
    /**
     * High cut; its lower range bound follows lowCutWidget.
     */
    private GeneratorControlView highCutWidget;
    /**
     * Color value from 0 to 100, with 50 as the default; toColorSlope maps it to a slope.
     */
    private GeneratorControlView colorWidget;

    public static NoiseFragment newInstance(boolean showAudioView, boolean showTipsView)
    {
        Bundle args = new Bundle();
        args.putBoolean("show_audio_view", showAudioView);
        args.putBoolean("show_tips_view", showTipsView);

        NoiseFragment fragment = new NoiseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Maps the 0..100 slider value to a color slope clamped to -6..6
    private float toColorSlope(int value)
    {
        // Worked values: 0 gives (-50/100)*12 = -6, 50 gives 0, 75 gives 0.25*12 = 3 and 100 gives
        // 6. The clamp acts only on values outside 0..100.
        float result = ((float) (value - 50) / 100) * 2.0f * 6.0f;
        if (result > 6.0f)
            result = 6.0f;
        else if (result < -6.0f)
            result = -6.0f;
        return result;
    }

    /**
     * The slope is cut toward zero to one decimal before the color lookup: 53 gives 0.36, then
     * 3.6, 3 and 0.3, while 47 gives -0.3. Returns 0 when there is no color slider.
     */
    private int getNoiseColor()
    {
        if(colorWidget != null)
        {
            float colorVal = toColorSlope(colorWidget.getCurrentValue());
            colorVal = ((float)((int)(colorVal * 10)) / 10);

            return WhiteNoiseGenerator.getInstance(getActivity()).getSoundColor(0, colorVal);
        }

        return 0;
    }

    /**
     * Colors the fixed labels under the color slider. A label missing from the layout is skipped,
     * and nothing happens before the view exists.
     */
    private void applyLabelColors()
    {
        View parent = getView();
        if(parent == null)
            return;

        TextView textView = parent.findViewById(R.id.brownLabel);
        if(textView != null)
            textView.setTextColor(ColorUtils.getBrownSoundColor());

        textView = parent.findViewById(R.id.pinkLabel);
        if(textView != null)
            textView.setTextColor(ColorUtils.getPinkSoundColor());

        textView = parent.findViewById(R.id.whiteLabel);
        if(textView != null)
            textView.setTextColor(ColorUtils.getWhiteSoundColor());

        textView = parent.findViewById(R.id.blueLabel);
        if(textView != null)
            textView.setTextColor(ColorUtils.getBlueSoundColor());

        textView = parent.findViewById(R.id.violetLabel);
        if(textView != null)
            textView.setTextColor(ColorUtils.getVioletSoundColor());
    }

    /**
     * Sets the color slider's text to the name of the current slope's color and tints the slider
     * with SRC_IN.
     */
    private void refreshView()
    {
        if(colorWidget != null)
        {
            float colorVal = toColorSlope(colorWidget.getCurrentValue());

            String colorName = ColorUtils.getNoiseColorString(getResources(), colorVal);
            colorWidget.setValueTextFormat(colorName);

            int noiseColor = getNoiseColor();
            PorterDuffColorFilter filter = new PorterDuffColorFilter(noiseColor, PorterDuff.Mode.SRC_IN);
            colorWidget.setSeekBarColorFilter(filter);
        }

        // Each cut slider's range is set to end at the other's value. With low at 200 and high at
        // 8000, low gets 20..8000 and high gets 200..22000. Both sliders must exist.
        if(lowCutWidget != null && highCutWidget != null)
        {
            lowCutWidget.setRange(20, highCutWidget.getCurrentValue());
            highCutWidget.setRange(lowCutWidget.getCurrentValue(), 22000);
        }
    }

    @Override
    public void onEditStarted(GeneratorControlView widget)
    {
        super.onEditStarted(widget);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.generator_noise, container, false);

        // Settings come from SharedAppSettings here; the keys match createGenerator and
        // resetDefaults.
        AppSettings settings = SharedAppSettings.getInstance(getActivity());

        colorWidget = root.findViewById(R.id.colorWidget);
        if(colorWidget != null)
        {
            colorWidget.setOnValueChangeListener(this);
            colorWidget.setValueLimits(0, 100);
            colorWidget.setRange(0, 100);
            colorWidget.setStepInterval(1);
            colorWidget.setLabelText(getString(R.string.generator_sound_color));
            colorWidget.setUseStaticValueLabel(true);
            // The color name labels show only when Utils.isScreenWidthAtLeast reports a width of
            // at least 320.
            boolean allowLabels = Utils.isScreenWidthAtLeast(getActivity(), 320);
            colorWidget.setShowColorLabels(allowLabels);

            int currentVal = settings.getIntForKey("genNoiseColor", 50);
            colorWidget.setCurrentValue(currentVal);
        }

        lowCutWidget = root.findViewById(R.id.lowCutWidget);
        if(lowCutWidget != null)
        {
            lowCutWidget.setOnValueChangeListener(this);
            // Limits and range both start at the full span; refreshView narrows the range later.
            lowCutWidget.setValueLimits(20, 22000);
            lowCutWidget.setRange(20, 22000);
            lowCutWidget.setStepInterval(10);
            lowCutWidget.setLabelText(getString(R.string.generator_low_cut));
            lowCutWidget.setValueTextFormat(getString(R.string.generator_frequency_value_format));
            lowCutWidget.setUseExponentialScale(true);
            lowCutWidget.setExponentialCurve(5.9f);
            lowCutWidget.setShowColorLabels(false);

            int lowCut = settings.getIntForKey("genLowCut", 20);
            lowCutWidget.setCurrentValue(lowCut);
        }

        highCutWidget = root.findViewById(R.id.highCutWidget);
        if(highCutWidget != null)
        {
            highCutWidget.setOnValueChangeListener(this);
            highCutWidget.setValueLimits(20, 22000);
            highCutWidget.setRange(20, 22000);
            highCutWidget.setCurrentValue(22000);
            highCutWidget.setStepInterval(10);
            highCutWidget.setUseExponentialScale(true);
            highCutWidget.setExponentialCurve(5.9f);
            highCutWidget.setLabelText(getString(R.string.generator_high_cut));
            highCutWidget.setValueTextFormat(getString(R.string.generator_frequency_value_format));
            highCutWidget.setShowColorLabels(false);

            int highCut = settings.getIntForKey("genHighCut", 22000);
            highCutWidget.setCurrentValue(highCut);
        }

        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        TMAnalytics.setCurrentScreen("Generator: Noise");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Labels and ranges need getView(), which returns the view only after onCreateView has
        // returned.
        applyLabelColors();
        refreshView();
    }

    @Override
    protected void setControlsEnabled(boolean enabled)
    {
        // Returns early with no sliders changed until the view exists.
        View parent = getView();
        if(parent == null)
            return;

        if(colorWidget != null)
            colorWidget.setEnabled(enabled);

        if(lowCutWidget != null)
            lowCutWidget.setEnabled(enabled);

        if(highCutWidget != null)
            highCutWidget.setEnabled(enabled);

    }

    /**
     * When restoring, the config gets no preview label or filter, and tinted becomes autoPlay
     * before the provider generates it.
     */
    @Override
    public void prepareSession(WhiteNoiseGenerator provider, boolean restoring, boolean tinted)
    {
        super.prepareSession(provider, restoring, tinted);
        GeneratorState config = createGenerator(restoring, !restoring, tinted);
        provider.generate(config);
    }

    /**
     * Restores 50, 20 and 22000, writes them to settings as well, and re-enables the controls.
     */
    @Override
    public void resetDefaults(WhiteNoiseGenerator provider)
    {
        super.resetDefaults(provider);
        setControlsEnabled(true);

        AppSettings settings = SharedAppSettings.getInstance(getActivity());

        if(colorWidget != null)
        {
            colorWidget.setCurrentValue(50);
            settings.setIntForKey("genNoiseColor", 50);
        }

        if(lowCutWidget != null)
        {
            // The range is widened before the value is set, because refreshView had bounded it by
            // the other slider. The final refreshView then leaves both sliders at 20..22000.
            lowCutWidget.setRange(20, 22000);
            lowCutWidget.setCurrentValue(20);
            settings.setIntForKey("genLowCut", 20);
        }

        if(highCutWidget != null)
        {
            highCutWidget.setRange(20, 22000);
            highCutWidget.setCurrentValue(22000);
            settings.setIntForKey("genHighCut", 22000);
        }

        refreshView();
    }

    /**
     * Packs the color slope as alpha, the cut values and autoStart into a mode 0 config. The tint
     * comes from getNoiseColor, so when the color slider is absent the slope still comes from
     * settings but the tint is 0. With usePreview the config also gets the noise_white label and a
     * MULTIPLY filter in that tint.
     */
    @Override
    public GeneratorState createGenerator(boolean restoring, boolean usePreview, boolean autoStart)
    {
        AppSettings settings = SharedAppSettings.getInstance(getContext());

        int colorVal;
        if(colorWidget != null)
        {
            colorVal = colorWidget.getCurrentValue();
        }
        else
        {
            colorVal = settings.getIntForKey("genNoiseColor", 50);
        }

        float colorSlope = toColorSlope(colorVal);

        int lowCutVal;
        if(lowCutWidget != null)
        {
            lowCutVal = lowCutWidget.getCurrentValue();
        }
        else
        {
            lowCutVal = settings.getIntForKey("genLowCut", 20);
        }

        int highCutVal;
        if(highCutWidget != null)
        {
            highCutVal = highCutWidget.getCurrentValue();
        }
        else
        {
            highCutVal = settings.getIntForKey("genHighCut", 22000);
        }

        // Mode 0 is the noise mode, and the same value is passed to WhiteNoiseGenerator for colors.
        GeneratorState config = createGeneratorState(0, restoring);
        // The full slope is sent, while the tint uses the one-decimal slope from getNoiseColor.
        config.setAlpha(colorSlope);
        config.setLowCut(lowCutVal);
        config.setHighCut(highCutVal);
        config.setAutoPlay(autoStart);

        int tintColor = getNoiseColor();
        config.setTintColor(tintColor);

        if(usePreview)
        {
            config.setLabel("noise_white");

            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
            config.setColorFilter(colorFilter);
        }

        return config;
    }

    /**
     * Direct changes are saved under the sender's key, and moving a cut slider updates the other
     * slider's range bound at once. Changes that are not direct are not saved.
     */
    @Override
    public void onValueChanged(GeneratorControlView widget, int value, boolean direct)
    {
        super.onValueChanged(widget, value, direct);
        if(direct)
        {
            String key = "";

            AppSettings settings = SharedAppSettings.getInstance(getActivity());
            if(widget == colorWidget)
            {
                key = "genNoiseColor";
            }
            else if(widget == lowCutWidget)
            {
                // The value is set on the slider before the high cut's lower bound moves to it;
                // with low moved to 500, high's range becomes 500..22000.
                widget.setCurrentValue(value);
                highCutWidget.setRange(value, 22000);
                key = "genLowCut";
            }
            else if(widget == highCutWidget)
            {
                widget.setCurrentValue(value);
                lowCutWidget.setRange(20, value);
                key = "genHighCut";
            }

            if(key.length() > 0)
                settings.setIntForKey(key, value);

            // Unlike BeatGeneratorFragment, only direct changes refresh the view here.
            refreshView();
        }
    }

    @Override
    public void onEditEnded(GeneratorControlView widget)
    {
        super.onEditEnded(widget);
    }
}

/*
 * Presents one frequency slider for a tone generator and turns its value into a generator
 * configuration. A value the user sets is saved under "genKeyTone". Every change also recolours
 * the slider with a tint that getToneColor looks up for generator type 2. createGenerator builds a
 * GeneratorState from the current frequency, with the saved setting as a fallback when no view
 * exists. It adds that tint and, when blending, a multiply filter. prepareSession hands this state
 * to the supplied WhiteNoiseGenerator, and resetDefaults puts the slider back to 200 Hz.
 */
package com.zenvira.whitenoise.generator;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.pro.R;

import app.generator.GeneratorState;
import app.generator.SharedAppSettings;

public class ToneFragment extends GeneratorCoreFragment {

    private GeneratorControlView frequencyControl;

    /**
     * The flags go into the arguments bundle rather than fields, so Android restores them when it
     * recreates the fragment.
     */
    public static ToneFragment newInstance(boolean showAudio, boolean showTips) {
        Bundle args = new Bundle();
        args.putBoolean("show_audio_view", showAudio);
        args.putBoolean("show_tips_view", showTips);

        ToneFragment fragment = new ToneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns 0 until the slider has been inflated. Type 2 is the same generator type that
     * createGenerator passes to createGeneratorState.
     */
    private int getToneColor() {

        if (frequencyControl != null) {

            // Divides by 22000, the upper bound passed to setValueLimits, to get a fraction for the
            // color lookup; for example, 11000 gives 0.5. Keep the two numbers in step.
            float norm = frequencyControl.getNormalizedValue() / 22000f;
            return WhiteNoiseGenerator.getInstance(getActivity()).getSoundColor(2, norm);
        }

        return 0;
    }

    /**
     * SRC_IN paints the seek bar in the tone colour while keeping its own alpha, so the slider
     * shape stays the same and only its colour follows the frequency.
     */
    private void refreshView() {
        if (frequencyControl != null) {

            //set the color based on current frequency
            int mainColor = getToneColor();

            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
                    mainColor,
                    PorterDuff.Mode.SRC_IN);

            frequencyControl.setSeekBarColorFilter(colorFilter);
        }
    }

    @Override
    public String getTipText() {

        // Stays empty when the view does not exist; otherwise the current whole-number frequency
        // is formatted into the tip string.
        String tipText = "";
        if (frequencyControl != null) {
            int value = frequencyControl.getCurrentValue();
            tipText = String.format(getString(R.string.generator_tone_tip), value);
        }

        return tipText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.generator_tone, container, false);

        AppSettings settings = SharedAppSettings.getInstance(getActivity());

        frequencyControl = view.findViewById(R.id.frequencyWidget);
        if (frequencyControl != null) {

            frequencyControl.setOnValueChangeListener(this);
            frequencyControl.setValueLimits(20, 22000);
            frequencyControl.setRange(20, 22000);
            frequencyControl.setLabelText(getString(R.string.generator_frequency));
            frequencyControl.setValueTextFormat(getString(R.string.generator_frequency_value_format));
            frequencyControl.setStepInterval(1);
            frequencyControl.setUseExponentialScale(true);
            frequencyControl.setExponentialCurve(5.9f);
            frequencyControl.setShowColorLabels(false);

            // The default of 200 also appears in resetDefaults and createGenerator; change all
            // three together.
            int defaultVal = settings.getIntForKey("genKeyTone", 200);
            frequencyControl.setCurrentValue(defaultVal);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        TMAnalytics.setCurrentScreen("Generator: Tone");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tints the slider for the value restored in onCreateView before it is first shown.
        refreshView();
    }

    @Override
    public void onEditStarted(GeneratorControlView view) {
        super.onEditStarted(view);

    }

    @Override
    public void prepareSession(WhiteNoiseGenerator color, boolean useColor, boolean updateAudio) {
        super.prepareSession(color, useColor, updateAudio);

        // Exactly one of the two flags is true: either the existing colour is reused, or a new
        // colour is blended in.
        GeneratorState generator = createGenerator(useColor, !useColor, updateAudio);
        color.generate(generator);
    }

    @Override
    public void resetDefaults(WhiteNoiseGenerator color) {
        super.resetDefaults(color);

        if(frequencyControl != null) {
            // A reset does not write 200 to settings here, because onValueChanged only saves
            // changes that come from the user.
            frequencyControl.setCurrentValue(200);
        }

        refreshView();
    }

    @Override
    public GeneratorState createGenerator(boolean useExistingColor, boolean blendColor, boolean updateAudio) {

        AppSettings settings = SharedAppSettings.getInstance(getContext());

        // Lets a generator be built before or after the view exists, by using the last saved
        // frequency.
        int freq = frequencyControl != null ? frequencyControl.getCurrentValue() : settings.getIntForKey("genKeyTone", 200);

        //create new config
        GeneratorState config = createGeneratorState(2, useExistingColor);
        config.setFrequency(freq);
        config.setAutoPlay(updateAudio);

        // Is 0 when there is no slider, so the tint then falls back to 0.
        int mainColor = getToneColor();
        config.setTintColor(mainColor);

        if(blendColor) {
            config.setLabel("tone");

            // MULTIPLY darkens the target by the tone colour, whereas the slider uses SRC_IN.
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
                    mainColor,
                    PorterDuff.Mode.MULTIPLY);

            config.setColorFilter(colorFilter);
        }

        return config;
    }

    @Override
    public void onValueChanged(GeneratorControlView view, int value, boolean fromUser) {
        super.onValueChanged(view, value, fromUser);

        // Only moves made by the user are saved; programmatic changes still refresh the tint
        // below.
        if(fromUser) {
            if (view == frequencyControl) {

                AppSettings settings = SharedAppSettings.getInstance(getActivity());
                settings.setIntForKey("genKeyTone", value);
            }
        }

        refreshView();
    }

    @Override
    public void onEditEnded(GeneratorControlView view) {
        super.onEditEnded(view);

    }

    /**
     * The frequency slider is the only control this fragment enables or disables.
     */
    @Override
    protected void setControlsEnabled(boolean enabed) {
        if(frequencyControl != null) {
            frequencyControl.setEnabled(enabed);
        }
    }
}

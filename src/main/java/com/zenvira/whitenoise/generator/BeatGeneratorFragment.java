/*
 * Shows a binaural-beat control (1 to 50) and a carrier-frequency control (20 to 1500) and turns
 * their values into a type 1 GeneratorState for WhiteNoiseGenerator. createGenerator reads the
 * live control values once the view exists, and otherwise the saved settings, so it can run before
 * onCreateView. A finished edit saves its value under "genBinauralBeat" or "genBeatFrequency";
 * every change recolours the beat slider with the generator's UI colour for the current beat.
 * After the view is created, one coloured tick label is added above the beat slider for each beat
 * band. prepareSession builds a state from these values and hands it to the generator.
 */
package com.zenvira.whitenoise.generator;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.pro.R;

import app.generator.GeneratorState;
import app.generator.SharedAppSettings;

public class BeatGeneratorFragment extends GeneratorCoreFragment
{
    /**
     * Both controls stay null until onCreateView finds them in the layout, so every method that
     * reads them checks for null first and falls back to settings, defaults or a colour of 0.
     */
    private GeneratorControlView beatControl;
    private GeneratorControlView frequencyControl;

    /**
     * Puts both display flags in the arguments bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static BeatGeneratorFragment newInstance(boolean showAudioView, boolean showTipsView)
    {
        Bundle args = new Bundle();
        args.putBoolean("show_audio_view", showAudioView);
        args.putBoolean("show_tips_view", showTipsView);

        BeatGeneratorFragment fragment = new BeatGeneratorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the live control values, or saved settings when the view is not created yet. Generator
     * type 1 takes the carrier frequency and the beat. Label and tint are added
     * only when label is true.
     */
    @Override
    public GeneratorState createGenerator(boolean preview, boolean label, boolean loop)
    {
        // The fallbacks 2 and 200 match the defaults used in onCreateView and resetDefaults, so a
        // state built before the view exists sounds like a fresh control.
        AppSettings settings = SharedAppSettings.getInstance(getContext());

        int beat = beatControl != null ? beatControl.getCurrentValue() : settings.getIntForKey("genBinauralBeat", 2);
        int frequency = frequencyControl != null ? frequencyControl.getCurrentValue() : settings.getIntForKey("genBeatFrequency", 200);

        // The preview flag goes straight to the base helper; type 1 is the code this class uses
        // wherever it asks the generator for beat colours.
        GeneratorState state = createGeneratorState(1, preview);
        state.setFrequency(frequency);
        state.setBeat(beat);
        state.setAutoPlay(loop);
        // The tintColor field carries the beat's UI color; the activity later reads it back as the
        // audio view tint.
        state.setTintColor(getBeatFilterColor());

        // Only labelled states get a name and a MULTIPLY filter in the beat's sound colour;
        // unlabelled preview states keep just the tint set above.
        if (label)
        {
            state.setLabel("binaural_beat");
            int soundColor = getBeatTintColor();
            state.setColorFilter(new PorterDuffColorFilter(soundColor, PorterDuff.Mode.MULTIPLY));
        }

        return state;
    }

    /**
     * Asks the generator for the sound colour of type 1 at the current beat. Without the control
     * it returns 0, which is Color.TRANSPARENT.
     */
    private int getBeatTintColor()
    {
        if (beatControl != null)
        {
            float index = (float)beatControl.getCurrentValue();
            final WhiteNoiseGenerator generator = WhiteNoiseGenerator.getInstance(getActivity());
            return generator.getSoundColor(1, index);
        }
        return 0;
    }
    /**
     * Same lookup as getBeatTintColor, but for the UI colour. The slider filter, the state's tint
     * and the tick labels all use it.
     */
    private int getBeatFilterColor()
    {
        if (beatControl != null)
        {
            float index = (float)beatControl.getCurrentValue();
            final WhiteNoiseGenerator generator = WhiteNoiseGenerator.getInstance(getActivity());
            return generator.getUiColor(1, index);
        }
        return 0;
    }

    /**
     * getString needs the fragment to be attached, so a detached fragment returns an empty tip.
     * After that it gives the description of the current beat, or the generic tip if the control
     * is missing.
     */
    @Override
    public String getTipText()
    {
        if (getActivity() == null)
            return "";

        final WhiteNoiseGenerator generator = WhiteNoiseGenerator.getInstance(getActivity());
        return beatControl != null ? generator.getBeatDescription(beatControl.getCurrentValue()) : getString(R.string.generator_beat_tip);
    }
    @Override
    public void prepareSession(WhiteNoiseGenerator generator, boolean compact, boolean paused)
    {
        super.prepareSession(generator, compact, paused);

        // compact acts as the preview flag and suppresses the label, so compact sessions get no
        // label or tint. paused becomes the state's autoPlay flag.
        GeneratorState state = createGenerator(compact, !compact, paused);
        generator.generate(state);
    }
    /**
     * Puts both controls back to 2 and 200. This method saves nothing itself, so the stored values
     * change only on the next finished edit.
     */
    @Override
    public void resetDefaults(WhiteNoiseGenerator generator)
    {
        super.resetDefaults(generator);

        int beat = 2;
        if (beatControl != null)
        {
            beatControl.setCurrentValue(beat);
        }

        int frequency = 200;
        if (frequencyControl != null)
        {
            frequencyControl.setCurrentValue(frequency);
        }

        // Recolours the slider so its colour matches the reset beat.
        refreshView();
    }

    @Override
    protected void setControlsEnabled(boolean enabled)
    {
        if (beatControl != null)
            beatControl.setEnabled(enabled);
        if (frequencyControl != null)
            frequencyControl.setEnabled(enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        View view = inflater.inflate(R.layout.generator_beat, container, false);
        AppSettings settings = SharedAppSettings.getInstance(getActivity());

        beatControl = view.findViewById(R.id.beatWidget);
        if (beatControl != null)
        {
            beatControl.setOnValueChangeListener(this);
            // Limits and range are both 1 to 50, so values typed on the keyboard are held to the
            // same span as the slider.
            beatControl.setValueLimits(1, 50);
            beatControl.setRange(1, 50);
            beatControl.setStepInterval(1);
            beatControl.setLabelText(getString(R.string.generator_binaural_beat));
            beatControl.setValueTextFormat(getString(R.string.generator_frequency_value_format));
            beatControl.setShowColorLabels(true);
            // Restores the last saved beat, or 2 if none was saved.
            int beatValue = settings.getIntForKey("genBinauralBeat", 2);
            beatControl.setCurrentValue(beatValue);
            beatControl.setAcceptsKeyboardInput(true);
        }

        frequencyControl = view.findViewById(R.id.frequencyWidget);
        if (frequencyControl != null)
        {
            frequencyControl.setOnValueChangeListener(this);
            // The carrier runs from 20 to 1500; the exponential scale with curve 5.9 maps slider
            // position to value non-linearly instead of evenly.
            frequencyControl.setValueLimits(20, 1500);
            frequencyControl.setRange(20, 1500);
            frequencyControl.setStepInterval(1);
            frequencyControl.setLabelText(getString(R.string.generator_base_frequency));
            frequencyControl.setValueTextFormat(getString(R.string.generator_frequency_value_format));
            frequencyControl.setUseExponentialScale(true);
            frequencyControl.setExponentialCurve(5.9f);
            // Colour labels are kept off here because band ticks are added only to the beat
            // control.
            frequencyControl.setShowColorLabels(false);
            int frequencyValue = settings.getIntForKey("genBeatFrequency", 200);
            frequencyControl.setCurrentValue(frequencyValue);
            frequencyControl.setAcceptsKeyboardInput(true);
        }

        return view;
    }
    @Override
    public void onStart()
    {
        super.onStart();

        TMAnalytics.setCurrentScreen("Generator: Beat");
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Ticks and the slider colour need beatControl, which exists only after onCreateView, so
        // they are set up here.
        super.onViewCreated(view, savedInstanceState);

        addFrequencyTicks();
        refreshView();
    }

    /**
     * Clears the old labels first so that calling it again does not add duplicate ticks. Each
     * non-null band becomes a label whose colour is the UI colour at the band's minimum frequency.
     * Its weight is the band width divided by 50. For example, a band from 8 to 13 has a diff of 5
     * and a weight of 0.1.
     */
    private void addFrequencyTicks()
    {
        if (getView() == null)
            return;

        if (beatControl == null)
            return;

        beatControl.clearColorLabels();

        final WhiteNoiseGenerator generator = WhiteNoiseGenerator.getInstance(getActivity());
        int bands = generator.getBeatBandCount();
        for (int i = 0;i < bands;i++)
        {
            BaseBundle band = generator.getBeatBand(i);
            if (band != null)
            {
                // Missing keys read as 0, so a band without bounds gets weight 0 and takes no
                // share of the width.
                int minfreq = band.getInt("minfrequency", 0);
                int maxfreq = band.getInt("maxfrequency", 0);

                int diff = (maxfreq - minfreq);

                int c = generator.getUiColor(1, minfreq);

                final String colorTick = getString(R.string.generator_color_tick);
                TextView textLabel = new TextView(getActivity());
                textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.generator_control_font_size));
                textLabel.setTextColor(c);
                textLabel.setText(colorTick);
                textLabel.setGravity(Gravity.LEFT);

                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Every label after the first gets -6 dp side margins, pulling it into its
                // neighbours so the ticks sit closer together.
                if (i > 0)
                    textParams.leftMargin = textParams.rightMargin = (int)Utils.getPixelsForDensity(getActivity(), -6);
                // each band's width is proportional to its share of the 50 Hz beat range
                textParams.weight = ((float)diff / 50.0f);

                beatControl.addColorLabel(textLabel, textParams);
            }
        }
    }

    /**
     * SRC_IN replaces the slider's own colour with the beat's UI colour; without a beat control
     * nothing changes.
     */
    private void refreshView()
    {
        if (beatControl != null)
        {
            int color = getBeatFilterColor();

            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            beatControl.setSeekBarColorFilter(colorFilter);
        }
    }

    @Override
    public void onEditStarted(GeneratorControlView source)
    {
        super.onEditStarted(source);
    }
    @Override
    public void onEditEnded(GeneratorControlView source)
    {
        super.onEditEnded(source);
    }
    /**
     * Saves only when an edit is finished, so dragging does not write a setting on every step. The
     * recolour below still runs on each step, so the slider colour follows the drag.
     */
    @Override
    public void onValueChanged(GeneratorControlView source, int value, boolean finished)
    {
        super.onValueChanged(source, value, finished);

        if (finished)
        {
            AppSettings settings = SharedAppSettings.getInstance(getActivity());
            if (source == beatControl)
            {
                // Saved under the same key that createGenerator and onCreateView read back.
                settings.setIntForKey("genBinauralBeat", value);

            }
            else if (source == frequencyControl)
            {
                settings.setIntForKey("genBeatFrequency", value);

            }
        }

        refreshView();
    }
}

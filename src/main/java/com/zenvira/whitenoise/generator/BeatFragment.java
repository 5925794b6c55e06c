/*
 * Shows the binaural beat screen with two sliders: the beat frequency from 1 to 50 and the base
 * frequency from 20 to 1500. Both start from the settings keys genBinauralBeat and
 * genBeatFrequency and are written back to them. A direct slider change is saved, and every change
 * recolors the beat slider with the end color that ColorProvider gives mode 1 at the current beat.
 * buildGenerator turns the current values, or the stored ones when a slider is missing, into a
 * mode 1 config, and applyGenerator hands that config to the provider. Once the view exists, a row
 * of labels is built under the beat slider from the frequency bands that ColorProvider lists.
 */
package com.zenvira.whitenoise.generator;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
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

public class BeatFragment extends GeneratorCoreFragment
{
    /**
     * Beat slider, 1 to 50 in steps of 1. It is null when the layout has no beatWidget, and then
     * each reader falls back to settings or to a default.
     */
    private GeneratorControlView beatWidget;
    /**
     * Base frequency slider, 20 to 1500 on an exponential scale.
     */
    private GeneratorControlView frequencyWidget;

    /**
     * The flags go into the arguments bundle, which Android keeps when it re-creates the fragment;
     * the base class reads them back in onCreate.
     */
    public static BeatFragment newInstance(boolean showAudioView, boolean showTipsView)
    {
        Bundle args = new Bundle();
        args.putBoolean("show_audio_view", showAudioView);
        args.putBoolean("show_tips_view", showTipsView);

        BeatFragment fragment = new BeatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Start color of the band that holds the current beat, looked up in ColorProvider for mode 1;
     * 0 when the slider is absent.
     */
    private int getBeatStartColor()
    {
        if (beatWidget != null)
        {
            float freq = (float) beatWidget.getCurrentValue();
            return ColorProvider.getInstance(getActivity()).getStartColor(1, freq);
        }

        return 0;
    }

    /**
     * Same lookup as getBeatStartColor but for the band's end color, which tints the slider and
     * the generated config.
     */
    private int getBeatEndColor()
    {
        if (beatWidget != null)
        {
            float freq = (float) beatWidget.getCurrentValue();
            return ColorProvider.getInstance(getActivity()).getEndColor(1, freq);
        }

        return 0;

    }

    /**
     * Adds one label per ColorProvider band under the beat slider, each with a width in proportion
     * to its span. Does nothing before the view exists or when there is no slider.
     */
    private void addFrequencyTicks()
    {
        View parent = getView();
        if(parent == null)
            return;

        if(beatWidget == null)
            return;

        // Existing ticks are removed first, so each call starts from an empty row.
        beatWidget.clearTicks();

        ColorProvider colorProvider = ColorProvider.getInstance(getActivity());
        for(int index=0;index<colorProvider.getCount();index++)
        {
            Bundle bundle = colorProvider.getBundle(index);
            // A band with no bundle is skipped and gets no tick.
            if(bundle == null)
                continue;

            int endFrequency = bundle.getInt("maxfrequency", 0);
            int startFrequency = bundle.getInt("minfrequency", 0);
            int range = endFrequency - startFrequency;

            // Each label takes the end color looked up at the band's lowest frequency, so it
            // matches the slider tint for beats in that band.
            int tintColor = colorProvider.getEndColor(1, startFrequency);

            String tickString = getString(com.zenvira.whitenoise.library.R.string.generator_color_tick);
            TextView tickView = new TextView(getActivity());
            tickView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.zenvira.whitenoise.library.R.dimen.generator_control_font_size));
            tickView.setTextColor(tintColor);
            tickView.setText(tickString);
            tickView.setGravity(Gravity.LEFT);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if(index > 0)
            {
                // Every tick after the first gets a margin of -3, converted for screen density, on
                // both sides, so neighbouring labels overlap slightly.
                params.leftMargin = params.rightMargin = (int)Utils.getPixelsForDensity(getActivity(), -3);
            }
            // Weight is the band's span over 50, the top of the beat range. A band from 8 to 13
            // gets 5 / 50 = 0.1, so the labels share the row the way the bands share the slider.
            params.weight = (float)range / 50.0f;

            beatWidget.addTickView(tickView, params);
        }
    }

    /**
     * SRC_IN paints the band's end color over the slider's drawn pixels and keeps their shape.
     */
    private void refreshView()
    {
        if(beatWidget != null)
        {
            int beatEndColor = getBeatEndColor();
            PorterDuffColorFilter filter = new PorterDuffColorFilter(beatEndColor, PorterDuff.Mode.SRC_IN);
            beatWidget.setSeekBarColorFilter(filter);
        }
    }

    /**
     * Returns an empty string when detached, ColorProvider's tip for the current beat when the
     * slider exists, and a generic beat tip otherwise.
     */
    @Override
    public String getTipText()
    {
        String result = "";

        if(getActivity() == null)
            return result;

        ColorProvider provider = ColorProvider.getInstance(getActivity());
        if(beatWidget != null)
        {
            result = provider.getFrequencyTip(beatWidget.getCurrentValue());
        }
        else
        {
            result = getString(com.zenvira.whitenoise.library.R.string.generator_beat_tip);
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(com.zenvira.whitenoise.library.R.layout.generator_beat, container, false);

        AppSettings settings = AppSettingsManager.sharedInstance(getActivity());

        beatWidget = (GeneratorControlView)root.findViewById(com.zenvira.whitenoise.library.R.id.beatWidget);
        if(beatWidget != null)
        {
            beatWidget.setOnValueChangeListener(this);
            beatWidget.setRange(1, 50);
            beatWidget.setLimits(1, 50);
            beatWidget.setStepInterval(1);
            beatWidget.setLabelText(getString(com.zenvira.whitenoise.library.R.string.generator_binaural_beat));
            beatWidget.setValueTextFormat(getString(com.zenvira.whitenoise.library.R.string.generator_frequency_value_format));
            beatWidget.setShowColorLabels(true);

            // The default of 2 for a missing setting is the same one that buildGenerator and
            // onGeneratorReset use.
            int beat = settings.getIntForKey("genBinauralBeat", 2);

            beatWidget.setCurrentValue(beat);
        }

        frequencyWidget = (GeneratorControlView)root.findViewById(com.zenvira.whitenoise.library.R.id.frequencyWidget);
        if(frequencyWidget != null)
        {
            frequencyWidget.setOnValueChangeListener(this);
            frequencyWidget.setRange(20, 1500);
            frequencyWidget.setLimits(20, 1500);
            frequencyWidget.setStepInterval(1);
            frequencyWidget.setLabelText(getString(com.zenvira.whitenoise.library.R.string.generator_base_frequency));
            frequencyWidget.setValueTextFormat(getString(com.zenvira.whitenoise.library.R.string.generator_frequency_value_format));
            // Same exponential scale and curve of 5.9 that NoiseFragment gives its cut sliders.
            frequencyWidget.setUseExponentialScale(true);
            frequencyWidget.setExponentialCurve(5.9f);
            frequencyWidget.setShowColorLabels(false);

            // The default of 200 matches buildGenerator and onGeneratorReset.
            int freq = settings.getIntForKey("genBeatFrequency", 200);
            frequencyWidget.setCurrentValue(freq);
        }

        return root;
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
        super.onViewCreated(view, savedInstanceState);

        // Ticks and tint need getView(), which returns the view only after onCreateView has
        // returned, so they are built here.
        addFrequencyTicks();
        refreshView();
    }

    @Override
    public void applyGenerator(ColorProvider provider, boolean restoring, boolean tinted)
    {
        super.applyGenerator(provider, restoring, tinted);
        // When restoring, the config gets no preview variant or filter; tinted becomes autoStart.
        GeneratorConfig generator = buildGenerator(restoring, !restoring, tinted);
        provider.apply(generator);
    }

    @Override
    public void onSliderTouched(GeneratorControlView widget)
    {
        super.onSliderTouched(widget);
    }

    /**
     * Puts both sliders back to 2 and 200 and recolors. No settings are written here, so the
     * stored values remain until the next direct change.
     */
    @Override
    public void onGeneratorReset(ColorProvider provider)
    {
        super.onGeneratorReset(provider);

        if(beatWidget != null)
        {
            beatWidget.setCurrentValue(2);
        }

        if(frequencyWidget != null)
        {
            frequencyWidget.setCurrentValue(200);
        }

        refreshView();
    }

    /**
     * Reads beat and base frequency from the sliders, or from settings when a slider is absent,
     * into a mode 1 config tinted with the end color at the current beat. With usePreview it also
     * gets the binaural_beat variant and a MULTIPLY filter in the start color.
     */
    @Override
    public GeneratorConfig buildGenerator(boolean restoring, boolean usePreview, boolean autoStart)
    {
        AppSettings settings = AppSettingsManager.sharedInstance(getContext());

        int beatWidgetVal;
        if(beatWidget != null)
        {
            beatWidgetVal = beatWidget.getCurrentValue();
        }
        else
        {
            beatWidgetVal = settings.getIntForKey("genBinauralBeat", 2);
        }

        int freqWidgetVal;
        if(frequencyWidget != null)
        {
            freqWidgetVal = frequencyWidget.getCurrentValue();
        }
        else
        {
            freqWidgetVal = settings.getIntForKey("genBeatFrequency", 200);
        }

        GeneratorConfig generator = createGenerator(1, restoring);
        generator.setBaseFrequency(freqWidgetVal);
        generator.setBeatFrequency(beatWidgetVal);
        generator.setAutoStart(autoStart);
        generator.setTintColor(ColorProvider.getInstance(getActivity()).getEndColor(1, (float) beatWidgetVal));

        if(usePreview)
        {
            generator.setVariant("binaural_beat");

            int tintColor = ColorProvider.getInstance(getActivity()).getStartColor(1, (float) beatWidgetVal);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
            generator.setColorFilter(colorFilter);
        }

        return generator;
    }

    /**
     * Locks or unlocks both sliders; a missing slider is skipped.
     */
    @Override
    protected void setControlsEnabled(boolean enabled)
    {
        if(beatWidget != null)
            beatWidget.setEnabled(enabled);

        if(frequencyWidget != null)
            frequencyWidget.setEnabled(enabled);
    }

    /**
     * Only direct changes are saved, under the key of the slider that sent them. A widget that is
     * neither slider leaves the key empty, so nothing is written.
     */
    @Override
    public void onValueChanged(GeneratorControlView widget, int value, boolean direct)
    {
        super.onValueChanged(widget, value, direct);
        if(direct)
        {
            String key = "";

            AppSettings settings = AppSettingsManager.sharedInstance(getActivity());
            if(widget == beatWidget)
            {
                key = "genBinauralBeat";
            }
            else if(widget == frequencyWidget)
            {
                key = "genBeatFrequency";
            }

            if(key.length() > 0)
                settings.setIntForKey(key, value);
        }

        refreshView();
    }

    @Override
    public void onSliderReleased(GeneratorControlView widget)
    {
        super.onSliderReleased(widget);
    }
}

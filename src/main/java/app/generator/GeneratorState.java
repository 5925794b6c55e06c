/*
 * Holds the settings of one generator as plain mutable fields: a numeric type fixed at
 * construction, file location, label, scene, colour and filter values, cut-offs, frequency, beat
 * and flags. Setters store whatever they are given without checks, so callers own any validation.
 * getTypeName is the only method that interprets a field.
 */
package app.generator;

import android.graphics.ColorFilter;

import com.zenvira.whitenoise.library.database.model.SoundScene;

/**
 * Current state of a generator
 */
public class GeneratorState {

    /**
     * Set only by the constructor; getTypeName reads 0 as noise, 1 as binaural and 2 as tone.
     */
    private int type;
    /**
     * tintColor and rawColor are not set by the constructor, so they start at 0 like any int field.
     */
    private int tintColor;
    private boolean autoPlay = false;

    private String fileName;
    private String basePath;
    private String label;
    private SoundScene scene;
    private ColorFilter colorFilter;
    private float alpha;
    private int result;

    private int highCut;
    private int lowCut;
    private int rawColor;
    private int frequency;
    private int beat;

    private boolean preview;

    /**
     * Strings start empty rather than null. scene and colorFilter stay null until set, and the
     * state starts with preview and auto-play off.
     */
    public GeneratorState(int type) {
        this.type = type;
        preview = false;
        basePath = "";
        fileName = "";
        colorFilter = null;
        alpha = 0.0f;
        lowCut = 0;
        highCut = 0;
        frequency = 0;
        beat = 0;
        label = "";
        scene = null;
        result = 0;
    }

    public void setScene(SoundScene scene) {
        this.scene = scene;
    }

    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
    }


    public int getTintColor() {
        return tintColor;
    }


    public int getType() {
        return type;
    }


    public String getTypeName() {
        // Any type other than 0, 1 or 2 matches no case and keeps "unknown"; the order of the
        // cases does not affect the result.
        String tp = "unknown";
        switch (getType()) {
            case 0: {
                tp = "noise";
                break;
            }
            case 2: {
                tp = "tone";
                break;
            }
            case 1: {
                tp = "binaural";
                break;
            }
        }
        return tp;
    }


    public boolean isAutoPlay() {
        return autoPlay;
    }


    public int getBeat() {
        return beat;
    }


    public String getFileName() {
        return fileName;
    }


    public String getBasePath() {
        return basePath;
    }


    public int getFrequency() {
        return frequency;
    }


    public ColorFilter getColorFilter() {
        return colorFilter;
    }


    public String getLabel() {
        return label;
    }


    public boolean isPreview() {
        return preview;
    }


    public float getAlpha() {
        return alpha;
    }


    public int getHighCut() {
        return highCut;
    }


    public int getLowCut() {
        return lowCut;
    }


    public int getRawColor() {
        return rawColor;
    }


    public int getResult() {
        return result;
    }


    public SoundScene getScene() {
        return scene;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }


    public void setBeat(int beat) {
        this.beat = beat;
    }


    /**
     * Accepts null, which replaces the empty-string default, so getFileName can then return null;
     * setBasePath and setLabel behave the same way.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }


    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }


    public void setHighCut(int highCut) {
        this.highCut = highCut;
    }


    /**
     * Passing null is allowed and restores the constructor's state, in which getColorFilter
     * returns null.
     */
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }


    public void setLabel(String label) {
        this.label = label;
    }


    public void setPreview(boolean preview) {
        this.preview = preview;
    }


    public void setLowCut(int lowCut) {
        this.lowCut = lowCut;
    }


    /**
     * Any float is stored as given; no clamping to a range happens here.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }


    public void setResult(int result) {
        this.result = result;
    }

}

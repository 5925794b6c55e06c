package app.generator;

import android.graphics.ColorFilter;

import com.zenvira.whitenoise.library.database.model.SoundScene;

/**
 * Current state of a generator
 */
public class GeneratorState {

    /**
     * Type code: 0 is noise, 1 is binaural, 2 is tone, any other value reports "unknown".
     */
    private int type;
    /**
     * index and loopCount are not set by the constructor, so they start at 0 like any int field.
     */
    private int index;
    private boolean playing = false;

    private String subtitle;
    private String title;
    private String label;
    private SoundScene scene;
    private ColorFilter colorFilter;
    private float alpha;
    private int duration;

    private int priority;
    private int position;
    private int loopCount;
    private int rate;
    private int delay;

    private boolean enabled;

    /**
     * Strings start empty rather than null. scene and colorFilter stay null until set, and the
     * state starts disabled and not playing.
     */
    public GeneratorState(int type) {
        this.type = type;
        enabled = false;
        title = "";
        subtitle = "";
        colorFilter = null;
        alpha = 0.0f;
        position = 0;
        priority = 0;
        rate = 0;
        delay = 0;
        label = "";
        scene = null;
        duration = 0;
    }

    public void setScene(SoundScene scene) {
        this.scene = scene;
    }

    public void setIndex(int index) {
        this.index = index;
    }


    public int getIndex() {
        return index;
    }


    public int getType() {
        return type;
    }


    /**
     * The cases are ordered 0, 2, 1, but the mapping does not depend on that order.
     */
    public String getTypeName() {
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


    public boolean isPlaying() {
        return playing;
    }


    public int getDelay() {
        return delay;
    }


    public String getSubtitle() {
        return subtitle;
    }


    public String getTitle() {
        return title;
    }


    public int getRate() {
        return rate;
    }


    public ColorFilter getColorFilter() {
        return colorFilter;
    }


    public String getLabel() {
        return label;
    }


    public boolean isEnabled() {
        return enabled;
    }


    public float getAlpha() {
        return alpha;
    }


    public int getPriority() {
        return priority;
    }


    public int getPosition() {
        return position;
    }


    public int getLoopCount() {
        return loopCount;
    }


    public int getDuration() {
        return duration;
    }


    public SoundScene getScene() {
        return scene;
    }

    /**
     * None of the setters check ranges or null, so callers own the validity of every value.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
    }


    public void setDelay(int delay) {
        this.delay = delay;
    }


    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public void setRate(int rate) {
        this.rate = rate;
    }


    public void setPriority(int priority) {
        this.priority = priority;
    }


    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }


    public void setLabel(String label) {
        this.label = label;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public void setPosition(int position) {
        this.position = position;
    }


    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }


    public void setDuration(int duration) {
        this.duration = duration;
    }

}

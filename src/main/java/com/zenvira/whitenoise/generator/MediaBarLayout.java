/*
 * Media bar with a play button, a 0 to 100 volume seek bar and a collapsible row holding a balance
 * control. Tapping the gesture catcher switches the row between 0 and 60 dp, animating the height
 * over 300 ms while the balance control fades in or out. Volume and balance changes are applied to
 * WhiteNoiseEngine at once and saved to PreferenceStore as native floats. updateFromEngine copies
 * the engine's state back into the views. Locking collapses the bar and makes later expand and
 * collapse calls do nothing.
 */
package com.zenvira.whitenoise.generator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.CommonUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public class MediaBarLayout extends RelativeLayout
{
    /**
     * While true, collapse and expand return at once; setMediaBarLocked sets it.
     */
    private boolean locked;
    /**
     * Records the last requested state; toggle uses it to choose the direction.
     */
    private boolean expanded;

    public MediaBarLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        locked = false;
        expanded = false;

        setUpViews(context);
    }

    /**
     * Animates from the row's current height down to 0 and fades the balance control out over the
     * same 300 ms.
     */
    public void collapse(boolean animated)
    {
        if (locked)
            return;

        ViewGroup collapsable = findViewById(R.id.mediaCollapsable);
        View balancer = (GeneratorControlView) collapsable.findViewById(R.id.balanceControl);
        if (animated)
        {
            View view = collapsable;
            ValueAnimator heightAnimator = ValueAnimator.ofInt(view.getHeight(), 0);
            heightAnimator.addUpdateListener(animation -> setGroupHeightFromAnimator(collapsable, animation));
            heightAnimator.setDuration(300);
            heightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            heightAnimator.start();

            balancer.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(300).alpha(0.0f).start();
        }
        else
        {
            // Without animation the height and alpha are set at once; setUpViews uses this path to
            // start collapsed.
            collapsable.getLayoutParams().height = 0;
            collapsable.setTranslationY(0.0f);

            balancer.setAlpha(0.0f);
        }

        expanded = false;
    }
    public void expand(boolean animated)
    {
        if (locked)
            return;

        ViewGroup collapsable = findViewById(R.id.mediaCollapsable);
        View balancer = (GeneratorControlView) collapsable.findViewById(R.id.balanceControl);

        // 60 dp in pixels, for example 120 px at a density of 2.0.
        int size = Math.round(Utils.getPixelsForDensity(getContext(), 60.0f));

        if (animated)
        {
            ValueAnimator heightAnimator = ValueAnimator.ofInt(collapsable.getHeight(), size);
            heightAnimator.addUpdateListener(animation -> setGroupHeightFromAnimatorCopy(collapsable, animation));
            heightAnimator.setDuration(300);
            heightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            heightAnimator.start();

            balancer.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(300).alpha(1.0f).start();
        }
        else
        {
            collapsable.getLayoutParams().height = size;
            balancer.setAlpha(1.0f);
        }

        expanded = true;
    }
    /**
     * Chooses the direction from the expanded flag, which changes even while an animation is still
     * running.
     */
    public void toggle(boolean animated)
    {
        if (this.expanded)
            collapse(animated);
        else
            expand(animated);
    }

    /**
     * Shows and enables the balance control, or hides it with GONE.
     */
    public void setBalanceEnabled(boolean enabled)
    {
        GeneratorControlView view = findViewById(R.id.balanceControl);
        if (view != null)
        {
            view.setEnabled(enabled);
            view.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }

        // Disabling also sets the engine balance to 0.0f, which balanceLabelFor reports as center.
        if (!enabled)
        {
            WhiteNoiseEngine.sharedInstance(getContext()).setBalance(0.0f);
        }
    }

    /**
     * Copies the engine's play state, volume and balance into the views; each view is skipped if
     * it is missing.
     */
    public void updateFromEngine()
    {
        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());

        boolean playing = engine.isPlaying();
        int volume = engine.getVolume();
        int balance = engine.getBalance();

        ImageButton view = null;

        view = findViewById(R.id.playButton);
        if (view != null)
        {
            view.setImageResource(playing ? R.drawable.media_stat_pause : R.drawable.media_stat_play);
        }

        SeekBar vol = findViewById(R.id.volumeControl);
        if (vol != null)
        {
            vol.setProgress(volume);
        }

        GeneratorControlView bal = findViewById(R.id.balanceControl);
        if (bal != null)
        {
            bal.setCurrentValue(balance);
        }
    }

    /**
     * collapse runs before locked is set because collapse returns early once locked. Unlocking
     * shows the ticTac view again but does not expand the bar.
     */
    public void setMediaBarLocked(boolean enabled)
    {
        if (enabled)
        {
            collapse(true);
        }

        findViewById(R.id.ticTac).setVisibility(enabled ? GONE : VISIBLE);

        locked = enabled;
    }

    /**
     * Applies each animated height and requests a new layout so the frame shows the change.
     */
    private static void setGroupHeightFromAnimator(ViewGroup group, ValueAnimator valueAnimator)
    {
        int value = (Integer) valueAnimator.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = group.getLayoutParams();
        layoutParams.height = value;
        group.requestLayout();
    }
    private static void setGroupHeightFromAnimatorCopy(ViewGroup group, ValueAnimator valueAnimator)
    {
        int value = (Integer) valueAnimator.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = group.getLayoutParams();
        layoutParams.height = value;
        group.requestLayout();
    }

    private void onGestureCaptured(View source)
    {
        final boolean animated = true;
        toggle(animated);
    }

    // Maps a native balance value (-1..1) to a position label.
    private String balanceLabelFor(float val)
    {
        Context context = getContext();
        // Bounds are checked in order. For example, 0.3 and 0.5 give center right, 0.7 gives
        // right, -0.7 gives left, and anything from -0.1 to 0.1 gives center.
        if (val > 0.1f && val <= 0.5f)
            return context.getString(R.string.center_right);
        else if (val > 0.5)
            return context.getString(R.string.right);
        else if (val < -0.1f && val >= -0.5f)
            return context.getString(R.string.center_left);
        else if (val < -0.5)
            return context.getString(R.string.left);
        return context.getString(R.string.center);
    }
    /**
     * Inflates the bar layout into this view, connects the controls to the shared engine and ends
     * collapsed.
     */
    private void setUpViews(final Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.mediabar, this);

        View gestureCatcher = findViewById(R.id.gestureCatcher);
        View.OnClickListener listener = this::onGestureCaptured;
        gestureCatcher.setOnClickListener(listener);

        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

        SeekBar volumeControl = findViewById(R.id.volumeControl);
        volumeControl.setMax(100);
        volumeControl.setProgress(engine.getVolume());
        CommonUtils.setSeekBarTintColor(volumeControl, Color.WHITE);

        volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress from 0 to 100 becomes a fraction, so 40 becomes 0.4, and that fraction
                // is saved under "engine_volume".
                float fprogress = progress / 100.0f;
                engine.setVolume(fprogress);

                PreferenceStore.defaultStore(getContext()).putFloat("engine_volume", fprogress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        GeneratorControlView balanceControl = findViewById(R.id.balanceControl);
        balanceControl.setBackgroundColor(Color.TRANSPARENT);
        balanceControl.setSeekBarColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        balanceControl.setLabelText(context.getString(R.string.balance));
        // The control works in the app's 0 to 100 scale; each change is converted to the native
        // value for the label and for "engine_balance".
        balanceControl.setValueLimits(0, 100);
        balanceControl.setRange(0, 100);
        balanceControl.setCurrentValue(engine.getBalance());
        balanceControl.setShowIncrementButtons(false);
        balanceControl.setOnValueChangeListener(new GeneratorControlView.ValueChangeListener() {
            @Override
            public void onValueChanged(GeneratorControlView source, int value, boolean finished)
            {
                engine.setBalance(value);
                float newval = WhiteNoiseEngine.appAudioValueToNative(value);

                source.setValueText(balanceLabelFor(newval));
                PreferenceStore.defaultStore(getContext()).putFloat("engine_balance", newval);
            }
            @Override
            public void onEditStarted(GeneratorControlView source) {}
            @Override
            public void onEditEnded(GeneratorControlView source) {}
        });
        // Sets the starting label from the engine's native balance so it matches the labels later
        // edits produce.
        balanceControl.setValueText(balanceLabelFor(engine.getNativeBalance()));
        balanceControl.setValueTextFormat("");

        // Starts collapsed without animation.
        collapse(false);
    }
}

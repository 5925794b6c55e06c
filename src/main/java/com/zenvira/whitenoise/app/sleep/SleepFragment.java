/*
 * Shows a full-screen night clock whose time and date labels are refreshed by a one-second Timer
 * posted to the main thread and by system time broadcasts. When burn prevention is on, each tick
 * also shifts the clock by 5 pixels so it never sits still. A vertical drag sets a brightness
 * value that raises the window brightness above 0.5 and darkens an overlay view below it. A
 * horizontal fling cycles the clock color and swaps in a freshly inflated clock with an animation.
 * The color choice, and optionally the brightness, are saved to shared settings; onStart registers
 * receivers, restores brightness and starts the ticker, and onStop undoes each of these.
 */
package com.zenvira.whitenoise.app.sleep;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.app.settings.SettingsManager;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SleepFragment extends Fragment {

    /**
     * Current brightness in the range 0 to 1, kept there by setBrightness; 0.5 is the split point
     * between window brightness and the dimming overlay.
     */
    float brightness = 1.0f;
    /**
     * When true, the date, status bar and share button are hidden, the drift and share-button
     * fades are skipped, and the time label gets the full height in portrait.
     */
    boolean hidden = false;
    /**
     * Bound to the looper of the thread that constructs the fragment; Timer callbacks post through
     * it so that view work runs there and not on the Timer thread.
     */
    Handler handler = new Handler();
    /**
     * True while a rotation delay or a clock swap animation is pending; it blocks new swaps,
     * ticker restarts from time broadcasts and scene color updates.
     */
    boolean transitioning = false;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    /**
     * Non-null exactly while the ticker runs; ClockReceiver relies on this to decide whether to
     * restart it.
     */
    private Timer clockTimer;
    private ClockReceiver clockReceiver;
    Runnable updateRunnable;
    /**
     * Color applied to the current clock's labels and share button; setColorIndex is the only
     * place that derives it.
     */
    int clockColor = Color.WHITE;
    private ArrayList<Integer> colorOptions = new ArrayList<>();
    /**
     * -1 means follow the active sound scene's tint; 0 up to size-1 selects an entry of
     * colorOptions.
     */
    private int colorIndex = -1;
    /**
     * When true, the time separator is drawn at half opacity; switchClockPage clears it for each
     * new clock.
     */
    boolean dimmed = false;
    ViewGroup clockContainer;
    private Timer hideShareTimer = null;
    /**
     * Signed drift per tick in pixels; its sign flips at the container edges, and 0 stops the
     * drift.
     */
    int burnStep = 5;
    /**
     * Selects the drift axis: vertical in portrait, horizontal otherwise.
     */
    boolean portrait = true;
    /**
     * Touch start point and brightness, captured in onDown so that scrolling computes an absolute
     * offset from the start of the gesture instead of adding up deltas.
     */
    float touchStartX = 0.0f;
    float touchStartY = 0.0f;
    float touchStartBrightness = 1.0f;
    boolean brightnessDragging = false;
    private View dimView = null;
    /**
     * Combined with hidden and the disable_social setting to decide whether the share button is
     * shown.
     */
    private boolean shareEnabled = true;

    /**
     * Receives every touch on the root view; returning true from onDown is what lets the later
     * scroll, tap and fling events arrive.
     */
    GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            touchStartX = e.getX();
            touchStartY = e.getY();
            // Snapshot so the whole drag is measured against the brightness at touch-down.
            touchStartBrightness = brightness;
            brightnessDragging = false;
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap brings back a faded share button and restarts its 5 second hide timer.
            showShareButton();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            View view = getView();
            if (view == null || view.getHeight() == 0) {
                return false;
            }

            float deltaX = e2.getX() - touchStartX;
            // Reversed because screen y grows downward, so an upward drag gives a positive delta
            // and raises the brightness.
            float deltaY = touchStartY - e2.getY();
            // Until the gesture is locked as a brightness drag, mostly horizontal motion is left
            // for onFling; once locked, later scroll events keep adjusting even if they turn
            // sideways.
            if (!brightnessDragging && Math.abs(deltaY) < Math.abs(deltaX)) {
                return false;
            }

            // Vertical drags change the brightness
            brightnessDragging = true;
            // The drag is scaled by the view height: from 0.4, dragging up by half the height
            // gives 0.4 + 0.5 = 0.9, and setBrightness clamps anything beyond 0 to 1.
            setBrightness(touchStartBrightness + deltaY / view.getHeight());
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings belonging to a brightness drag, or mostly vertical ones, are ignored; a
            // leftward fling (negative velocityX) maps to direction -1 and a rightward one to 1.
            if (brightnessDragging || Math.abs(velocityX) < Math.abs(velocityY)) {
                return false;
            }

            // Horizontal swipes cycle the clock color
            switchClockPage(velocityX < 0 ? -1 : 1);
            return true;
        }
    });

    /**
     * Marks a transition at once, then waits 200 ms so the new layout is in place before reading
     * the orientation, resetting the drift and resizing labels. The isAdded check covers a
     * fragment detached during that delay.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        transitioning = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {

            transitioning = false;

            if (!isAdded() || clockContainer == null) {
                return;
            }

            // This orientation picks the drift axis that animateBurnOffset uses from the next
            // tick.
            portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
            resetDynamicContentTranslation();
            updateLabelSizes(clockContainer, false);
            updateClockText(clockContainer);

        }, 200L);
    }

    /**
     * Scans the engine's scheduled timer events in list order and returns the first one whose
     * eventAction extra is 3 and that has not triggered. Events without the key read as 0 and are
     * skipped; an empty list or no match returns null.
     */
    private Event findPendingSleepEvent() {

        Event pendingEvent = null;
        List<Event> list = WhiteNoiseEngine.sharedInstance(getActivity()).getScheduledTimerEvents();
        for (int i = 0; i < list.size(); i++) {
            Event event = list.get(i);
            DictionaryObject extras = event.getEventExtras();
            int action = DictionaryObject.getIntForKey(extras, "eventAction", 0);
            if (action == 3 && !event.hasTriggered()) {
                pendingEvent = event;
                break;
            }
        }

        return pendingEvent;
    }

    /**
     * Builds the tick runnable and the color palette, restores the saved color, and fixes the time
     * and date patterns once, so the 24-hour, seconds and meridiem settings are read into the
     * format only when the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateRunnable = new Runnable() {
            @Override
            public void run() {

                // A post queued before the view was torn down can still run, so it returns when
                // there is no view.
                if(getView() == null) return;

                refreshClockText();
                animateBurnOffset();
            }
        };

        // The list order is the fling cycle order; the scene-following index -1 sits before index
        // 0 in that cycle.
        colorOptions.add(Color.WHITE);
        colorOptions.add(Color.GREEN);
        colorOptions.add(Color.MAGENTA);
        colorOptions.add(Color.BLUE);
        colorOptions.add(Color.YELLOW);
        colorOptions.add(0xFFFFA500); //orange
        colorOptions.add(Color.RED);
        colorOptions.add(0xFF80CFF0); //light blue

        AppSettings settings = SettingsManager.sharedInstance(getActivity());
        // Must run after the palette is filled, because setColorIndex clamps against its size and
        // resolves clockColor from it.
        setColorIndex(settings.getIntForKey("clock_color_index", -1));
        // The US locale fixes the AM/PM symbols that updateClockText lowercases and then styles by
        // finding the last 'm'; the date formatter keeps the default locale for weekday and month
        // names.
        timeFormat = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.US);
        dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
        boolean is24HourTime = Utils.is24HourTime(getActivity());
        boolean showSecondsPreference = settings.getBooleanForKey("clock_show_seconds", false);
        boolean showMeridiemPreference = settings.getBooleanForKey("clock_show_meridiem", false);

        // For example, 12-hour time with seconds and meridiem gives "h:mm:ssa", which renders
        // 9:05:07 in the evening as "9:05:07PM" before lowercasing; in 24-hour mode the meridiem
        // preference is ignored.
        String pattern = is24HourTime ? "HH:mm" : "h:mm";
        pattern += showSecondsPreference ? ":ss" : "";
        pattern += showMeridiemPreference && !is24HourTime ? "a" : "";

        timeFormat.applyPattern(pattern);
        // Full weekday name, full month name and day number, with no year.
        dateFormat.applyPattern("EEEE, MMMM d");
    }

    /**
     * Inflates the sleep layout, sends all root touches to the gesture detector, and keeps the
     * clock container below the system status bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sleep_main, container, false);

        rootView.setOnTouchListener((v, event) -> {
            return gestureDetector.onTouchEvent(event);
        });

        clockContainer = (ViewGroup)rootView.findViewById(R.id.Sleep_ClockContainer);
        dimView = rootView.findViewById(R.id.Sleep_DimView);
        if(dimView != null) {
            // The overlay starts fully transparent until setBrightness computes its alpha.
            dimView.setBackgroundColor(Color.argb(0,0,0,0));
        }

        // Sets the container's top margin to the top system inset so the clock is not drawn under
        // the status bar; containers without margin params are left alone, and the insets are
        // passed on unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(clockContainer, (view, insets) -> {

            ViewGroup container2 = clockContainer;
            if(container2 == null) return insets;

            ViewGroup.LayoutParams lp = container2.getLayoutParams();
            if(lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lp;
                params.topMargin = insets.getSystemWindowInsetTop();
                clockContainer.setLayoutParams(params);
            }

            return insets;
        });

        return rootView;
    }

    /**
     * Detaches the ad placed by showAd; hideAd does nothing if getView returns null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        hideAd();
    }

    /**
     * Each resume shows the share button, which also starts its 5 second auto-hide.
     */
    @Override
    public void onResume() {
        super.onResume();
        showShareButton();
    }

    /**
     * Order matters: the keep-screen-on flag and receivers come first, then brightness, and then
     * the text and status bar are refreshed before the ticker starts posting.
     */
    @Override
    public void onStart() {
        super.onStart();

        TMAnalytics.setCurrentScreen("Sleep View");

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity != null) {

            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The same receiver gets system time broadcasts and the in-app REFRESH_VIEWS
            // broadcast; onStop unregisters it from both and then drops it.
            clockReceiver = new ClockReceiver();
            IntentFilter clockIntentFilter = new IntentFilter();
            clockIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            clockIntentFilter.addAction(Intent.ACTION_TIME_TICK);
            clockIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            activity.registerReceiver(clockReceiver, clockIntentFilter);

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
            IntentFilter localBroadcastFilter = new IntentFilter();
            localBroadcastFilter.addAction("REFRESH_VIEWS");
            localBroadcastManager.registerReceiver(clockReceiver, localBroadcastFilter);

            // Brightness is only applied while the full clock is shown.
            if(!hidden) {

                try {
                    AppSettings preferences = SettingsManager.sharedInstance(activity);
                    boolean savePreference = preferences.getBooleanForKey("saveClockBrightness", false);
                    if (savePreference) {
                        float brightness = preferences.getFloatForKey("clockBrightnessValue", 1.0f);
                        setBrightness(brightness);
                    } else {
                        // When brightness is not saved, the start value comes from the system
                        // setting as value / 400 + 0.5; for example, 100 gives 0.75, and 200 or
                        // more clamps to 1.0. A missing setting throws and is caught below.
                        float brightness = (Settings.System.getFloat(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 400.0f) + 0.5f;
                        setBrightness(brightness);
                    }
                } catch (Exception e) {
                    Log.e("SleepFragment", "Error retrieving brightness = " + e.getMessage());
                }
            }
        }

        refreshClockText();
        updateStatusBar(clockContainer);
        startClockTicker();
    }


    /**
     * Cancels both timers first so nothing posts view work after the stop, then unregisters the
     * receivers and hands brightness back to the system.
     */
    @Override
    public void onStop() {
        super.onStop();

        stopClockTicker();
        cancelShareButtonHide();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity != null) {

            if(clockReceiver != null) {

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
                localBroadcastManager.unregisterReceiver(clockReceiver);

                activity.unregisterReceiver(clockReceiver);

                clockReceiver = null;
            }

            //Clear the keep screen on flag
            AppSettings preferences = SettingsManager.sharedInstance(activity);
            // The keep-screen-on flag is cleared only when screen_lock is set, which it is by
            // default.
            boolean clear_flag = preferences.getBooleanForKey("screen_lock", true);
            if(clear_flag) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        restoreScreenBrightness();
        // -1 is the "no override" value for the window's button brightness, undoing any override
        // on this window.
        setButtonBrightness(-1f);
    }

    /**
     * Inflates the first clock: the dynamic layout when burn prevention is on, otherwise the
     * static one. It then sizes the labels and, for the dynamic layout, starts the drift from zero
     * moving forward.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int layout = R.layout.sleep_clock_static;
        if(isBurnPreventionEnabled()) {
            layout = R.layout.sleep_clock_dynamic;
        }

        View v = createClockView(layout, clockColor, clockContainer);
        if(v != null) {
            clockContainer.addView(v);
            updateLabelSizes(v, true);

            if (isBurnPreventionEnabled()) {
                burnStep = 5;
                portrait = Utils.getLayoutOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT;
                resetDynamicContentTranslation();
            }
        }
    }

    /**
     * Run on the handler when the hide timer fires. Fill-after keeps the faded state during the
     * animation, and INVISIBLE is set at the end because showShareButton checks for exactly that
     * state to decide whether to fade back in.
     */
    void fadeOutShareButton() {

        if(!isAdded()) return;

        ViewGroup container = clockContainer;
        if(container == null) {
            return;
        }

        if(!isBurnPreventionEnabled() || hidden) {
            return;
        }

        final ImageButton button = (ImageButton) container.findViewById(R.id.Sleep_ShareButton);
        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeOut.setFillAfter(true);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                button.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        button.startAnimation(fadeOut);
    }

    /**
     * Called every tick. It moves the dynamic content by burnStep along the current axis and
     * reverses direction when the content reaches either container edge, so it drifts back and
     * forth.
     */
    void animateBurnOffset() {

        ViewGroup container = clockContainer;
        if(container == null) {
            return;
        }
        
        if(hidden || !isBurnPreventionEnabled() || burnStep == 0) {
            return;
        }

        ViewGroup target = (ViewGroup) container.findViewById(R.id.Sleep_DynamicContent);
        if(target == null) {
            return;
        }

        if(portrait) {

            // getY includes the current translation, so the edge test uses where the content
            // actually sits after the previous tick. For example, with a 1000 px container and 400
            // px content at y 600, the bottom reaches 1000 and the step turns to -5.
            float parentTop = 0.0f;
            float parentBottom = parentTop + container.getHeight();
            float targetTop = target.getY();
            float targetBottom = targetTop + target.getHeight();

            // The reversal is decided before the move, so the step applied on this tick already
            // points away from the edge that was reached.
            if (burnStep > 0) {
                if (targetBottom >= parentBottom) {
                    burnStep = -5;
                }
            } else {
                if (targetTop <= parentTop) {
                    burnStep = 5;
                }
            }

            float translationY = target.getTranslationY();
            translationY += burnStep;

            // The other axis is zeroed so an offset left from before a rotation does not linger.
            target.setTranslationX(0);
            target.setTranslationY(translationY);
        } else {

            float parentLeft = 0.0f;
            float parentRight = parentLeft + container.getWidth();
            float targetLeft = target.getX();
            float targetRight = targetLeft + target.getWidth();

            if (burnStep > 0) {
                if (targetRight >= parentRight) {
                    burnStep = -5;
                }
            } else {
                if (targetLeft <= parentLeft) {
                    burnStep = 5;
                }
            }

            float translationX = target.getTranslationX();
            translationX += burnStep;

            target.setTranslationX(translationX);
            target.setTranslationY(0);
        }
    }

    /**
     * If the button was faded to INVISIBLE, it fades in, becomes VISIBLE when the animation
     * starts, and schedules its hide when the animation ends. Otherwise the 5 second hide timer is
     * only restarted, so each tap keeps the button up for another 5 seconds.
     */
    void showShareButton() {

        if(!isAdded()) return;

        ViewGroup container = clockContainer;
        if(container == null) {
            return;
        }

        if(!isBurnPreventionEnabled() || hidden) {
            return;
        }

        final ImageButton button = (ImageButton) container.findViewById(R.id.Sleep_ShareButton);

        boolean invisible = button.getVisibility() == View.INVISIBLE;
        if(invisible) {

            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            fadeOut.setFillAfter(true);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    button.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    scheduleShareButtonHide();
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            button.startAnimation(fadeOut);
        } else {
            scheduleShareButtonHide();
        }
    }

    /**
     * Returns the dynamic content to its laid-out position, writing each axis only when it is
     * non-zero; it is used on rotation, on hiding and on the first clock.
     */
    void resetDynamicContentTranslation() {

        ViewGroup container = clockContainer;
        if(container == null) {
            return;
        }

        ViewGroup target = (ViewGroup) container.findViewById(R.id.Sleep_DynamicContent);
        if(target == null) {
            return;
        }

        float targetTranslationX = target.getTranslationX();
        float targetTranslationY = target.getTranslationY();
        if (targetTranslationX != 0) {
            target.setTranslationX(0);
        }
        if (targetTranslationY != 0) {
            target.setTranslationY(0);
        }
    }

    /**
     * Stops any running timer first so only one ticker exists. The first run has zero delay, then
     * it repeats every 1000 ms. Timer threads cannot touch views, so each run only posts
     * updateRunnable to the handler.
     */
    void startClockTicker() {
        stopClockTicker();
        clockTimer = new Timer();
        clockTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (updateRunnable != null) {
                    handler.post(updateRunnable);
                }
            }
        }, 0L, 1000L);
    }

    private void stopClockTicker() {

        if(clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }
    }

    /**
     * One-shot 5000 ms timer; cancelling the previous one first means repeated taps push the hide
     * back instead of stacking fades.
     */
    void scheduleShareButtonHide() {
        cancelShareButtonHide();
        hideShareTimer = new Timer();
        hideShareTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> fadeOutShareButton());
            }
        }, 5000L);
    }

    private void cancelShareButtonHide() {
        if(hideShareTimer != null) {
            hideShareTimer.cancel();
            hideShareTimer = null;
        }
    }

    /**
     * Does nothing before the container exists; otherwise rewrites the time and date labels of
     * every clock under it that the id lookup reaches first.
     */
    void refreshClockText() {

        ViewGroup container = clockContainer;
        if(container == null) {
            return;
        }

        updateClockText(container);
    }

    /**
     * Attaches the app-wide ad controller's ad into the sleepContent view; does nothing before the
     * fragment has a view.
     */
    public void showAd() {

        View view = getView();
        if(view == null)
            return;

        ViewGroup parent = (ViewGroup) view.findViewById(R.id.sleepContent);
        CoreApp.getAdController().attachAd(parent);
    }

    public void hideAd() {

        View view = getView();
        if(view == null)
            return;

        ViewGroup parent = (ViewGroup) view.findViewById(R.id.sleepContent);
        if(parent !=null) {
            CoreApp.getAdController().detachAd(parent);
        }
    }

    /**
     * Hands the window brightness back to the system; the brightness field and the overlay color
     * are left as they were.
     */
    public void restoreScreenBrightness() {

        Activity activity = getActivity();
        if(activity!=null) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            window.setAttributes(lp);
        }
    }

    /**
     * Sets the public buttonBrightness field of the window params through reflection; any failure
     * is logged and the params are applied anyway.
     */
    public void setButtonBrightness(float brightness) {

        Activity activity = getActivity();
        if(activity == null) {
            Log.d("SleepFragment", "Unable to set button brightness, activity is null.");
            return;
        }

        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        try {
            Field buttonBrightness = lp.getClass().getField("buttonBrightness");
            buttonBrightness.set(lp, brightness);
        } catch (Exception e) {
            Log.e("SleepFragment", "Error setting button brightness: " + e.getMessage());
        }

        window.setAttributes(lp);
    }



    /**
     * Wraps within -1 up to size-1. With the 8 palette colors, stepping forward from 7 gives 8,
     * which wraps to -1, and stepping back from -1 gives -2, which wraps to 7.
     */
    private void cycleColor(int direction) {

        colorIndex += direction;
        if (colorIndex < -1) {
            colorIndex = colorOptions.size() - 1;
        } else if (colorIndex >= colorOptions.size()) {
            colorIndex = -1;
        }

        setColorIndex(colorIndex);
    }

    /**
     * Read from settings on every call, defaulting to on, so a change to the setting is picked up
     * the next time a clock is built.
     */
    public boolean isBurnPreventionEnabled() {
        AppSettings settings = SettingsManager.sharedInstance(getContext());
        return settings.getBooleanForKey("prevent_clock_burn", true);
    }

    /**
     * In portrait with the full clock, the dynamic content takes 40% of the height, leaving room
     * for the date and status; in landscape or when hidden it takes all of it. This requires the
     * dynamic content's params to be PercentRelativeLayout params. The time label may then size
     * between 12 and 300, and the status and date labels between 12 and 20.
     */
    private void updateLabelSizes(View v, boolean resize) {

        if(v == null) {
            return;
        }

        ViewGroup dynamicContent = (ViewGroup) v.findViewById(R.id.Sleep_DynamicContent);
        if(dynamicContent != null) {

            float percentHeight = 1.0f;
            int orientation = Utils.getLayoutOrientation(getContext());
            if(orientation != Configuration.ORIENTATION_LANDSCAPE && !hidden) {
                percentHeight = 0.4f;
            }

            PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) dynamicContent.getLayoutParams();
            layoutParams.getPercentLayoutInfo().heightPercent = percentHeight;
            dynamicContent.setLayoutParams(layoutParams);
        }

        sizeLabel((TextView) v.findViewById(R.id.Sleep_TimeLabel), 12, 300, resize);
        sizeLabel((TextView) v.findViewById(R.id.Sleep_StatusLabel), 12, 20, resize);
        sizeLabel((TextView) v.findViewById(R.id.Sleep_DateLabel), 12, 20, resize);
    }

    /**
     * Time broadcasts refresh the text and, if the ticker is running and no transition is pending,
     * restart it. REFRESH_VIEWS matters only in scene-following mode: when the active scene's tint
     * differs from the shown color, the clock is recolored to it.
     */
    public class ClockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if(action == null) return;

            if(action.equals(Intent.ACTION_TIME_TICK) ||
                    action.equals(Intent.ACTION_TIME_CHANGED) ||
                    action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {

                refreshClockText();

                // Restarting realigns the one-second ticks to the moment of the broadcast.
                boolean relaunch = (clockTimer!=null && !transitioning);
                if(relaunch) startClockTicker();
            }
            else if(action.equalsIgnoreCase("REFRESH_VIEWS")) {

                if(colorIndex == -1 && !transitioning) {

                    WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                    SoundScene scene = engine.getActiveScene();
                    int sceneClockColor = SoundInfoUtils.getTintColorForScene(getActivity(), scene);
                    if(sceneClockColor != clockColor) {
                        // With the index at -1, this recomputes clockColor from the active scene
                        // and saves it before the labels are recolored.
                        setColorIndex(colorIndex);
                        setClockColor(clockContainer, clockColor);
                        refreshClockText();
                    }
                }
            }
        }
    }

    /**
     * Switches between the full clock and the time-only view, updating the share button, date and
     * status bar visibility. It then resets the drift and resizes the labels for the new height
     * share. updateStatusBar runs last and can hide the status bar again when no sleep event is
     * pending.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;

        ViewGroup container = clockContainer;
        if(container != null) {

            ImageButton shareButton = (ImageButton) container.findViewById(R.id.Sleep_ShareButton);
            if(shareButton != null) {
                boolean disableSocial = SettingsManager.sharedInstance(getContext()).getBooleanForKey("disable_social", false);
                shareButton.setVisibility(this.hidden || disableSocial || !shareEnabled ? View.GONE : View.VISIBLE);
            }

            TextView dateLabel = (TextView) container.findViewById(R.id.Sleep_DateLabel);
            if(dateLabel != null) {
                dateLabel.setVisibility(this.hidden ? View.GONE : View.VISIBLE);
            }

            ViewGroup statusBar = (ViewGroup) container.findViewById(R.id.Sleep_StatusBar);
            if(statusBar != null) {
                statusBar.setVisibility(!this.hidden ? View.VISIBLE : View.GONE);
            }

            resetDynamicContentTranslation();
            updateLabelSizes(container, true);
            updateStatusBar(container);
        }
    }

    /**
     * Clamps to 0 to 1 and saves the value when saving is enabled. The upper half raises the
     * window brightness from 0.05 up to 1, as 0.05 + (b - 0.5) * 1.9, so 0.75 gives 0.525. The
     * lower half keeps the window at 0.05 and darkens the overlay instead.
     */
    public void setBrightness(float brightness) {

        if(brightness > 1.0f) {
            brightness = 1.0f;
        } else if(brightness < 0.0f) {
            brightness = 0.0f;
        }

        Activity activity = getActivity();
        if(activity == null) {
            Log.d("SleepFragment", "Unable to set brightness, activity is null.");
            return;
        }

        AppSettings preferences = SettingsManager.sharedInstance(getActivity());
        boolean savePreference = preferences.getBooleanForKey("saveClockBrightness", false);
        if(savePreference) {
            preferences.setFloatForKey("clockBrightnessValue", brightness);
        }

        this.brightness = brightness;

        float screenAlpha = 0.05f;
        float dimAlpha = 1.0f;

        if(this.brightness > 0.5f) {
            screenAlpha = 0.05f + ((this.brightness - 0.5f) * 0.95f * 2.0f);
            if(screenAlpha > 1.0f) {
                screenAlpha = 1.0f;
            }
        }

        if(this.brightness < 0.5f) {
            // For example, b = 0.25 gives dimAlpha 0.5, which gives an overlay alpha of 230 - 115
            // = 115; b = 0 gives the maximum of 230, and from 0.5 up the overlay is transparent.
            dimAlpha = 1.0f - ((0.5f - this.brightness) * 2.0f);
            if(dimAlpha < 0.0f) {
                dimAlpha = 0.0f;
            }
        }

        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = screenAlpha;
        window.setAttributes(lp);

        if(dimView != null) {
            int alpha = (int)(230.0f - dimAlpha * 230.0f);
            if(alpha > 230) alpha = 230;
            if(alpha < 0) alpha = 0;

            int color = Color.argb(alpha,0,0,0);
            dimView.setBackgroundColor(color);
        }
    }


    /**
     * Swaps the current clock for a freshly inflated one in the next color. The ticker is paused
     * and transitioning stays true until the incoming animation ends. The old view is removed
     * after its outgoing animation ends.
     */
    private void switchClockPage(int direction) {

        if (clockContainer != null && !transitioning) {

            transitioning = true;
            stopClockTicker();
            dimmed = false;

            // Any direction other than -1 or 1, including 0, keeps the color and uses a fade
            // instead of a slide.
            if (direction != 0) {
                cycleColor(direction);
            }

            int layout = R.layout.sleep_clock_static;
            if(isBurnPreventionEnabled()) {
                layout = R.layout.sleep_clock_dynamic;
            }

            // The new clock is built with the updated clockColor, so it appears already recolored.
            View newClock = createClockView(layout, clockColor, clockContainer);

            Animation animIn = null;
            Animation animOut = null;
            if (direction == -1) {
                animIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
                animOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);
                animOut.setFillAfter(true);
            } else if (direction == 1) {
                animIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left);
                animOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
                animOut.setFillAfter(true);
            } else {
                animIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                animOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                animOut.setFillAfter(true);
            }

            animIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    startClockTicker();
                    transitioning = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Looked up before the new clock is added, so the id search cannot return the newly
            // inflated clock.
            final View oldClock = clockContainer.findViewById(R.id.Sleep_Clock);

            animOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    if (oldClock != null) {
                        // Remove after the animation callback returns
                        handler.post(() -> clockContainer.removeView(oldClock));
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            clockContainer.addView(newClock);

            if (newClock != null) {
                newClock.startAnimation(animIn);
            }
            if (oldClock != null) {
                oldClock.startAnimation(animOut);
            }
        }
    }

    /**
     * Shows the status bar with the pending sleep event's short description, formatted for the
     * 24-hour setting; otherwise it hides the bar and clears the text. Both views must exist under
     * v.
     */
    private void updateStatusBar(View v) {

        View parent = v;
        if(v == null) {
            return;
        }

        ViewGroup statusBar = (ViewGroup) parent.findViewById(R.id.Sleep_StatusBar);
        TextView statusLabel = (TextView) parent.findViewById(R.id.Sleep_StatusLabel);

        Event event = findPendingSleepEvent();
        if(event != null && !hidden) {

            statusBar.setVisibility(View.VISIBLE);
            statusLabel.setText(event.getShortDescription(Utils.is24HourTime(getContext())));

        } else {

            statusBar.setVisibility(View.GONE);
            statusLabel.setText("");
        }
    }

    /**
     * Recolors the labels and tints the alarm image of an existing clock. The share button uses
     * the clockColor field, which is what the caller here passes as color.
     */
    private void setClockColor(View parent, int color) {

        if(parent == null) {
            return;
        }

        AutoResizeTextView timeLabel = (AutoResizeTextView) parent.findViewById(R.id.Sleep_TimeLabel);
        timeLabel.setTextColor(color);

        TextView dateLabel = (TextView) parent.findViewById(R.id.Sleep_DateLabel);
        dateLabel.setTextColor(color);

        TextView statusLabel = (TextView) parent.findViewById(R.id.Sleep_StatusLabel);
        ImageView statusImage = (ImageView) parent.findViewById(R.id.Sleep_AlarmImage);

        statusLabel.setTextColor(color);
        statusImage.setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);

        ImageButton shareButton = (ImageButton) parent.findViewById(R.id.Sleep_ShareButton);
        shareButton.setColorFilter(clockColor, android.graphics.PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Returns null when the fragment has no context or is not added. Otherwise it inflates the
     * layout without attaching it, since the caller adds it. The status, text and label sizes are
     * filled in before returning, so the clock is correct on its first frame.
     */
    final View createClockView(int resource, int color, ViewGroup container) {

        Context context = getContext();
        if(context == null || !isAdded()) {
            Log.e("SleepFragment", "Failed to create clock! Not attached to activity!");
            return null;
        }

        AppSettings settings = SettingsManager.sharedInstance(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View parent = inflater.inflate(resource, container, false);

        AutoResizeTextView timeLabel = (AutoResizeTextView) parent.findViewById(R.id.Sleep_TimeLabel);
        timeLabel.setTextColor(color);
        timeLabel.setMaxLines(1);
        timeLabel.setMaxTextSize(Utils.getPixelFontSizeForDensitySize(getContext(), 300));
        timeLabel.setMinTextSize(Utils.getPixelFontSizeForDensitySize(getContext(), 12));
        timeLabel.setVisibility(View.VISIBLE);
        timeLabel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // clockType 1 selects the digital font and any other value selects the thin font; if a
        // font fails to load, the label keeps its default typeface.
        int fontPreference = settings.getIntForKey("clockType", 0);
        if(fontPreference == 1) {
            Typeface tf = loadTypeface("ds-digii.ttf");
            if(tf != null) {
                timeLabel.setTypeface(tf);
            }
        } else {
            Typeface tf = loadTypeface("roboto_thin.ttf");
            if(tf != null) {
                timeLabel.setTypeface(tf);
            }
        }

        TextView dateLabel = (TextView) parent.findViewById(R.id.Sleep_DateLabel);
        dateLabel.setMaxLines(1);
        dateLabel.setTextColor(color);
        dateLabel.setVisibility(hidden ? View.GONE : View.VISIBLE);

        TextView statusLabel = (TextView) parent.findViewById(R.id.Sleep_StatusLabel);
        ImageView statusImage = (ImageView) parent.findViewById(R.id.Sleep_AlarmImage);
        statusLabel.setTextColor(color);
        statusLabel.setMaxLines(1);
        statusLabel.setEllipsize(TextUtils.TruncateAt.END);
        statusImage.setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);

        updateStatusBar(parent);

        ImageButton shareButton = (ImageButton)parent.findViewById(R.id.Sleep_ShareButton);
        shareButton.setBackgroundResource(android.R.color.transparent);
        shareButton.setOnClickListener(shareClickListener);
        shareButton.setImageResource(R.drawable.button_share_selector);
        shareButton.setColorFilter(clockColor, android.graphics.PorterDuff.Mode.MULTIPLY);

        boolean disableSocial = settings.getBooleanForKey("disable_social",false);
        // The same visibility rule as setHidden, so a rebuilt clock matches the current hidden and
        // social settings.
        shareButton.setVisibility(hidden || disableSocial || !shareEnabled ? View.GONE : View.VISIBLE);

        updateClockText(parent);
        updateLabelSizes(parent, true);

        return parent;
    }


    /**
     * Converts the density sizes to pixels and resets the text size. With rerun, it resizes at
     * once instead of waiting for the next layout pass; labels that are not AutoResizeTextView are
     * left alone.
     */
    private void sizeLabel(TextView label, float smallest, float largest, boolean rerun) {

        if (label == null || !(label instanceof AutoResizeTextView)) {
            return;
        }

        AutoResizeTextView textView = (AutoResizeTextView) label;
        textView.setMaxTextSize(Utils.getPixelFontSizeForDensitySize(getContext(), largest));
        textView.setMinTextSize(Utils.getPixelFontSizeForDensitySize(getContext(), smallest));

        textView.resetTextSize();
        textView.setMaxLines(1);

        if(rerun) {
            textView.resizeText();
        }
    }

    /**
     * Clamps rather than wraps: a stored 12 becomes 7 and anything below -1 becomes -1. Index -1
     * takes the active scene's tint. Any failure falls back to white at index 0, and both the
     * index and the resolved color are saved.
     */
    private void setColorIndex(int index) {

        colorIndex = index;
        if (colorIndex < -1) {
            colorIndex = -1;
        } else if (colorIndex >= colorOptions.size()) {
            colorIndex = colorOptions.size() - 1;
        }

        try {

            if (colorIndex == -1) {

                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                SoundScene scene = engine.getActiveScene();
                clockColor = SoundInfoUtils.getTintColorForScene(getActivity(), scene);
            } else {

                clockColor = colorOptions.get(colorIndex);
            }

        } catch (Exception e) {
            Log.e("SleepFragment", "Failed to change clock color: " + e.getMessage());
            clockColor = Color.WHITE;
            colorIndex = 0;
        }

        AppSettings settings = SettingsManager.sharedInstance(getActivity());
        settings.setIntForKey("clock_color_index", colorIndex);
        settings.setIntForKey("clock_color", clockColor);
    }

    /**
     * Loads from the assets fonts folder; returns null for an empty name, a missing context or any
     * load error.
     */
    private Typeface loadTypeface(String filename) {

        Context context = getContext();
        if(filename==null || filename.length()==0 || context==null) {
            return null;
        }

        try {
            AssetManager am = context.getAssets();
            return Typeface.createFromAsset(am, "fonts/" + filename);
        } catch (Exception e) {
            Log.e("SleepFragment", "Failed to load font: " + e.getMessage());
            return null;
        }
    }

    private void updateClockText(View container) {

        View view = container;
        if(view == null) {
            return;
        }

        TextView timeLabel = (AutoResizeTextView) view.findViewById(R.id.Sleep_TimeLabel);
        TextView dateLabel = (TextView) view.findViewById(R.id.Sleep_DateLabel);
        if(timeLabel == null || dateLabel == null) {
            return;
        }

        Date now = Calendar.getInstance().getTime();

        // Lowercased so that the US AM/PM symbols become "am"/"pm" for the meridiem styling below.
        String text = timeFormat.format(now).toLowerCase();
        SpannableString spannableString = new SpannableString(text);

        String dateText = dateFormat.format(now);
        AppSettings settings = SettingsManager.sharedInstance(getActivity());

        boolean is24HourTime = Utils.is24HourTime(getActivity());
        boolean showSeconds = settings.getBooleanForKey("clock_show_seconds", false);
        boolean showMeridiem = settings.getBooleanForKey("clock_show_meridiem", false);

        if(!showSeconds) {
            //Color the ':' separator, at half opacity when dimmed
            int r = Color.red(clockColor);
            int g = Color.green(clockColor);
            int b = Color.blue(clockColor);
            int a = dimmed ? 128 : 255;
            int color = Color.argb(a, r, g, b);
            // When seconds are hidden, the pattern built in onCreate has one ':', so for "9:05"
            // this colors index 1 to 2. At full alpha the span matches the text color, so only the
            // dimmed state shows a difference.
            int startIndex = text.indexOf(":");
            spannableString.setSpan(new ForegroundColorSpan(color), startIndex, startIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if(showMeridiem && !is24HourTime) {
            //Shrink and bold the am/pm suffix (from the character before the last 'm' up to and including it)
            int startIndex = text.lastIndexOf('m');
            if(startIndex >= 0) {
                startIndex--;
                CharacterStyle scale = new RelativeSizeSpan(0.15f);
                spannableString.setSpan(scale, startIndex, startIndex+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startIndex, startIndex+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        timeLabel.setText(spannableString);
        dateLabel.setText(dateText);
    }

    /**
     * Shares the visible time as plain text through the system chooser; toString drops the spans,
     * and taps are ignored while hidden.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(hidden || clockContainer == null) return;

            TextView timeLabel = (TextView) clockContainer.findViewById(R.id.Sleep_TimeLabel);
            if(timeLabel == null) return;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, timeLabel.getText().toString());
            startActivity(Intent.createChooser(shareIntent, null));
        }
    };
}

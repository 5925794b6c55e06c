/*
 * Full-screen bedside clock that redraws once a second and drifts a few pixels per tick when burn
 * prevention is on. A one-second Timer posts refreshClock to the UI handler, which redraws the
 * time with a pulsing colon and moves the clock between the container edges. Touches adjust a
 * logical 0–1 brightness by vertical drag, and a short sideways swipe changes the clock colour by
 * animating a newly built clock view over the old one. onStart registers the time receivers, keeps
 * the screen on and starts the timer, and onStop undoes each of these. The share button fades out
 * five seconds after the last interaction and fades back in on touch.
 */
package sleep;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.percentlayout.widget.PercentRelativeLayout;

import app.res.AnimIds;
import app.res.BlockIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.PanelIds;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.whitenoise.app.home.WhiteNoiseFragment;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.events.Event;

import settings.SettingsStore;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The transitioning flag serialises clock swaps: while it is set, touches and slides are ignored
 * and the receiver skips timer restarts and colour refreshes. It is cleared only after a rebuild
 * or a slide animation completes.
 */
public class SleepFragment extends WhiteNoiseFragment {

    private View.OnClickListener clickListener;
    private GestureDetector gestureDetector;

    /**
     * The receiver and refresh timer exist from onStart to onStop; refreshRunnable is built once
     * in onCreate and reused for every tick.
     */
    private TimeChangeReceiver timeReceiver;
    private Runnable refreshRunnable;
    private Timer refreshTimer;

    /**
     * Pending share-button hide, replaced on each scheduleHide.
     */
    private Timer hideTimer;

    private ViewGroup clockContainer;

    /**
     * Pointer position and brightness captured on ACTION_DOWN; each later move measures its
     * offsets and brightness from these values, not from the previous move.
     */
    private float touchStartX;
    private float touchStartY;
    private float startBrightness;
    /**
     * True from a down event until the gesture ends or triggers a slide, so one swipe changes the
     * colour at most once.
     */
    private boolean swiping;

    /**
     * Drift axis for burn prevention: vertical in portrait, horizontal otherwise; set in
     * onViewCreated and rebuildClock.
     */
    private boolean movesVertically;
    /**
     * Signed pixel step that shiftClock applies each tick; it flips between 5 and -5 when the
     * clock reaches an edge.
     */
    private int burnOffset;
    /**
     * Logical brightness in 0..1; 0.5 is the point where overlay dimming gives way to raising the
     * window brightness.
     */
    private float brightness;

    /**
     * When true, the share button, date and event are hidden, the clock takes the full height, and
     * touch handling, drift and button fading are suspended.
     */
    private boolean controlsHidden;
    /**
     * Black overlay whose alpha darkens the screen below what window brightness alone reaches.
     */
    private View dimOverlay;

    private boolean showShareButton = true;

    /**
     * Receives the refresh posts from the timer thread and the deferred end-of-slide work.
     */
    private final Handler uiHandler = new Handler();

    private boolean transitioning = false;

    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat;

    /**
     * Colour used for clock text, date, event and share button; setClockColor keeps it in step
     * with colorIndex.
     */
    private int clockColor = Color.WHITE;
    /**
     * Palette indexed by colorIndex, filled in onCreate with white first; the error fallback in
     * setClockColor relies on this by choosing index 0.
     */
    private final ArrayList colorList = new ArrayList();
    /**
     * -1 means the colour comes from the playing scene's tint instead of the palette; valid values
     * run from -1 to colorList.size() - 1.
     */
    private int colorIndex = -1;

    /**
     * Flipped by each timer tick; when seconds are hidden it alternates the colon between half and
     * full opacity.
     */
    private boolean blinkOn = false;


    /**
     * Sets default state: drift starts vertical and downward, brightness is full, and share-button
     * clicks route to shareScene.
     */
    public SleepFragment() {
        burnOffset = 5;
        movesVertically = true;
        brightness = 1.0f;
        controlsHidden = false;
        hideTimer = null;
        swiping = false;
        dimOverlay = null;

        clickListener = view -> shareScene(view);
        // Single taps are forwarded to the hosting activity and reported as handled, as are
        // flings, so handleTouch returns before its swipe logic for those events.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                Activity activity = getActivity();
                if(activity != null) {
                    activity.onTouchEvent(event);
                }
                return true;
            }
        });

        refreshTimer = null;

        touchStartX = 0.0f;
        touchStartY = 0.0f;
        startBrightness = 1.0f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a runnable that can be used repeatedly to update views
        // using the main thread handler.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshClock();
            }
        };

        // Save the colors for the clock here so we don't have to do it
        // for every clock creation.
        colorList.add(Color.WHITE);
        colorList.add(Color.GREEN);
        colorList.add(Color.MAGENTA);
        colorList.add(Color.BLUE);
        colorList.add(Color.YELLOW);
        colorList.add(Color.rgb(255, 165, 0));
        colorList.add(Color.RED);
        colorList.add(0xff80cff0);

        // Read in any saved settings regarding clock settings
        AppSettings settings = SettingsStore.getSettings(getActivity());
        // Stored palette index, default -1 (scene tint), is resolved to clockColor; setClockColor
        // also writes the index and colour back to settings.
        setClockColor(settings.getIntForKey("clock_color_index", -1));

        // Setup our time formatter
        timeFormat = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
        // The time formatter uses the US locale, so its marker is AM/PM, which updateClockViews
        // lowercases and searches for 'm'; the date formatter uses the default locale.
        dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.SHORT);

        boolean is24HourTime = Utils.is24HourTime(getActivity());
        boolean showSeconds = settings.getBooleanForKey("clock_show_seconds", false);
        boolean showMeridiem = settings.getBooleanForKey("clock_show_meridiem", false);

        // Example patterns: 24-hour with seconds gives HH:mm:ss, and 12-hour with seconds and
        // meridiem gives h:mm:ssa. The meridiem is not added in 24-hour mode.
        String timeFormatString = is24HourTime ? "HH:mm" : "h:mm";
        if(showSeconds) {
            timeFormatString += ":ss";
        }

        if(showMeridiem && !is24HourTime) {
            timeFormatString += "a";
        }

        timeFormat.applyPattern(timeFormatString);

        // Show day of week, month and day.
        String dateFormatString = "EEEE, MMMM d";
        // Full weekday name, full month name and day of month, with no year.
        dateFormat.applyPattern(dateFormatString);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager attaches the returned view
        // itself.
        View fragmentView = inflater.inflate(LayoutIds.sleep_fragment, container, false);



        // Register our listener that will control clock movement as well as
        // brightness of display as user "swipes" the screen up or down.
        fragmentView.setOnTouchListener((v, event) -> handleTouch(v, event));

        // Find the container view that houses the clocks
        clockContainer = fragmentView.findViewById(BlockIds.clock_container);

        // Keep reference to the dim overlay view.
        dimOverlay = fragmentView.findViewById(BlockIds.dim_overlay);
        // Starts fully transparent, so the screen is not dimmed until setBrightness sets an alpha.
        if (dimOverlay != null) {
            dimOverlay.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }

        // Finally setup inset a listener to listen for status bar heights. We will offset our
        // main container so that we prevent the views from possibly going under the
        // status bar.
        ViewCompat.setOnApplyWindowInsetsListener(clockContainer, (v, insets) -> applyWindowInsets(v, insets));

        // Return the new view here...
        return fragmentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Blocks touches until rebuildClock clears the flag after the 200 ms delay; the new clock
        // takes its drift axis from newConfig.
        transitioning = true;

        // Let's delay this for a bit to prevent the screen from appearing to be stretched
        // when this occurs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> rebuildClock(newConfig), 200);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inflate the clock and add it to the container.
        int clockResource = isPreventBurnEnabled() ? LayoutIds.clock_moving : LayoutIds.clock_fixed;
        View clockView = createClockView(clockResource, clockColor, clockContainer);
        if(clockView != null){
            clockContainer.addView(clockView);

            applyLayout(clockView, true);
            if(isPreventBurnEnabled()){
                burnOffset = 5;
                // Portrait drifts vertically and any other orientation horizontally; drift
                // restarts from zero offset, moving down or right.
                movesVertically = Utils.getLayoutOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT;
                resetClockPosition();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts or restarts the five-second hide countdown for the share button.
        showControls();
    }

    @Override
    public void onStart() {
        super.onStart();

        String name = "Sleep View";
        TMAnalytics.setCurrentScreen(name);

        // Keep the screen on while this view is visible
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity != null) {
            // Screen stays on while this view is visible; onStop clears the flag only when the
            // screen_lock setting is on.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Register for time change/tick messages
            timeReceiver = new TimeChangeReceiver();
            IntentFilter timeFilter = new IntentFilter();
            // The same receiver handles system minute ticks, clock changes and zone changes, plus
            // the app-local REFRESH_VIEWS broadcast; onStop unregisters it from both.
            timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
            timeFilter.addAction(Intent.ACTION_TIME_TICK);
            timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            activity.registerReceiver(timeReceiver, timeFilter);

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
            IntentFilter filter = new IntentFilter();
            filter.addAction("REFRESH_VIEWS");
            localBroadcastManager.registerReceiver(timeReceiver, filter);

            // Brightness is applied only when controls are visible. With saving on, the stored
            // level is restored; otherwise system brightness is mapped, e.g. 128 gives 0.5 + 0.32
            // = 0.82, and 255 gives about 1.14, which is clamped to 1. Failures are logged and
            // leave brightness unchanged.
            if (!controlsHidden) {
                try {
                    AppSettings settings = SettingsStore.getSettings(activity);
                    boolean saveBrightness = settings.getBooleanForKey("saveClockBrightness", false);
                    if (saveBrightness) {
                        float savedBrightness = settings.getFloatForKey("clockBrightnessValue", 1);
                        setBrightness(savedBrightness);
                    } else {
                        float brightnessLevel = Settings.System.getFloat(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                        setBrightness(0.5f + (brightnessLevel / 400.0f));
                    }
                } catch (Exception err) {
                    Log.e("SleepFragment", "Error retrieving brightness = " + err.getMessage());
                }
            }
        }

        // Draws the time and event immediately; the refresh timer's first run also fires at once.
        updateClockText();
        updateEventText(clockContainer);

        startRefreshTimer();
    }

    @Override
    public void onStop(){
        super.onStop();

        // Timers are cancelled first, so no tick or hide task posts work after the fragment stops.
        cancelRefreshTimer();
        cancelHideTimer();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity != null){
            if(timeReceiver != null){
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
                localBroadcastManager.unregisterReceiver(timeReceiver);
                // Unregistered from both the local manager and the activity, matching the two
                // registrations in onStart; nulling it keeps a repeated onStop from unregistering
                // again.
                activity.unregisterReceiver(timeReceiver);
                timeReceiver = null;
            }

            AppSettings settings = SettingsStore.getSettings(activity);
            boolean lockOn = settings.getBooleanForKey("screen_lock", true);
            if(lockOn) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        // Hands screen and button brightness back to the system.
        restoreBrightness();
        setButtonBrightness(-1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ad view in ad_container when the view hierarchy is torn down.
        destroyAd();
    }

    /**
     * Defaults to on; decides between the moving and fixed layout, per-tick drift, and whether the
     * share button auto-hides.
     */
    public boolean isPreventBurnEnabled() {
        AppSettings settings = SettingsStore.getSettings(getContext());
        return settings.getBooleanForKey("prevent_clock_burn", true);
    }


    public void destroyAd() {
        View view = getView();
        if(view == null){
            return;
        }

        ViewGroup adContainer = view.findViewById(BlockIds.ad_container);
        if(adContainer != null) {
            AppContext.getAdController().destroyAdView(adContainer);
        }
    }

    /**
     * -1 is the window's no-override value, which returns control to the system brightness.
     */
    public void restoreBrightness() {
        Activity activity = getActivity();
        if(activity != null){
            android.view.Window window = activity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = -1;
            window.setAttributes(layoutParams);
        }
    }

    /**
     * <p>Enables or disables the visibility of some UI elements on this
     * fragment such as the share button, date and event text.</p>
     * @param controlsHidden True to hide controls, False otherwise.
     */
    public void setControlsHidden(boolean controlsHidden) {
        this.controlsHidden = controlsHidden;

        if(clockContainer != null) {
            ImageButton buttonView = clockContainer.findViewById(BlockIds.share_button);
            if(buttonView != null) {
                boolean disableSocial = SettingsStore.getSettings(getContext()).getBooleanForKey("disable_social", false);
                // The share button also stays gone when social features are disabled or
                // showShareButton is false.
                buttonView.setVisibility((controlsHidden || disableSocial || !showShareButton) ? View.GONE : View.VISIBLE);
            }

            TextView dayText = clockContainer.findViewById(BlockIds.date_text);
            if(dayText != null){
                dayText.setVisibility(controlsHidden ? View.GONE : View.VISIBLE);
            }

            ViewGroup eventView = clockContainer.findViewById(BlockIds.event_container);
            if(eventView != null){
                eventView.setVisibility(controlsHidden ? View.GONE : View.VISIBLE);
            }

            // Drift offset is cleared and the layout redone, which switches the text parent
            // between 40% and full height.
            resetClockPosition();
            applyLayout(clockContainer, true);
            updateEventText(clockContainer);
        }
    }

    /**
     * <p>This will set the brightness of the fragment view.</p>
     * @param brightness 0.0f to 1.0f to control the brightness.
     */
    public void setBrightness(float brightness) {
        // Clamping happens before the activity check, so the stored and applied values stay within
        // 0..1.
        if(brightness > 1.0f){
            brightness = 1.0f;
        } else if(brightness < 0.0f){
            brightness = 0.0f;
        }

        Activity activity = getActivity();
        if(activity == null) {
            Log.d("SleepFragment", "Unable to set brightness, activity is null.");
            return;
        }

        AppSettings settings = SettingsStore.getSettings(getActivity());
        boolean saveBrightness = settings.getBooleanForKey("saveClockBrightness", false);
        // Saved on every call when saving is on, including each move event of a drag.
        if(saveBrightness){
            settings.setFloatForKey("clockBrightnessValue", brightness);
        }

        this.brightness = brightness;

        // The upper half of the range raises the window brightness above a small floor,
        // the lower half darkens the dim overlay.
        float windowBrightness = 0.05f;
        // Example: 0.75 gives 0.05 + 0.25 × 0.95 × 2 = 0.525; 1.0 gives exactly 1.0; any value at
        // or below 0.5 stays at the 0.05 floor.
        if (brightness > 0.5) {
            windowBrightness += ((brightness - 0.5f) * 0.95f) * 2.0f;
            if (windowBrightness > 1.0f) {
                windowBrightness = 1.0f;
            }
        }

        float dimAmount = 1.0f;
        // Example: 0.25 gives dimAmount 0.5, so the overlay alpha below is 230 − 115 = 115. A
        // value of 0 gives alpha 230, and at 0.5 or above dimAmount stays 1 and the overlay is
        // transparent.
        if(brightness < 0.5){
            dimAmount = 1.0f - ((0.5f - brightness) * 2.0f);
            if (dimAmount < 0.0f) {
                dimAmount = 0.0f;
            }
        }

        android.view.Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = windowBrightness;
        window.setAttributes(layoutParams);

        if (dimOverlay != null) {
            int alpha = (int) (230 - (dimAmount * 230));
            if (alpha > 230) {
                alpha = 230;
            }
            if (alpha < 0) {
                alpha = 0;
            }
            dimOverlay.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        }
    }

    /**
     * Writes the window's buttonBrightness field by reflection, then reapplies the attributes: 0
     * turns button lights off and -1 restores the system default. A lookup failure is logged, and
     * the attributes are reapplied anyway.
     */
    public void setButtonBrightness(float brightness) {
        Activity activity = getActivity();
        if(activity == null){
            Log.d("SleepFragment", "Unable to set button brightness, activity is null.");
            return;
        }

        android.view.Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        try {
            Field field = layoutParams.getClass().getField("buttonBrightness");
            field.set(layoutParams, brightness);
        } catch(Exception e) {
            Log.e("SleepFragment", "Error setting button brightness: " + e.getMessage());
        }

        window.setAttributes(layoutParams);
    }

    /**
     * Asks the shared ad controller to show an ad in the view's ad_container; does nothing before
     * the view exists.
     */
    public void showAd(){
        View view = getView();
        if(view == null){
            return;
        }

        ViewGroup adContainer = view.findViewById(BlockIds.ad_container);
        AppContext.getAdController().showAdView(adContainer);
    }

    // Lets the hide timer task reach the private hideButton().
    static void hideButtonNow(SleepFragment fragment) {
        fragment.hideButton();
    }

    /**
     * Runs 200 ms after a configuration change. It builds a clock for the new configuration, swaps
     * it in for the view tagged clock_root and re-derives the drift axis from newConfig. It clears
     * transitioning even when no clock could be built.
     */
    private void rebuildClock(Configuration newConfig) {
        if(clockContainer != null){
            int clockResource = isPreventBurnEnabled() ? LayoutIds.clock_moving : LayoutIds.clock_fixed;
            View newClockView = createClockView(clockResource, clockColor, clockContainer);
            if(newClockView != null){
                View oldClockView = clockContainer.findViewById(BlockIds.clock_root);
                if(oldClockView != null){
                    clockContainer.removeView(oldClockView);
                }

                clockContainer.addView(newClockView);
                applyLayout(newClockView, true);
                if(isPreventBurnEnabled()) {
                    burnOffset = 5;
                    movesVertically = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
                    resetClockPosition();
                }

                // Ensure controls are visible on config change
                showControls();
            }
        }

        transitioning = false;
    }

    private void refreshClock(){
        // Call this method periodically to handle elements that need to flash or update
        // during a second tick on the screen.
        updateClockText();
        shiftClock();
    }

    private void updateClockText() {
        if(clockContainer == null) {
            return;
        }

        updateClockViews(clockContainer);
    }


    /**
     * Touch handler for the whole fragment view; it always returns true, so the view consumes
     * every event.
     */
    private boolean handleTouch(View view, MotionEvent event) {
        // If we are in transition or our text color is animating we
        // must ignore touch events for the moment.
        if(transitioning){
            return true;
        }

        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        // With controls hidden, touches neither adjust brightness nor slide the clock.
        if(controlsHidden){
            return true;
        }

        // Any other touch brings the share button back and restarts its hide countdown.
        showControls();

        if(event.getAction() == MotionEvent.ACTION_DOWN){
            touchStartX = event.getX();
            touchStartY = event.getY();
            startBrightness = brightness;
            swiping = true;
        } else if(event.getAction() == MotionEvent.ACTION_MOVE){
            if(!swiping){
                return true;
            }

            float x = event.getX();
            float y = event.getY();

            float diffY = touchStartY - y;
            float diffX = touchStartX - x;
            // Drag scale is 60% of view height, at least 200 px. For a 1000 px view, dragging up
            // 300 px adds 300 / 600 = 0.5 to the starting brightness, and dragging down subtracts.
            float totalDiff = view.getHeight() * 0.60f;
            if(totalDiff < 200){
                totalDiff = 200;
            }

            float newBrightness = startBrightness + (diffY / totalDiff);
            brightness = newBrightness;
            setBrightness(newBrightness);

            // A sideways swipe needs under 50 px of vertical travel and over 100 px sideways:
            // finger moving left slides with -1, moving right with 1. The small vertical part has
            // already nudged the brightness.
            if(diffY < 50 && diffY > -50) {
                if(diffX > 100) {
                    slideClock(-1);
                    swiping = false;
                } else if(diffX < -100) {
                    slideClock(1);
                    swiping = false;
                }
            }

        } else if(event.getAction() == MotionEvent.ACTION_UP){
            swiping = false;
            // Lifting the finger turns the hardware button lights off; onStop resets them to the
            // system default.
            setButtonBrightness(0);
        }

        return true;
    }

    /**
     * Pushes the clock container below the status bar by setting its top margin to the top system
     * inset. Only MarginLayoutParams are adjusted, and the insets are passed on unconsumed.
     */
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        if (clockContainer == null) {
            return insets;
        }

        ViewGroup.LayoutParams params = clockContainer.getLayoutParams();
        if(params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
            mlp.topMargin = insets.getSystemWindowInsetTop();
            clockContainer.setLayoutParams(mlp);
        }

        return insets;
    }

    /**
     * Clears any drift translation on the clock's text parent, so it sits at its layout position.
     */
    private void resetClockPosition() {
        if(clockContainer != null) {
            ViewGroup rootView = clockContainer.findViewById(BlockIds.clock_text_parent);
            if (rootView != null) {
                float offsetX = rootView.getTranslationX();
                float offsetY = rootView.getTranslationY();
                if (offsetX != 0) {
                    rootView.setTranslationX(0);
                }

                if (offsetY != 0) {
                    rootView.setTranslationY(0);
                }
            }
        }
    }

    /**
     * Loads a typeface from assets under fonts/. Returns null for a null or empty name, a missing
     * context or a load failure, and callers then keep the default typeface.
     */
    private Typeface loadFont(String name) {
        Context context = getContext();
        if(name == null || name.length() == 0 || context == null) {
            return null;
        }

        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
        } catch (Exception e) {
            Log.e("SleepFragment", "Failed to load font: " + e.getMessage());
        }
        return typeface;
    }

    /**
     * Called each second; moves the text parent one step along the drift axis and zeroes the other
     * axis, reversing when the leading edge meets the container edge.
     */
    private void shiftClock() {
        if(clockContainer == null) {
            return;
        }
        if(controlsHidden) {
            return;
        }

        boolean preventBurn = isPreventBurnEnabled();
        if(!preventBurn || burnOffset == 0) {
            return;
        }

        ViewGroup rootView = clockContainer.findViewById(BlockIds.clock_text_parent);
        if(rootView == null){
            return;
        }

        if (movesVertically) {
            float bottomEdge = 0 + clockContainer.getHeight();
            float rootEdge = rootView.getY();
            float rootBottomEdge = rootEdge + rootView.getHeight();
            // The edge check comes before the move: e.g. in a 1000 px container, a 400 px parent
            // at y 600 has its bottom at 1000, so the step flips to -5 and this tick moves it to
            // 595.
            if(burnOffset > 0){
                if(rootBottomEdge >= bottomEdge){
                    burnOffset = -5;
                }
            } else {
                // Moving up or left, the step flips back once the top or left edge reaches 0.
                if(rootEdge <= 0) {
                    burnOffset = 5;
                }
            }

            float newPosition = rootView.getTranslationY() + burnOffset;
            rootView.setTranslationX(0);
            rootView.setTranslationY(newPosition);
        } else {
            float rightEdge = 0 + clockContainer.getWidth();
            float rootEdge = rootView.getX();
            float rootRightEdge = rootEdge + rootView.getWidth();
            if(burnOffset > 0){
                if(rootRightEdge >= rightEdge) {
                    burnOffset = -5;
                }
            } else {
                if(rootEdge <= 0) {
                    burnOffset = 5;
                }
            }

            float newPosition = rootView.getTranslationX() + burnOffset;
            rootView.setTranslationX(newPosition);
            rootView.setTranslationY(0);
        }
    }

    /**
     * Shows the pending timer event's short description, formatted for the device's 12/24-hour
     * setting, only while controls are visible. Otherwise it hides the container and clears the
     * text. The view must contain both event views.
     */
    private void updateEventText(View view) {
        if(view == null){
            return;
        }

        ViewGroup eventContainer = view.findViewById(BlockIds.event_container);
        TextView eventTextView = view.findViewById(BlockIds.event_text);

        Event event = findTimerEvent();
        if(event != null && controlsHidden == false){
            eventContainer.setVisibility(View.VISIBLE);
            boolean twentyFourTimeFormat = Utils.is24HourTime(getContext());
            eventTextView.setText(event.getShortDescription(twentyFourTimeFormat));
        } else {
            eventContainer.setVisibility(View.GONE);
            eventTextView.setText("");
        }
    }

    // Finds the first scheduled timer event with action 3 that has not fired yet.
    private Event findTimerEvent() {
        // Scanned in the engine's list order, so the first listed match wins.
        List<Event> scheduledEvents = WhiteNoiseEngine.sharedInstance(getActivity()).getScheduledTimerEvents();
        for (int i = 0; i < scheduledEvents.size(); i++) {
            Event event = scheduledEvents.get(i);
            if (DictionaryObject.getIntForKey(event.getEventExtras(), "eventAction", 0) == 3 && !event.hasTriggered()) {
                return event;
            }
        }
        return null;
    }

    /**
     * Inflates a clock layout detached from parent and colours each part. It fills in the time,
     * date and event, and sizes the text. Returns null when the fragment has no context or is not
     * added; callers add the view themselves.
     */
    private View createClockView(int layoutResource, int color, ViewGroup parent) {

        final Context context = getContext();
        if(context == null || isAdded() == false){
            Log.e("SleepFragment", "Failed to create clock! Not attached to activity!");
            return null;
        }

        AppSettings settings = SettingsStore.getSettings(context);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View clockView = layoutInflater.inflate(layoutResource, parent, false);

        AutoResizeTextView clockText = clockView.findViewById(BlockIds.clock_text);
        clockText.setTextColor(color);
        clockText.setMaxLines(1);
        // Auto-resize bounds of 12 to 300 in density units, converted to pixels; applyLayout
        // resets these same bounds.
        clockText.setMaxTextSize(Utils.getPixelFontSizeForDensitySize(getContext(), 300));
        clockText.setMinTextSize(Utils.getPixelFontSizeForDensitySize(getContext(), 12));
        clockText.setVisibility(View.VISIBLE);

        // Disable hardware acceleration on this view.
        clockText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // clockType 1 selects the digital face; any other value selects the thin face.
        int clockType = settings.getIntForKey("clockType", 0);
        if(clockType == 1) {
            Typeface digitalFont = loadFont("ds-digii.ttf");
            if(digitalFont != null) {
                clockText.setTypeface(digitalFont);
            }
        } else {
            Typeface thinFont = loadFont("roboto_thin.ttf");
            if(thinFont != null) {
                clockText.setTypeface(thinFont);
            }
        }

        TextView dateText = clockView.findViewById(BlockIds.date_text);
        dateText.setMaxLines(1);
        dateText.setTextColor(color);
        dateText.setVisibility(controlsHidden ? View.GONE : View.VISIBLE);

        TextView eventTextView = clockView.findViewById(BlockIds.event_text);
        ImageView eventImageView = clockView.findViewById(BlockIds.event_icon);
        eventTextView.setTextColor(color);
        eventTextView.setMaxLines(1);
        eventTextView.setEllipsize(TextUtils.TruncateAt.END);
        // Multiply tint recolours the icon with the clock colour.
        eventImageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        updateEventText(clockView);

        ImageButton imageButton = clockView.findViewById(BlockIds.share_button);
        imageButton.setBackgroundResource(android.R.color.transparent);
        imageButton.setOnClickListener(clickListener);
        imageButton.setImageResource(DrawableIds.ic_share);
        imageButton.setColorFilter(clockColor, PorterDuff.Mode.MULTIPLY);

        boolean disableSocial = settings.getBooleanForKey("disable_social", false);
        imageButton.setVisibility((controlsHidden || disableSocial || !showShareButton) ? View.GONE : View.VISIBLE);

        updateClockViews(clockView);
        applyLayout(clockView, true);

        return clockView;
    }

    private void updateClockViews(View clockView){
        if(clockView == null){
            return;
        }

        TextView clockText = (AutoResizeTextView) clockView.findViewById(BlockIds.clock_text);
        TextView dateText = clockView.findViewById(BlockIds.date_text);
        if(clockText == null || dateText == null){
            return;
        }

        // Update the time
        Calendar calendar = Calendar.getInstance();
        Date time = calendar.getTime();
        // Lower-cased so the meridiem appears as am or pm, which the 'm' search below relies on.
        String timeStr = timeFormat.format(time).toLowerCase();

        SpannableString spannableString = new SpannableString(timeStr);
        String dateStr = dateFormat.format(time);

        AppSettings settings = SettingsStore.getSettings(getActivity());
        boolean is24HourTime = Utils.is24HourTime(getActivity());
        boolean showSeconds = settings.getBooleanForKey("clock_show_seconds", false);
        boolean showMeridiem = settings.getBooleanForKey("clock_show_meridiem", false);

        // Without seconds the colon pulses: blinkOn alternates each tick between alpha 128 and 255
        // in the clock colour.
        if(showSeconds == false) {
            int red = Color.red(clockColor);
            int blue = Color.blue(clockColor);
            int green = Color.green(clockColor);

            int colonColor;
            if(blinkOn){
                colonColor = Color.argb(128, red,green, blue);
            } else {
                colonColor = Color.argb(255, red,green, blue);
            }

            int colonIndex = timeStr.indexOf(":");
            spannableString.setSpan(new ForegroundColorSpan(colonColor), colonIndex, colonIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if(showMeridiem && !is24HourTime){
            // For 9:41pm the last 'm' is at index 5, so characters 4–5 (the "pm") are shrunk to
            // 15% and made bold.
            int amPmIndex = timeStr.lastIndexOf('m');
            if(amPmIndex >= 0) {
                RelativeSizeSpan amPmSpan = new RelativeSizeSpan(0.15f);
                spannableString.setSpan(amPmSpan, amPmIndex - 1, amPmIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                StyleSpan amPmStyleSpan = new StyleSpan(Typeface.BOLD);
                spannableString.setSpan(amPmStyleSpan, amPmIndex - 1, amPmIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        clockText.setText(spannableString);
        dateText.setText(dateStr);
    }

    /**
     * Acts only on AutoResizeTextView and leaves other TextViews untouched. Bounds are density
     * sizes converted to pixels; the size is then reset and, if asked, recomputed now.
     */
    private void resizeText(TextView textView, float minSize, float maxSize, boolean resize){
        if(textView != null && textView instanceof AutoResizeTextView){
            AutoResizeTextView autoResizeTextView = (AutoResizeTextView) textView;
            autoResizeTextView.setMaxTextSize(Utils.getPixelFontSizeForDensitySize(getContext(), maxSize));
            autoResizeTextView.setMinTextSize(Utils.getPixelFontSizeForDensitySize(getContext(), minSize));
            autoResizeTextView.resetTextSize();
            autoResizeTextView.setMaxLines(1);

            if(resize){
                autoResizeTextView.resizeText();
            }
        }
    }

    private void applyLayout(View rootView, boolean resize){
        if(rootView == null){
            return;
        }

        ViewGroup textParent = rootView.findViewById(BlockIds.clock_text_parent);
        if(textParent != null){
            PercentRelativeLayout.LayoutParams parentParams = (PercentRelativeLayout.LayoutParams) textParent.getLayoutParams();

            final int layoutOrientation = Utils.getLayoutOrientation(getContext());
            // The text parent takes the full height in landscape or with controls hidden,
            // otherwise 40%.
            parentParams.getPercentLayoutInfo().heightPercent = (layoutOrientation == Configuration.ORIENTATION_LANDSCAPE || controlsHidden) ? 1.0f : 0.4f;
            textParent.setLayoutParams(parentParams);
        }

        TextView clockText = (AutoResizeTextView) rootView.findViewById(BlockIds.clock_text);
        // Clock text may range from 12 to 300; event and date text from 12 to 20.
        resizeText(clockText, 12, 300, resize);

        TextView eventTextView = rootView.findViewById(BlockIds.event_text);
        resizeText(eventTextView, 12, 20, resize);

        TextView dateText = rootView.findViewById(BlockIds.date_text);
        resizeText(dateText, 12, 20, resize);
    }

    /**
     * Clamps the index to -1..size-1 (e.g. 12 becomes 7 with the eight-colour palette), resolves
     * the colour, and saves both index and colour.
     */
    private void setClockColor(int index){
        colorIndex = index;
        if(colorIndex < -1){
            colorIndex = -1;
        } else if(colorIndex >= colorList.size()){
            colorIndex = colorList.size() - 1;
        }

        try{
            // -1 takes the tint of the scene currently playing; any exception falls back to white
            // at palette index 0.
            if(colorIndex == -1) {
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                ScenePlay scenePlay = engine.getPlayItem();
                clockColor = SoundInfoUtils.getTintColorForScene(getActivity(), scenePlay.scene());
            } else {
                clockColor = (Integer) colorList.get(colorIndex);
            }
        } catch(Exception e) {
            Log.e("SleepFragment", "Failed to change clock color: " + e.getMessage());
            clockColor = Color.WHITE;
            colorIndex = 0;
        }

        // Save values to settings store
        AppSettings settings = SettingsStore.getSettings(getActivity());
        settings.setIntForKey("clock_color_index", colorIndex);
        settings.setIntForKey("clock_color", clockColor);
    }

    /**
     * Steps through -1 and every palette index with wrap-around: with eight colours, forward from
     * 7 goes to -1 and backward from -1 goes to 7.
     */
    private void cycleColor(int direction){
        colorIndex = colorIndex + direction;
        if(colorIndex < -1) {
            colorIndex = colorList.size() - 1;
        } else if(colorIndex >= colorList.size()){
            colorIndex = -1;
        }

        setClockColor(colorIndex);
    }

    /**
     * Replaces the clock with a new view in the next colour, animating the old one out and the new
     * one in. transitioning is set here and cleared only when the in-animation ends; that also
     * restarts the refresh timer stopped here.
     */
    private void slideClock(int direction) {
        if(clockContainer == null) {
            return;
        }

        if(transitioning){
            return;
        }
        transitioning = true;
        cancelRefreshTimer();

        // Reset the colon blink state.
        blinkOn = false;

        // Cycle color and apply to clock color.
        if(direction != 0) {
            cycleColor(direction);
        }

        // Create the new clock view.
        int clockResource = isPreventBurnEnabled() ? LayoutIds.clock_moving : LayoutIds.clock_fixed;
        final View newClockView = createClockView(clockResource, clockColor, clockContainer);

        // Apply new animations
        Animation inAnimation = null;
        Animation outAnimation = null;
        // -1 (left swipe) enters from the right and leaves to the left, 1 does the reverse, and 0
        // cross-fades. fillAfter holds the old view at its end state until it is removed.
        if(direction == -1) {
            inAnimation = AnimationUtils.loadAnimation(getContext(), AnimIds.slide_in_right);
            outAnimation = AnimationUtils.loadAnimation(getContext(), AnimIds.slide_out_left);
            outAnimation.setFillAfter(true);
        } else if(direction == 1) {
            inAnimation = AnimationUtils.loadAnimation(getContext(), AnimIds.slide_in_left);
            outAnimation = AnimationUtils.loadAnimation(getContext(), AnimIds.slide_out_right);
            outAnimation.setFillAfter(true);
        } else {
            inAnimation = AnimationUtils.loadAnimation(getContext(), AnimIds.fade_in);
            outAnimation = AnimationUtils.loadAnimation(getContext(), AnimIds.fade_out);
            outAnimation.setFillAfter(true);
        }

        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Refreshes the new view's text and layout as its entry animation begins.
                updateClockViews(newClockView);
                applyLayout(newClockView, true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posted to uiHandler instead of running inside the animation callback; restarts
                // ticking, brings the share button back and reopens touch handling.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startRefreshTimer();
                        showControls();
                        transitioning = false;
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Make sure to clear out old view after out animation
        final View oldClockView = clockContainer.findViewById(BlockIds.clock_root);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removed only once the out-animation finishes, so the old clock stays visible
                // while sliding away.
                if(clockContainer != null && oldClockView != null) {
                    clockContainer.removeView(oldClockView);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Add the new clock to the view
        clockContainer.addView(newClockView);

        // Start animations...
        if(newClockView != null) {
            newClockView.startAnimation(inAnimation);
        }

        if(oldClockView != null) {
            oldClockView.startAnimation(outAnimation);
        }
    }

    /**
     * Recolours an existing clock tree in place, used when the scene tint changes without
     * rebuilding the view.
     */
    private void updateColors(View clockView, int color){
        if(clockView == null){
            return;
        }

        AutoResizeTextView textView = clockView.findViewById(BlockIds.clock_text);
        textView.setTextColor(color);

        TextView dateText = clockView.findViewById(BlockIds.date_text);
        dateText.setTextColor(color);

        TextView eventTextView = clockView.findViewById(BlockIds.event_text);
        ImageView eventImageView = clockView.findViewById(BlockIds.event_icon);
        eventTextView.setTextColor(color);
        eventImageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        ImageButton imageButton = clockView.findViewById(BlockIds.share_button);
        imageButton.setColorFilter(clockColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Fades the share button out and leaves it INVISIBLE rather than GONE; INVISIBLE is the state
     * showControls checks before fading it back in. Skipped when detached, without burn
     * prevention, or with controls hidden.
     */
    private void hideButton(){
        if(!isAdded()){
            return;
        }

        if(clockContainer == null){
            return;
        }

        boolean preventBurn = isPreventBurnEnabled();
        if(!preventBurn || controlsHidden){
            return;
        }

        final ImageButton button = clockContainer.findViewById(BlockIds.share_button);
        final Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), AnimIds.fade_out);
        fadeOut.setFillAfter(true);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                button.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        button.startAnimation(fadeOut);
    }

    /**
     * If the button is invisible it fades in, and the hide countdown starts when the fade ends.
     * Otherwise the countdown simply restarts, so each touch postpones hiding by five seconds.
     */
    private void showControls() {
        if(!isAdded() || clockContainer == null){
            return;
        }

        if(!isPreventBurnEnabled() || controlsHidden){
            return;
        }

        final ImageButton button = clockContainer.findViewById(BlockIds.share_button);
        if(button.getVisibility() == View.INVISIBLE) {
            final Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), AnimIds.fade_in);
            fadeIn.setFillAfter(true);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    button.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    scheduleHide();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            button.startAnimation(fadeIn);
        } else {
            scheduleHide();
        }
    }

    /**
     * Nulled after cancelling so the receiver can tell the timer is not running.
     */
    private void cancelRefreshTimer() {
        if(refreshTimer != null){
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    private void cancelHideTimer() {
        if(hideTimer != null){
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    /**
     * Replaces any running timer with one that fires immediately and then every 1000 ms at a fixed
     * rate. Each run flips blinkOn on the timer thread and posts refreshRunnable to uiHandler for
     * the view work.
     */
    private void startRefreshTimer(){
        cancelRefreshTimer();

        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                blinkOn = !blinkOn;
                uiHandler.post(refreshRunnable);
            }
        }, 0, 1000);
    }

    /**
     * A new Timer is made each time because a cancelled Timer cannot schedule again; the task
     * fires once, 5000 ms later.
     */
    private void scheduleHide() {
        cancelHideTimer();

        hideTimer = new Timer();
        hideTimer.schedule(new HideButtonTask(this), 5000);
    }

    /**
     * Share-button click: needs an attached fragment and a network connection, with a toast when
     * offline. It restarts the hide countdown, then shares the currently playing scene.
     */
    private void shareScene(View view) {
        if(!isAdded()){
            Log.d("SleepFragment", "Ignoring click, fragment not yet added");
            return;
        }

        FragmentActivity activity = getActivity();
        if(activity == null){
            return;
        }

        final boolean online = Utils.isOnline(activity);
        if(!online){
            String message = getString(PanelIds.no_connection);
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            return;
        }

        showControls();

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());
        ScenePlay scenePlay = engine.getPlayItem();
        WhiteNoiseShare.performShareMessage(getActivity(), scenePlay.scene(), true);
    }

    /**
     * Registered in onStart for system time broadcasts and the local REFRESH_VIEWS action.
     */
    public class TimeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(action == null) {
                return;
            }

            if(action.equals(Intent.ACTION_TIME_TICK) ||
                    action.equals(Intent.ACTION_TIME_CHANGED) ||
                    action.equals(Intent.ACTION_TIMEZONE_CHANGED)){

                updateClockText();
                // Restarting resets the one-second schedule to this moment, but only if the timer
                // is running and no swap is in progress.
                if(refreshTimer != null && transitioning == false) {
                    startRefreshTimer();
                }
            } else if(action.equalsIgnoreCase("REFRESH_VIEWS")){
                // Only scene-tint mode (index -1) follows the playing scene. When that tint
                // differs from clockColor, the colour is re-resolved, saved and applied to the
                // existing views.
                if(colorIndex == -1 && transitioning == false) {
                    WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                    ScenePlay scenePlay = engine.getPlayItem();
                    int currentSceneColor = SoundInfoUtils.getTintColorForScene(getActivity(), scenePlay.scene());
                    if (currentSceneColor != clockColor) {
                        setClockColor(colorIndex);
                        updateColors(clockContainer, clockColor);
                        updateClockText();
                    }
                }
            }
        }
    }
}

/*
 * Full-screen night clock whose time label is refreshed by a one-second ticker and by system time
 * broadcasts, with the colon pulsing between half and full alpha. With burn prevention on, the
 * time label drifts up and down between the status bar and the date label. Touches on the root
 * view turn vertical drags into a two-stage brightness (window brightness plus a black overlay)
 * and horizontal swipes into an animated change of clock color. onCreateView builds the views and
 * restores the saved color. onStart applies brightness, tint and visibility, registers the time
 * receiver and starts the ticker, and onStop undoes each of these. clockColor, blinkPhase and
 * brightness are shared by updateTime, setBrightness and the swipe animation.
 */
package com.zenvira.core.app;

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
import android.provider.Settings;
import android.support.v4.b.s;
import android.support.v4.b.t;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.helpers.GAHelper;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.whitenoise.library.ScheduledEvent;
import com.zenvira.whitenoise.library.ShareHelper;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.pro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a simple clock. The color of the clock can be changed by swiping to the right or left.
 * The brightness of the screen can be adjusted by swiping up or down.
 */
public class SleepFragment extends s {

    private static final String TAG = "SleepFragment";
    /**
     * Logical brightness in the range 0..1. setBrightness maps it onto window brightness and the
     * dim overlay, and a vertical drag measures its change from the value captured at touch-down.
     */
    private float brightness = 1.0f;
    /**
     * While true, touches are ignored entirely, the date label, share button and alarm status stay
     * hidden, and onStart does not reapply brightness.
     */
    private boolean socialSuppressed = false;
    /**
     * Receives work posted from Timer threads and animation callbacks, so view changes run on the
     * thread that created this object.
     */
    private Handler handler = new Handler();
    /**
     * Each flag is set when its slide animation starts and cleared when it ends; swipeClock
     * refuses to begin while either is set, so only one color transition runs at a time.
     */
    private boolean slideInProgress = false;
    private boolean slideOutProgress = false;
    /**
     * Current opaque clock color, applied to the labels, the alarm icon and the share button tint,
     * and saved under clock_color by swipeClock.
     */
    private int clockColor = Color.WHITE;
    /**
     * Filled with eight colors in onCreate; swipes step through it in order and wrap at both ends.
     */
    private ArrayList<Integer> colorPalette = new ArrayList<Integer>();
    /**
     * Position of clockColor in colorPalette; it is left unchanged when setColor receives a color
     * that is not in the palette.
     */
    private int colorIndex = 0;
    /**
     * Toggled once per tick; true draws the colon at alpha 128 and false at alpha 255.
     */
    private boolean blinkPhase = false;
    private Runnable tickRunnable;
    /**
     * Timer that drives the blink and refresh; startTicker replaces it and onStop cancels it.
     */
    private Timer tickTimer;
    /**
     * One-shot 5000 ms timer that fades out the date label and share button; each
     * resetSocialButtons call restarts it and onStop cancels it.
     */
    private Timer socialHideTimer = null;
    /**
     * Pixels added to the time label's top margin on each burn-prevention shift: +5 moves the
     * label down and -5 moves it up.
     */
    private int clockOffset = 5;
    /**
     * Number of shifts since the last direction reversal; the edge bounds are checked only once it
     * exceeds 4.
     */
    private int burnShiftCounter = 0;
    private TimeChangeReceiver timeReceiver;

    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat;

    /**
     * Position and brightness captured at ACTION_DOWN. MOVE events measure the drag against these,
     * and swiping goes false after one color change or at ACTION_UP.
     */
    private float touchStartX = 0;
    private float touchStartY = 0;
    private float touchStartBrightness = 1.0f;
    private boolean swiping = false;

    /**
     * Black overlay whose alpha setBrightness raises below the halfway brightness; it stays null
     * when the layout lacks it.
     */
    private View dimView = null;

    /**
     * When false, the share button is set GONE in both onCreateView and onStart.
     */
    private boolean socialAllowed = true;

    /**
     * adView is moved out of adParent into this screen's ad container while the view exists;
     * restoreAd hands it back to adParent.
     */
    private View adView = null;
    private ViewGroup adParent = null;

    /**
     * Both listeners return true, so onTouchEvent reports taps and flings as consumed and the
     * touch listener skips its own DOWN/MOVE/UP handling for those events.
     */
    private GestureDetector gestureDetector = new GestureDetector(getActivity(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // The tap is passed on to the activity's own touch handling.
                    getActivity().onTouchEvent(e);
                    return true;
                }
            }
    );

    /**
     * Refreshes the clock immediately on the minute tick broadcast and whenever the system time or
     * time zone changes.
     */
    public class TimeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(Intent.ACTION_TIME_TICK) || action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                    updateTime();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ticker posts this runnable through handler, so updateTime touches the views outside
        // the Timer thread.
        tickRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                updateTime();
            }
        };

        // Populate the color palette
        colorPalette.add(Color.WHITE);
        colorPalette.add(Color.GREEN);
        colorPalette.add(Color.MAGENTA);
        colorPalette.add(Color.BLUE);
        colorPalette.add(Color.YELLOW);
        colorPalette.add(0xFFFFa500);
        colorPalette.add(Color.RED);
        colorPalette.add(0xFF80CFF0);
    }

    /**
     * Replaces the clock container with a freshly inflated copy drawn in the next palette color,
     * sliding the copy in while the old container slides out. A direction of -1 (finger moved
     * left) slides the old container out to the left and steps back one color; any other value
     * slides it right and steps forward. The method returns early while a slide runs, or when the
     * activity, the view or SleepView is missing.
     */
    private void swipeClock(int direction) {
        if (slideInProgress || slideOutProgress) {
            Log.d(TAG, "Skipping color change, already animating.");
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            Log.d(TAG, "Skipping animated color change, activity is null");
            return;
        }
        View rootView = getView();
        if (rootView == null) {
            Log.d(TAG, "Skipping animated color change, view is null");
            return;
        }
        RelativeLayout sleepView = (RelativeLayout)rootView.findViewById(R.id.SleepView);
        if (sleepView == null) {
            Log.d(TAG, "Skipping animated color change, sleepView is null");
            return;
        }

        // Get relative components
        RelativeLayout container = (RelativeLayout)sleepView.findViewById(R.id.SleepContainer);
        ImageButton shareButton = (ImageButton)sleepView.findViewById(R.id.SleepView_ShareButton);
        ImageView alarmImage = (ImageView)sleepView.findViewById(R.id.Sleep_AlarmImage);
        TextView alarmText = (TextView)sleepView.findViewById(R.id.Sleep_StatusMessage);
        AutoResizeTextView timeLabel = (AutoResizeTextView)sleepView.findViewById(R.id.Sleep_TimeLabel);
        TextView dateLabel = (TextView)sleepView.findViewById(R.id.SleepView_DateLabel);

        // Load the sliding animations based on the swipe direction
        Animation slideInAnimation = null;
        Animation slideOutAnimation = null;
        if (direction == -1) {
            slideInAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right);
            slideOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left);
            // Keeps the outgoing container at its off-screen end position until it is removed, so
            // it does not jump back into place after the animation.
            slideOutAnimation.setFillAfter(true);
        } else {
            slideInAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left);
            slideOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_out_right);
            slideOutAnimation.setFillAfter(true);
        }

        // Cycle the color in the specified direction
        cycleColor(direction);
        updateTime();

        // Save the new color and color index
        AppPreferences prefs = AppPreferences.sharedInstance(getActivity());
        prefs.putInt("clock_color", clockColor);
        prefs.putInt("clock_color_index", colorIndex);

        // Inflate another sleep view from xml to capture the state of the new clock
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent only so its container can be borrowed. The fresh layout holds
        // none of the runtime state, so text, visibility and colors are copied over from the live
        // views below.
        RelativeLayout sleepView2 = (RelativeLayout)inflater.inflate(R.layout.sleepview, null);
        RelativeLayout container2 = (RelativeLayout)sleepView2.findViewById(R.id.SleepContainer);

        // Create the new share button that will be part of the animation
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(shareButton.getLayoutParams());
        params.gravity = Gravity.CENTER;
        final ImageButton newShareButton = (ImageButton)sleepView2.findViewById(R.id.SleepView_ShareButton);
        newShareButton.setBackgroundResource(android.R.color.transparent);
        newShareButton.setOnClickListener(shareClickListener);
        newShareButton.setTag(shareButton.getTag());
        newShareButton.setLayoutParams(params);
        newShareButton.setEnabled(shareButton.isEnabled());
        newShareButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        newShareButton.setVisibility(shareButton.getVisibility());
        newShareButton.setPadding(0,0,0,0);
        newShareButton.setImageResource(R.drawable.button_share_selector);
        newShareButton.setColorFilter(clockColor, PorterDuff.Mode.MULTIPLY);

        // Create the alarm text views and image so they can be part of the animation
        TextView newAlarmText = (TextView)sleepView2.findViewById(R.id.Sleep_StatusMessage);
        ImageView newAlarmImage = (ImageView)sleepView2.findViewById(R.id.Sleep_AlarmImage);
        AutoResizeTextView newTimeLabel = (AutoResizeTextView)sleepView2.findViewById(R.id.Sleep_TimeLabel);
        TextView newDateLabel = (TextView)sleepView2.findViewById(R.id.SleepView_DateLabel);

        // Update the new views with the new color information
        newTimeLabel.setTextColor(clockColor);
        newTimeLabel.setText(timeLabel.getText());
        newTimeLabel.setTypeface(timeLabel.getTypeface());
        newTimeLabel.setMaxLines(1);
        newTimeLabel.setMinTextSize(timeLabel.getMinTextSize());
        newTimeLabel.setLayerType(timeLabel.getLayerType(), null);
        // Without burn prevention the copied label is centered, matching shiftClock's else branch.
        // With burn prevention, the old label's shifted top margin is not copied, so the drift
        // continues from the layout's margin.
        if (!isBurnPreventionEnabled()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)newTimeLabel.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        }
        newDateLabel.setTextColor(clockColor);
        newDateLabel.setText(dateLabel.getText());
        newDateLabel.setVisibility(dateLabel.getVisibility());

        newAlarmText.setText(alarmText.getText());
        newAlarmText.setTextColor(clockColor);
        newAlarmText.setVisibility(alarmText.getVisibility());
        newAlarmImage.setColorFilter(clockColor, PorterDuff.Mode.MULTIPLY);
        newAlarmImage.setVisibility(alarmImage.getVisibility());

        // Move the next container view to the root holder so it can be animated over the old
        sleepView2.removeView(container2);
        sleepView.addView(container2, 0);

        // Make it happen
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                slideInProgress = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The final updates are posted instead of being run inside the end callback, which
                // executes while the view tree is being drawn.
                handler.post(new Runnable() {
                    public void run() {
                        newShareButton.setImageResource(R.drawable.button_share_selector);
                        newShareButton.setColorFilter(clockColor, PorterDuff.Mode.MULTIPLY);

                        slideInProgress = false;
                        // Restarts the hide timer, so the share button and date label stay up for
                        // 5 s after the swap.
                        resetSocialButtons();
                        Utils.setImmersiveMode(getActivity(), true);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                slideOutProgress = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.post(new Runnable() {
                    public void run() {
                        // The old container is removed through a post for the same reason; its
                        // fill-after state keeps it off-screen until then.
                        sleepView.removeView(container);
                    }
                });
                slideOutProgress = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Start both animations
        container2.startAnimation(slideInAnimation);
        container.startAnimation(slideOutAnimation);
    }

    /**
     * Moves colorIndex by step and wraps one position past either end. With the eight-color
     * palette, -1 from 0 gives 7 and +1 from 7 gives 0. A step of 3 from 6 reaches 9 and resets to
     * 0 rather than 1.
     */
    private void cycleColor(int step) {
        colorIndex += step;
        if (colorIndex < 0) {
            colorIndex = colorPalette.size() - 1;
        } else if (colorIndex >= colorPalette.size()) {
            colorIndex = 0;
        }
        clockColor = colorPalette.get(colorIndex);
    }

    /**
     * Sets the color and finds its first palette position by linear search. A color that does not
     * match leaves colorIndex where it was, so the next swipe continues from that older index.
     */
    private void setColor(int color) {
        clockColor = color;
        for (int i = 0; i < colorPalette.size(); i++) {
            int value = colorPalette.get(i);
            if (clockColor == value) {
                colorIndex = i;
                break;
            }
        }
    }

    /**
     * Ignores clicks before the screen is added or while there is no activity, and shows a toast
     * when offline. Otherwise it restarts the hide timer, so the buttons do not fade during
     * sharing, and shares the engine's current sound.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!isAdded()) {
                Log.d("SleepFragment", "Ignoring click, fragment not yet added");
                return;
            }

            // Get the activity context
            t context = getActivity();
            if (context == null) {
                return;
            }

            // Check if the device is online
            if(!Utils.isOnline(context))
            {
                Toast.makeText(context, getString(R.string.error_social_offline), Toast.LENGTH_SHORT).show();
                return;
            }

            // Reset the hide timer
            resetSocialButtons();

            // Start sharing
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
            ShareHelper.shareSound(getActivity(), engine.getCurrentSound(), true);
        }
    };

    /**
     * Returns the first event from getEvents(1) whose eventAction extra equals 3 and that has not
     * expired, or null when none matches. A missing extra reads as 0 and does not match.
     */
    private ScheduledEvent findActiveAlarm()
    {
        final List<ScheduledEvent> data = (WhiteNoiseEngine.sharedInstance(getActivity())).getEventDatabase().getEvents(1);
        ScheduledEvent resultAlarm = null;
        for(int i = 0; i < data.size(); i++) {
            ScheduledEvent alarm = data.get(i);
            int event = ScheduledEvent.getIntValue(alarm.getExtras(), "eventAction", 0);
            if(event == 3 && alarm.isExpired() == false) {
                resultAlarm = alarm;
                break;
            }
        }

        return resultAlarm;
    }

    /**
     * Formats the current time and date and recolors only the colon, using clockColor at alpha 128
     * or 255 depending on blinkPhase, so the colon pulses once per tick. shiftClock runs after
     * each refresh and checks for a view itself.
     */
    private void updateTime() {
        View root = getView();
        if (root != null)
        {
            final Date dt = Calendar.getInstance().getTime();
            String timeString = timeFormat.format(dt);
            String dateString = dateFormat.format(dt);

            int red = Color.red(clockColor);
            int green = Color.green(clockColor);
            int blue = Color.blue(clockColor);
            int color = blinkPhase ? Color.argb(128, red, green, blue) : Color.argb(255, red, green, blue);
            // Both patterns applied in onCreateView contain a colon, and the span below depends on
            // finding one. For example, "7:05" gives index 1 and a span over characters 1..2.
            int colonLocation = timeString.indexOf(":");

            ForegroundColorSpan fsc = new ForegroundColorSpan(color);
            Spannable spannable = new SpannableString(timeString);
            spannable.setSpan(fsc, colonLocation, colonLocation + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            AutoResizeTextView timeLabel = (AutoResizeTextView)root.findViewById(R.id.Sleep_TimeLabel);
            timeLabel.setText(spannable);

            TextView dateLabel = (TextView)root.findViewById(R.id.SleepView_DateLabel);
            dateLabel.setText(dateString);
        }

        shiftClock();
    }

    /**
     * Any earlier timer is cancelled first, so repeated onStart calls do not stack tickers. The
     * first tick comes after 1000 ms and then one every 1000 ms. Each tick toggles blinkPhase on
     * the Timer thread and posts the refresh to handler.
     */
    private void startTicker() {
        stopTicker();

        tickTimer = new Timer();
        tickTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                blinkPhase = !blinkPhase;
                handler.post(tickRunnable);
            }
        }, 1000, 1000);
    }

    private void stopTicker() {
        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer = null;
        }
    }

    /**
     * With burn prevention on, each call moves the time label 5 px in the direction of clockOffset
     * by changing its top margin, so at one call per tick it travels 5 px per second. With it off,
     * the label is centered in its parent instead.
     */
    private void shiftClock() {
        View root = getView();
        if (root != null)
        {
            TextView timeLabel = (TextView)root.findViewById(R.id.Sleep_TimeLabel);
            LinearLayout statusBar = (LinearLayout)root.findViewById(R.id.Sleep_StatusBar);
            TextView dateLabel = (TextView)root.findViewById(R.id.SleepView_DateLabel);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)timeLabel.getLayoutParams();
            if (isBurnPreventionEnabled()) {
                params.setMargins(params.leftMargin, params.topMargin + clockOffset, params.rightMargin, params.bottomMargin);
                timeLabel.setLayoutParams(params);

                burnShiftCounter++;
                // After more than four shifts, at least 25 px of travel, the label's edges are
                // compared with the status bar's bottom and the date label's top. getTop and
                // getBottom come from the last completed layout, so they do not yet include the
                // margin just set.
                if (burnShiftCounter > 4) {
                    int top = statusBar.getBottom();
                    int bottom = dateLabel.getTop();
                    int start = timeLabel.getTop();
                    int end = timeLabel.getBottom();
                    // The label has reached the status bar while moving up, so it turns downward;
                    // the opposite branch turns it upward when it reaches the date label.
                    if (clockOffset <= 0 && start <= top) {
                        // Reverse direction
                        clockOffset = 5;
                        burnShiftCounter = 0;
                    } else if (clockOffset > 0 && end >= bottom) {
                        // Reverse direction
                        clockOffset = -5;
                        burnShiftCounter = 0;
                    }
                }
            } else {
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                timeLabel.setLayoutParams(params);
            }
        }
    }

    /**
     * Shows the date label and share button and schedules them to fade out 5 s later. Does nothing
     * while suppressed or when burn prevention is off, so without burn prevention they are not
     * auto-hidden. Each call cancels the pending timer, so the fade-out comes 5 s after the last
     * call.
     */
    private void resetSocialButtons() {
        if(socialSuppressed)
            return;

        // Check if prevent clock burn is disabled
        if (!isBurnPreventionEnabled()) {
            return;
        }

        // Make sure the view is alive
        View root = getView();
        if (root == null) {
            Log.d("SleepFragment", "Skipping reset social buttons, view is null");
            return;
        }

        // Get the relative layout for this screen
        final RelativeLayout sleepView = (RelativeLayout)root.findViewById(R.id.SleepView);
        if (sleepView == null) {
            Log.d("SleepFragment", "Skipping reset social buttons, sleepView is null");
            return;
        }

        // Get the views that will be animated
        final TextView dateLabel = (TextView)sleepView.findViewById(R.id.SleepView_DateLabel);
        final ImageButton shareButton = (ImageButton)sleepView.findViewById(R.id.SleepView_ShareButton);

        // Fade in the elements if they are not visible
        if (dateLabel.getVisibility() == View.INVISIBLE || shareButton.getVisibility() == View.INVISIBLE) {
            Animation fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            fadeAnimation.setFillAfter(true);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    TextView dateLabel = (TextView)sleepView.findViewById(R.id.SleepView_DateLabel);
                    ImageButton shareButton = (ImageButton)sleepView.findViewById(R.id.SleepView_ShareButton);
                    // A GONE date label stays GONE; only an INVISIBLE one is revealed.
                    if (dateLabel.getVisibility() != View.GONE) {
                        dateLabel.setVisibility(View.VISIBLE);
                    }
                    shareButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

            });
            dateLabel.startAnimation(fadeAnimation);
            shareButton.startAnimation(fadeAnimation);
        }

        // Kill existing hide timer
        if (socialHideTimer != null) {
            socialHideTimer.cancel();
            socialHideTimer = null;
        }

        // Restart hide timer
        socialHideTimer = new Timer();
        // The TimerTask runs on the Timer's own thread, so the fade is moved onto the UI thread.
        // The activity is checked again there because it can go away during the 5 s wait.
        socialHideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            t myActivity = getActivity();
                            if (myActivity != null) {
                                final TextView dateLabel = (TextView) sleepView.findViewById(R.id.SleepView_DateLabel);
                                final ImageButton shareButton = (ImageButton) sleepView.findViewById(R.id.SleepView_ShareButton);
                                Animation fadeAnimation = AnimationUtils.loadAnimation(myActivity, R.anim.fade_out);
                                fadeAnimation.setFillAfter(true);
                                fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // As in the fade-in, a GONE date label is left GONE
                                        // instead of becoming INVISIBLE.
                                        if (dateLabel.getVisibility() != View.GONE) {
                                            dateLabel.setVisibility(View.INVISIBLE);
                                        }
                                        shareButton.setVisibility(View.INVISIBLE);
                                    }

                                });

                                dateLabel.startAnimation(fadeAnimation);
                                shareButton.startAnimation(fadeAnimation);
                            }
                        }
                    });
                }
            }
        }, 5000);
    }

    public void onStart() {
        super.onStart();

        GAHelper.sendView("Sleep View");

        // Keep Screen On Setup
        final android.support.v7.app.e activity = (android.support.v7.app.e)getActivity();
        // Stops the screen from timing out while the clock is shown; onStop clears this only when
        // screen_lock is true.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Enable immersive mode
        Utils.setImmersiveMode(activity, true);

        // Restore the saved brightness or derive it from the system brightness
        if (!socialSuppressed) {
            try {
                AppPreferences prefs = AppPreferences.sharedInstance(activity);
                if (prefs.getBoolean("saveClockBrightness", false)) {
                    setBrightness(prefs.getFloat("clockBrightnessValue", 1.0f));
                } else {
                    float brightness = Settings.System.getFloat(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                    // System brightness 0..255 maps to 0.5 and above: 0 gives 0.5, 200 gives 1.0,
                    // and 255 gives 1.1375, which setBrightness clamps to 1.0.
                    setBrightness((brightness / 400.0f) + 0.5f);
                }
            } catch (Exception e) {
                Log.e("SleepFragment", "Error retrieving brightness = " + e.getMessage());
            }
        }

        View root = getView();
        if (root != null)
        {
            // Tint the share button
            ImageButton shareButton = (ImageButton) root.findViewById(R.id.SleepView_ShareButton);
            shareButton.setColorFilter(clockColor, PorterDuff.Mode.MULTIPLY);

            // Set the color
            TextView timeLabel = (TextView)root.findViewById(R.id.Sleep_TimeLabel);
            timeLabel.setTextColor(clockColor);

            TextView dateLabel = (TextView)root.findViewById(R.id.SleepView_DateLabel);
            dateLabel.setTextColor(clockColor);

            // Suppression makes both views INVISIBLE so resetSocialButtons can fade them back in,
            // while a disallowed share button is made GONE.
            if (socialSuppressed) {
                // Hide elements when suppressing sharing
                dateLabel.setVisibility(View.INVISIBLE);
                shareButton.setVisibility(View.INVISIBLE);
            }

            if (!socialAllowed) {
                shareButton.setVisibility(View.GONE);
            }
        }

        // Register for time broadcasts
        timeReceiver = new TimeChangeReceiver();
        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIME_TICK);
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        activity.registerReceiver(timeReceiver, timeFilter);

        // The clock is drawn immediately, because the ticker's first run comes only after 1000 ms.
        updateAlarmStatus();
        updateTime();
        startTicker();
    }

    public void onStop() {
        super.onStop();

        stopTicker();
        if (socialHideTimer != null) {
            socialHideTimer.cancel();
            socialHideTimer = null;
        }

        // Be Screen friendly
        android.support.v7.app.e activity = (android.support.v7.app.e)getActivity();
        Utils.setImmersiveMode(activity, false);

        AppPreferences prefs = AppPreferences.sharedInstance(activity);
        // The keep-screen-on flag is cleared only when screen_lock is true, which is the default.
        boolean screenLock = prefs.getBoolean("screen_lock", true);
        if(screenLock)
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Hands screen brightness and button backlight control back to the system defaults.
        resetBrightness();
        setButtonBrightness(WindowManager.LayoutParams.BUTTON_BRIGHTNESS_DEFAULT);

        // Unregister the time receiver
        if (timeReceiver != null) {
            activity.unregisterReceiver(timeReceiver);
            timeReceiver = null;
        }
    }

    /**
     * The preference is read on every call (default false), so a change takes effect at the next
     * shift or touch.
     */
    public boolean isBurnPreventionEnabled() {
        AppPreferences prefs = AppPreferences.sharedInstance((android.support.v7.app.e)getActivity());
        return prefs.getBoolean("prevent_clock_burn", false);
    }

    /**
     * Reverses the ad move made in onCreateView: takes adView out of this screen's ad container,
     * hides the container, adds the view back to adParent, then clears both references. Called
     * from onDestroyView.
     */
    public void restoreAd() {
        if (adView != null) {
            View view = getView();
            if (view != null) {
                RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.Sleep_AdContainer);
                layout.removeView(adView);
                layout.setVisibility(View.GONE);
            }
        }

        if (adParent != null) {
            adParent.addView(adView);
        }

        adView = null;
        adParent = null;
    }

    /**
     * The input is clamped to 0..1. The upper half drives window brightness, and the lower half
     * keeps the window at 0.05 and darkens the dimView overlay up to alpha 230.
     */
    public void setBrightness(float brightness) {
        if (brightness > 1.0) {
            brightness = 1.0f;
        } else if (brightness < 0) {
            brightness = 0;
        }

        Activity activity = getActivity();
        if (activity == null) {
            Log.d("SleepFragment", "Unable to set brightness, activity is null.");
            return;
        }

         // Check if we are saving brightness
        AppPreferences prefs = AppPreferences.sharedInstance(getActivity());
        // The clamped value is stored only when brightness saving is on; onStart reads it back
        // from clockBrightnessValue.
        if (prefs.getBoolean("saveClockBrightness", false)) {
            prefs.putFloat("clockBrightnessValue", brightness);
        }

        this.brightness = brightness;
        float alphaMax = 230;
        float backgroundAlpha = 1.0f;
        float windowBrightness = 0.05f;


        if (brightness > 0.5) {
            // For example, 1.0 gives 0.05 + 0.95 = 1.0, and 0.75 gives 0.05 + 0.475 = 0.525.
            windowBrightness = 0.05f + (((brightness - 0.5f) * 0.95f) * 2.0f);
            if (windowBrightness > 1) {
                windowBrightness = 1.0f;
            }
        }

        if (brightness < 0.5) {
            // For example, 0.25 gives 0.5 and 0.0 gives 0.
            backgroundAlpha = 1.0f - ((0.5f - brightness) * 2);
            if (backgroundAlpha < 0) {
                backgroundAlpha = 0;
            }
        }

        Window window = activity.getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        layout.screenBrightness = windowBrightness;
        window.setAttributes(layout);

        if (dimView != null) {
            // Overlay alpha is 230 × (1 − backgroundAlpha): 0 for brightness 0.5 and above, 115 at
            // 0.25, and 230 at 0.
            int aValue = (int)(alphaMax - ((backgroundAlpha * alphaMax)));
            if (aValue > alphaMax) {
                aValue = (int)alphaMax;
            }

            if (aValue < 0) {
                aValue = 0;
            }

            dimView.setBackgroundColor(Color.argb(aValue, 0, 0, 0));
        }
    }

    public void setButtonBrightness(float brightness) {
        Activity activity = getActivity();
        if (activity == null) {
            Log.d("SleepFragment", "Unable to set button brightness, activity is null.");
            return;
        }

        Window window = activity.getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        try {
            // buttonBrightness is looked up on the attributes object by reflection. If the lookup
            // or assignment fails, the error is logged and the unchanged attributes are reapplied.
            layout.getClass().getField("buttonBrightness").set(layout, brightness);
        } catch (Exception e) {
            Log.e("SleepFragment", "Error setting button brightness: " + e.getMessage());
        }
        window.setAttributes(layout);
    }

    /**
     * BRIGHTNESS_OVERRIDE_NONE drops this window's override so the system brightness applies
     * again.
     */
    public void resetBrightness() {
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(layout);
    }

    /**
     * Suppressing hides the share button, the date label and the alarm status at once.
     * Unsuppressing only clears the flag and leaves visibility to later calls such as
     * resetSocialButtons.
     */
    public void setSocialSuppressed(boolean suppressed) {
        socialSuppressed = suppressed;

        if (socialSuppressed) {
            View view = getView();
            if (view != null) {
                RelativeLayout sleepView = (RelativeLayout) view.findViewById(R.id.SleepView);
                if (sleepView != null) {
                    updateAlarmStatus();
                    ImageButton shareButton = (ImageButton) sleepView.findViewById(R.id.SleepView_ShareButton);
                    if (shareButton != null) {
                        shareButton.setVisibility(View.INVISIBLE);
                    }
                    TextView dateLabel = (TextView) sleepView.findViewById(R.id.SleepView_DateLabel);
                    if (dateLabel != null) {
                        dateLabel.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Shows the first active alarm's time, formatted for 12- or 24-hour display and tinted with
     * clockColor, with its icon. When there is no alarm or sharing is suppressed, it hides both
     * and clears the text.
     */
    public void updateAlarmStatus() {
        t activity = getActivity();
        if (activity != null) {
            View view = getView();
            if (view != null) {

                ScheduledEvent activeAlarm = findActiveAlarm();

                TextView alarmMessage = (TextView)view.findViewById(R.id.Sleep_StatusMessage);
                ImageView alarmImage = (ImageView)view.findViewById(R.id.Sleep_AlarmImage);
                ImageButton shareButton = (ImageButton) view.findViewById(R.id.SleepView_ShareButton);
                if (activeAlarm != null && !socialSuppressed) {
                    alarmMessage.setVisibility(View.VISIBLE);
                    alarmImage.setVisibility(View.VISIBLE);

                    boolean is24Hour = Utils.is24HourTime(activity);
                    alarmMessage.setText(activeAlarm.getTimeDescription(is24Hour));
                    alarmMessage.setTextColor(clockColor);
                    alarmImage.setColorFilter(clockColor, PorterDuff.Mode.MULTIPLY);
                    shareButton.setColorFilter(clockColor, PorterDuff.Mode.MULTIPLY);
                } else {
                    alarmMessage.setVisibility(View.INVISIBLE);
                    alarmImage.setVisibility(View.INVISIBLE);
                    alarmMessage.setText("");
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The 300 ms delay lets the rotated layout settle before the label is repositioned and
        // resized.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Update clock layout after configuration change with delay
                View view = getView();
                if (view != null) {
                    AutoResizeTextView timeLabel = (AutoResizeTextView)view.findViewById(R.id.Sleep_TimeLabel);

                    // Reset the position of the clock if burn prevention is enabled
                    if (isBurnPreventionEnabled()) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timeLabel.getLayoutParams();
                        // The drift restarts from a top margin of 0 heading up, with the counter
                        // cleared, so the next bound check can turn it around at the status bar.
                        params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin);
                        timeLabel.setLayoutParams(params);
                        clockOffset = -5;
                        burnShiftCounter = 0;
                    }

                    // Trigger a resize to ensure the clock size transitions properly when rotated
                    String savedText = timeLabel.getText().toString();
                    timeLabel.setText("");
                    timeLabel.resetTextSize();
                    timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 256);
                    timeLabel.setMinTextSize(12);
                    timeLabel.setText(savedText);
                }
            }
        }, 300);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the view
        View rootView = inflater.inflate(R.layout.sleepview, container, false);
        rootView.setVisibility(View.VISIBLE);

        // Handle swipes for brightness and clock color changes
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (!socialSuppressed) {
                    // Every touch event, including moves, restarts the 5 s hide timer.
                    resetSocialButtons();

                    if (gestureDetector.onTouchEvent(event)) {
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            touchStartX = event.getX();
                            touchStartY = event.getY();
                            touchStartBrightness = brightness;
                            swiping = true;
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (swiping) {
                                float touchNowX = event.getX();
                                float touchNowY = event.getY();
                                float delta = touchStartY - touchNowY;
                                float deltaX = touchStartX - touchNowX;
                                // Brightness scale: a drag across 60% of the view height, but
                                // never less than 200 px, changes brightness by 1.0. For a 1000 px
                                // view, dragging up 300 px adds 0.5.
                                float value = v.getHeight() * 0.6f;
                                if (value < 200) {
                                    value = 200;
                                }

                                brightness = (delta / value) + touchStartBrightness;
                                setBrightness(brightness);

                                // A horizontal swipe counts only while vertical travel stays
                                // within 49 px and horizontal travel exceeds 100 px. swiping then
                                // turns false, so one gesture changes color only once.
                                if (delta < 50 && delta > -50) {
                                    if (deltaX > 100) {
                                        swipeClock(-1);
                                        swiping = false;
                                    } else if (deltaX < -100) {
                                        swipeClock(1);
                                        swiping = false;
                                    }
                                }
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            swiping = false;
                            // Turns the button backlight off after each gesture; onStop returns it
                            // to the default.
                            setButtonBrightness(0);

                            t activity = getActivity();
                            Utils.setImmersiveMode(activity, true);
                        }
                    }
                }

                return true;
            }
        });

        // Restore the clock color and clock type used
        AppPreferences prefs = AppPreferences.sharedInstance(getActivity());
        // The saved color is restored before any view is tinted below.
        setColor(prefs.getInt("clock_color", Color.WHITE));
        int clockType = prefs.getInt("clockType", 0);

        // Get the time and date formatters and set their patterns
        timeFormat = (SimpleDateFormat)SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        dateFormat = (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
        if (Utils.is24HourTime(getActivity())) {
            // With 24-hour time 19:05 shows as "19:05", otherwise as "7:05", with no AM/PM marker.
            timeFormat.applyPattern("HH:mm");
        } else {
            timeFormat.applyPattern("h:mm");
        }
        dateFormat.applyPattern("EEEE, MMMM d");

        ViewGroup sleepView = (ViewGroup)rootView.findViewById(R.id.SleepView);
        sleepView.setVisibility(View.VISIBLE);

        dimView = rootView.findViewById(R.id.SleepView_DimView);
        if (dimView != null) {
            dimView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }

        ImageButton shareButton = (ImageButton)rootView.findViewById(R.id.SleepView_ShareButton);
        shareButton.setVisibility(View.VISIBLE);
        // swipeClock copies this tag onto the replacement share button.
        shareButton.setTag(2);
        shareButton.setOnClickListener(shareClickListener);
        shareButton.setColorFilter(clockColor, PorterDuff.Mode.MULTIPLY);

        boolean disableSocial = prefs.getBoolean("disable_social", false);
        // The share button is GONE if social features are suppressed, disabled by preference or
        // not allowed.
        if (socialSuppressed || disableSocial || !socialAllowed) {
            shareButton.setVisibility(View.GONE);
        }

        AutoResizeTextView timeLabel = (AutoResizeTextView)rootView.findViewById(R.id.Sleep_TimeLabel);
        timeLabel.setTextColor(clockColor);
        timeLabel.setMinTextSize(12);
        timeLabel.setMaxLines(1);
        timeLabel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Clock type 1 selects the ds-digii font; every other value uses roboto_thin.
        if (clockType == 1) {
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ds-digii.ttf");
            timeLabel.setTypeface(tf);
        } else {
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto_thin.ttf");
            timeLabel.setTypeface(tf);
        }

        TextView dateLabel = (TextView)rootView.findViewById(R.id.SleepView_DateLabel);
        dateLabel.setTextColor(clockColor);

        if (socialSuppressed) {
            dateLabel.setVisibility(View.INVISIBLE);
        }

        // The ad view is taken from adParent and shown in this screen's ad container; restoreAd
        // returns it when the view is destroyed.
        if (adView != null) {
            RelativeLayout layout = (RelativeLayout)rootView.findViewById(R.id.Sleep_AdContainer);
            if (layout != null) {
                if (adParent != null) {
                    adParent.removeView(adView);
                }
                layout.addView(adView);
                layout.setVisibility(View.VISIBLE);
            }
        }

        updateAlarmStatus();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Returns the ad view to its original parent before this view hierarchy is dropped.
        restoreAd();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Immersive mode is left when the screen loses focus and set again in onResume.
        Utils.setImmersiveMode(getActivity(), false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the share button and date label again and restarts their 5 s hide timer on return.
        resetSocialButtons();
        Utils.setImmersiveMode(getActivity(), true);
    }
}

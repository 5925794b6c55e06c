/*
 * Shows a full-screen sleep screen that hosts a SleepFragment and, when an alarm event is held, an
 * alarm panel with snooze and dismiss buttons. The event comes from the intent in onCreate and
 * onNewIntent. It decides whether the panel is shown, what alarm state the fragment is given, and
 * whether ad timers run. Without an alarm, onStart schedules a ShowAdTask on a Timer;
 * showAdIfReady attaches the ad and can schedule a HideAdTask, and onStop cancels whichever task
 * is pending. The static instance and isActive fields let other code close the screen and check
 * whether it is in the foreground. Releasing a touch, pressing back or backgrounding the app
 * finishes it.
 */
package com.zenvira.core.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import lib.core.app.res.Anims;
import lib.core.app.res.Ids;
import lib.core.app.res.Layouts;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.helpers.WakeLockHelper;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.util.Timer;

public class SleepActivity extends AppActivity {

    /**
     * Static, so it is shared by every instance. It is set true in onCreate and onStart and
     * cleared in onStop and finish. onReceiveEngineBroadcast reads it to choose between returning
     * to the main screen and a plain finish.
     */
    public static boolean isActive = false;
    private static final String TAG = "SleepActivity";

    /**
     * Set in onCreate and cleared in onDestroy so that the static finishIfActive can reach the
     * live screen.
     */
    private static SleepActivity instance = null;

    private SleepFragment sleepFragment;
    /**
     * Null means a plain sleep screen. It is set by parseAlarmEvent and nulled by clearAlarmEvent
     * after a snooze.
     */
    private Event alarmEvent = null;
    /**
     * Holds at most one pending ad task, because both scheduling methods cancel the previous timer
     * before creating a new one.
     */
    Timer adTimer;

    /**
     * Refresh the sleep fragment's view
     */
    final void refreshSleepFragment()
    {
        // Guards calls made before onCreate has created the fragment.
        if(sleepFragment == null)
        {
            return;
        }

        sleepFragment.refresh();
    }

    private void hideAlarmContent()
    {
        // Posted with runOnUiThread, so callers on any thread can hide the panel.
        runOnUiThread(() -> {
            ViewGroup alarmContent = (ViewGroup) findViewById(Ids.alarmContent);

            // An already hidden panel is not faded again.
            if(alarmContent.getVisibility() == View.GONE)
            {
                return;
            }

            Animation a = AnimationUtils.loadAnimation(SleepActivity.this, Anims.fade_out);
            // setFillAfter keeps the final faded frame once the animation ends; the listener is
            // handed the panel view.
            a.setFillAfter(true);
            a.setAnimationListener(new FadeOutListener(SleepActivity.this, alarmContent));
            alarmContent.startAnimation(a);
        });
    }

    private boolean hasAlarmEvent()
    {
        return alarmEvent != null;
    }

    public static void finishIfActive()
    {
        if(instance != null)
        {
            instance.finish();
        }
    }

    private void clearAlarmEvent()
    {
        alarmEvent = null;

        if(sleepFragment != null)
        {
            sleepFragment.setAlarmActive(false);
        }
    }

    /**
     * Click listeners read the alarmEvent field when they fire, not when they are attached. A
     * newer event delivered through onNewIntent is therefore the one that gets snoozed or
     * dismissed.
     */
    private void updateAlarmView()
    {
        ViewGroup alarmContent = (ViewGroup) findViewById(Ids.alarmContent);
        // The alarm block is faded in while an alarm event is held, and gone otherwise.
        if(!hasAlarmEvent())
        {
            alarmContent.setVisibility(View.GONE);
        }

        if(hasAlarmEvent())
        {
            showAlarmContent();

            final AppPreferences prefs = AppPreferences.sharedInstance(SleepActivity.this);
            // The label takes the "clock_color" preference and falls back to white.
            int alarmColor = prefs.getIntForKey("clock_color", Color.WHITE);

            TextView alarmLabel = (TextView) findViewById(Ids.SoundLabel);
            alarmLabel.setTextColor(alarmColor);

            Button snoozeButton = (Button) findViewById(Ids.Alarm_SnoozeButton);
            final int snoozeTime = prefs.getIntForKey("alarm_snooze_time", 5);

            // A snooze time of 0 or less hides the button; the default of 5 keeps it visible.
            snoozeButton.setVisibility(snoozeTime > 0 ? View.VISIBLE : View.GONE);
            snoozeButton.setOnClickListener((v) -> {
                // Read at click time, so a preference changed while the screen is open still
                // applies.
                boolean keepAlarmPlaying = prefs.getBooleanForKey("alarm_snooze_play", false);
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(SleepActivity.this);
                engine.snoozeAlarm(alarmEvent, snoozeTime, keepAlarmPlaying);

                // The engine must get the event before it is cleared, because clearAlarmEvent
                // nulls the field the call above reads.
                clearAlarmEvent();
                hideAlarmContent();
            });

            Button dismissButton = (Button) findViewById(Ids.Alarm_DismissButton);
            dismissButton.setOnClickListener((v) -> {
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getApplicationContext());
                engine.dismissAlarm(alarmEvent);
                // Dismissing leaves this screen and opens the main screen with alarm_snoozed set
                // to false.
                returnToMain(false);
            });
        }
    }

    //-----------------------------------------------------------------------
    // Ad Timer
    //-----------------------------------------------------------------------

    final void showAdIfReady()
    {
        // The application object must be an AdApp, or this cast throws.
        AdApp application = (AdApp) CoreApp.getApp();

        // With no ad available, nothing happens and no retry is scheduled here.
        if(application.getSleepAd() == null)
        {
            return;
        }

        if(sleepFragment == null)
        {
            return;
        }

        Log.d(TAG, "Adding sleep ad to sleep fragment");
        sleepFragment.addSleepAd();
        application.updateSleepAd(true);

        // The delay is in seconds; scheduleAdHide converts it to milliseconds. A value of 0 or
        // less leaves the ad on screen.
        int lingerTime = AdApp.sleepAdHideDelay;
        if(lingerTime > 0)
        {
            scheduleAdHide(lingerTime);
        }
    }

    private void showAlarmContent()
    {
        runOnUiThread(() -> {
            ViewGroup alarmContent = (ViewGroup) findViewById(Ids.alarmContent);

            // The fade-in runs only when the panel is not already visible, so repeated calls do
            // not replay it.
            if(alarmContent.getVisibility() != View.VISIBLE)
            {
                Animation a = AnimationUtils.loadAnimation(SleepActivity.this, Anims.fade_in);
                a.setFillAfter(true);
                a.setAnimationListener(new FadeInListener(SleepActivity.this, alarmContent));
                alarmContent.startAnimation(a);
            }
        });
    }

    final void cancelAdTimer()
    {
        if(adTimer != null)
        {
            Log.d(TAG, "Stopping sleep ad timer");
            // A cancelled Timer cannot be reused, so the field is nulled and each scheduler
            // creates a new one.
            adTimer.cancel();
            adTimer = null;
        }
    }

    //-----------------------------------------------------------------------
    // Lifecycle
    //-----------------------------------------------------------------------

    @Override
    public boolean shouldShowAds()
    {
        return false;
    }

    @Override
    public void finish()
    {
        super.finish();

        // Cleared at once, so an engine broadcast that arrives before onStop already sees the
        // screen as inactive.
        isActive = false;

        overridePendingTransition(Anims.fade_in, Anims.fade_out);
    }

    @Override
    public void onAppEnteredBackground()
    {
        super.onAppEnteredBackground();

        // When the application is backgrounded (example: main launcher button) then close
        // our sleep activity.

        finish();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The alarm event is parsed and the panel updated before the fragment exists. That is why
        // clearAlarmEvent and refreshSleepFragment check for a null fragment.
        instance = this;
        isActive = true;

        setContentView(Layouts.activity_sleep);

        alarmEvent = parseAlarmEvent(getIntent());
        updateAlarmView();

        sleepFragment = new SleepFragment();
        // The fragment learns whether an alarm is held before it is added.
        sleepFragment.setAlarmActive(hasAlarmEvent());

        androidx.fragment.app.FragmentTransaction trans = getSupportFragmentManager().a();
        trans.b(Ids.fragmentContainer, sleepFragment, "SleepFragment");
        trans.b();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        instance = null;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // A null result clears the held event and hides the alarm view, and the fragment is
        // told the alarm is no longer active.
        super.onNewIntent(intent);

        // Activity was already open, update the activity's intent to the new one
        setIntent(intent);

        // Check if this event is an alarm event
        alarmEvent = parseAlarmEvent(intent);

        // For a new alarm, the fragment is refreshed first and then flagged active, so the flag is
        // set even though the refresh ran before it.
        if(hasAlarmEvent())
        {
            updateAlarmView();

            // Refresh the sleep fragment
            refreshSleepFragment();

            if(sleepFragment!= null)
            {
                sleepFragment.setAlarmActive(true);
            }
        }
        else
        {
            clearAlarmEvent();
            hideAlarmContent();
            refreshSleepFragment();
        }
    }

    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent)
    {
        super.onReceiveEngineBroadcast(context, intent);

        // A null intent becomes an empty action, which the length check below skips.
        String action = intent != null ? intent.getAction() : "";

        if(action != null)
        {
            if(action.length() != 0)
            {
                // ALARM_STOP is matched case-insensitively and only acts when this screen holds an
                // alarm. Plain sleep screens ignore it.
                if (action.equalsIgnoreCase("ALARM_STOP") && hasAlarmEvent())
                {
                    Log.d(TAG, "Removing SleepActivity, alarm was removed.");

                    // A screen in the foreground returns to the main screen; a screen in the
                    // background only finishes.
                    if (isActive)
                    {
                        returnToMain(false);
                    } else
                    {
                        finish();
                    }
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        isActive = true;

        overridePendingTransition(Anims.fade_in, Anims.fade_out);
        Utils.setImmersiveMode(this, true);

        // Ads are prepared and scheduled only for plain sleep screens, never over an alarm.
        if(!hasAlarmEvent())
        {
            AdApp application = (AdApp) CoreApp.getApp();

            // This is only applied if we don't have an alarm.
            if(application.getSleepAd() != null && !AdApp.sleepAdShown)
            {
                // Only done when an ad exists and AdApp.sleepAdShown is false.
                application.updateSleepAd(false);
            }

            // Schedule the show ad task
            int showTime = AdApp.sleepAdShowDelay;
            // The delay is in seconds; for example, 30 is scheduled as 30000 ms. A value of 0 or
            // less schedules nothing.
            if(showTime > 0)
            {
                scheduleAdShow(showTime);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        isActive = false;
        Utils.setImmersiveMode(this, false);
        // A pending ad show or hide is dropped when the screen stops; onStart schedules a fresh
        // show next time.
        cancelAdTimer();

        // Wake locks are released only for alarm screens, and not when Utils.isAmazon() is true.
        if(hasAlarmEvent())
        {
            Log.d(TAG,"Alarm SleepActivity stopped. isFinishing = " + isFinishing());

            if(!Utils.isAmazon())
            {
                WakeLockHelper.releaseLocks(this);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // An Activity receives touches that no child view consumed, so releasing a finger on such
        // an area closes the screen. Other actions fall through to the default handling.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            finish();
            return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus)
        {
            // Immersive mode is applied again whenever focus returns, for example after a dialog
            // closes.
            Utils.setImmersiveMode(this, true);
        }
    }

    //-----------------------------------------------------------------------
    // Member Methods
    //-----------------------------------------------------------------------

    private void scheduleAdShow(int time)
    {
        cancelAdTimer();

        Log.d(TAG, "Adding sleep ad in " + time + " seconds");

        adTimer = new Timer();
        // Seconds become milliseconds; for example, 10 becomes 10000.
        adTimer.schedule(new ShowAdTask(this), time * 1000);
    }

    /**
     * The screen finishes before the main activity starts. The target class name is the package
     * name plus ".MainActivity", and FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance and
     * clears anything above it. Every caller here passes false.
     */
    public void returnToMain(boolean alarmSnoozed)
    {
        finish();

        Intent mainIntent = new Intent();
        mainIntent.setClassName(getPackageName(), getPackageName() + ".MainActivity");
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.putExtra("alarm_snoozed", alarmSnoozed);
        startActivity(mainIntent);
    }

    private void scheduleAdHide(int time)
    {
        cancelAdTimer();

        Log.d(TAG, "Hiding sleep ad in " + time + " seconds");

        adTimer = new Timer();
        // The seconds value is widened to long before it is multiplied by 1000.
        adTimer.schedule(new HideAdTask(this), time * 1000L);
    }

    private Event parseAlarmEvent(Intent intent)
    {
        // A null intent gives no alarm and skips the engine fallback below.
        if(intent == null)
        {
            return null;
        }

        // Check if this event is an alarm event
        Event alarmEvent = intent.getParcelableExtra("com.zenvira.whitenoise.library.Event");

        // If we can't read the event from extras, take the priority alarm
        if(alarmEvent == null)
        {
            Log.d(TAG,"Failed to read Alarm Event from extras, defaulting to first active alarm event.");
            // A null result from both sources is treated everywhere as "no alarm".
            alarmEvent = WhiteNoiseEngine.sharedInstance(this).getActiveAlarmEvent();
        }

        return alarmEvent;
    }

    @Override
    public String getAnalyticsViewName()
    {
        return "Sleep View";
    }

}

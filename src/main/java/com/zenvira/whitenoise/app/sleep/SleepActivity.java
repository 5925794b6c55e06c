/*
 * Full-screen sleep screen that hosts a SleepFragment, shows snooze and dismiss controls when it
 * was opened for a fired alarm, and times an ad in and out when there is no alarm. onCreate reads
 * the alarm event and sets up the controls before adding the fragment, and onNewIntent repeats
 * this for a later alarm. onStart schedules ShowAdTask after sleep_ads_start seconds, and
 * showSleepAd then schedules HideAdTask after sleep_ads_stop seconds. Both tasks share the single
 * adTimer field, which onStop cancels. A tap, a back press or moving to the background finishes
 * the screen, and the static instance lets finishIfActive close it from elsewhere.
 */
package com.zenvira.whitenoise.app.sleep;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.WakeLockHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseActivity;
import com.zenvira.whitenoise.library.events.Event;

import java.util.Timer;

import ads.AdController;
import app.res.AnimIds;
import app.res.BlockIds;
import app.res.LayoutIds;
import settings.SettingsStore;
import sleep.SleepFragment;

public class SleepActivity extends WhiteNoiseLicenseActivity {

    /**
     * Set true in onCreate and onStart and false in onStop and finish; onReceiveEngineBroadcast
     * uses it to choose between returning to main and just finishing.
     */
    public static boolean isActive = false;

    /**
     * The most recently created activity, cleared in onDestroy; finishIfActive acts on it.
     */
    private static SleepActivity instance = null;

    private SleepFragment fragment;
    /**
     * Null when no alarm fired; decides whether the alarm controls show and whether onStart
     * schedules ads.
     */
    private Event alarmEvent = null;

    /**
     * Package-visible so the timer tasks can cancel and clear it; holds at most one pending show
     * or hide task.
     */
    Timer adTimer;

    public static void finishIfActive() {
        if (instance != null) {
            instance.finish();
        }
    }

    /**
     * Returns null for a null intent. Otherwise it returns the parcelled Event extra, or the
     * engine's active alarm event when that extra is absent, and that fallback may also be null.
     */
    private Event readAlarmEvent(Intent intent) {

        if (intent == null) {
            return null;
        }

        Event ret = intent.getParcelableExtra("com.zenvira.whitenoise.library.events.Event");
        if (ret == null) {

            Log.d("SleepActivity", "Failed to read Alarm Event from extras, defaulting to first active alarm event.");

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
            ret = engine.getActiveAlarmEvent();
        }

        return ret;

    }

    void resetFragment() {
        if (fragment == null) {
            return;
        }
        fragment.destroyAd();
    }

    /**
     * Does not cancel first, because it is reached from showSleepAd after ShowAdTask has already
     * cleared the timer. Seconds are widened to long before the multiply, so 30 becomes a 30000 ms
     * delay.
     */
    private void scheduleAdHide(int seconds) {
        Log.d("SleepActivity", "Hiding sleep ad in " + seconds + " seconds");
        adTimer = new Timer();
        adTimer.schedule(new HideAdTask(this), seconds * 1000L);
    }

    private void postFragmentRefresh() {

        // Hide the alarm controls on the main thread
        this.runOnUiThread(this::fadeOutSleepView);

    }

    private boolean hasAlarmEvent() {
        return (alarmEvent != null);
    }

    /**
     * Fades the controls to transparent over 300 ms; HideViewListener then sets them GONE.
     */
    private void fadeOutSleepView() {

        ViewGroup group = findViewById(BlockIds.alarmControls);
        group.animate().alpha(0.0f).setDuration(300).setListener(new HideViewListener(this, group)).start();
    }

    private void snoozeAlarm(SettingsStore settings, int minutes, View view) {

        // Whether sound plays during the snooze is read from alarm_snooze_play at click time,
        // defaulting to false.
        boolean snoozePlay = settings.getBooleanForKey("alarm_snooze_play", false);

        // Apply the snooze
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        engine.snoozeAlarm(alarmEvent, minutes, snoozePlay);
        // Clearing the event makes the screen count as a plain sleep view, so the next onStart
        // schedules ads, and the fragment's own controls come back.
        clearAlarmEvent();

        // Hide the alarm controls
        postFragmentRefresh();
    }

    /**
     * Gets the engine through the application context, then finishes and opens the main screen
     * with alarm_snoozed set to false.
     */
    private void dismissAlarm(View view) {

        // Stop the alarm
        WhiteNoiseEngine.sharedInstance(getApplicationContext()).dismissAlarm(alarmEvent);

        // Return to the main screen
        this.returnToMain(false);
    }

    /**
     * ShowViewListener makes the group visible at animation start, so the 300 ms fade from the
     * current alpha to opaque can be seen.
     */
    private void fadeInSleepView() {

        ViewGroup group = findViewById(BlockIds.alarmControls);
        group.animate().alpha(1.0f).setDuration(300).setListener(new ShowViewListener(this, group)).start();
    }

    private void clearAlarmEvent() {

        alarmEvent = null;
        if (fragment != null) {
            fragment.setControlsHidden(false);
        }
    }

    /**
     * Sets visibility at once. With an alarm it also posts a fade-in, which is needed when an
     * earlier fade-out left the group at alpha 0.
     */
    private void updateAlarmControls() {

        ViewGroup viewGroup = findViewById(BlockIds.alarmControls);
        viewGroup.setVisibility(hasAlarmEvent() ? ViewGroup.VISIBLE : ViewGroup.GONE);
        if (hasAlarmEvent()) {

            postViewRefresh();

            // Setup the snooze/dismiss buttons for alarm
            SettingsStore settings = SettingsStore.getInstance(this);

            int clockColor = settings.getIntForKey("clock_color", Color.WHITE);

            Button button = findViewById(BlockIds.snoozeButton);
            // Defaults to 5 minutes; a value of 0 or less hides the snooze button.
            int minutes = settings.getIntForKey("alarm_snooze_time", 5);
            button.setVisibility(minutes > 0 ? View.VISIBLE : View.GONE);
            // The lambda keeps settings and minutes as they are now, so a later change takes
            // effect only when the controls are set up again.
            button.setOnClickListener(v -> snoozeAlarm(settings, minutes, v));

            button = findViewById(BlockIds.dismissButton);
            button.setOnClickListener(v -> dismissAlarm(v));

        }
    }

    /**
     * Returns early when there is no ad provider or no fragment yet. Otherwise it shows the ad,
     * forces ads enabled and unhidden, and schedules HideAdTask only when sleep_ads_stop is
     * positive.
     */
    void showSleepAd()
    {
        AdController controller = AppContext.getAdController();

        if (controller.getAdProvider() == null) {
            return;
        }

        if (fragment == null) {
            return;
        }

        Log.d("SleepActivity", "Adding sleep ad to sleep fragment");

        fragment.showAd();
        controller.setAdsEnabled(true);
        controller.setAdsHidden(false);

        int seconds = controller.getConfigInt("sleep_ads_stop");
        if (seconds > 0) {
            scheduleAdHide(seconds);
        }
    }

    /**
     * Cancels any pending timer first, so repeated onStart calls leave a single pending task.
     */
    private void scheduleAdShow(int seconds) {
        cancelAdTimer();
        Log.d("SleepActivity", "Adding sleep ad in " + seconds + " seconds");
        adTimer = new Timer();
        adTimer.schedule(new ShowAdTask(this), seconds * 1000L);
    }

    private void postViewRefresh() {

        // Show the alarm controls on the main thread
        this.runOnUiThread(this::fadeInSleepView);
    }

    /**
     * Does nothing when no timer exists. HideAdTask calls it from the timer thread, and onStop
     * calls it on the UI thread.
     */
    void cancelAdTimer() {
        if (adTimer != null) {

            Log.d("SleepActivity", "Stopping sleep ad timer");
            adTimer.cancel();
            adTimer = null;
        }
    }

    public void setImmersive(boolean active) {
        SettingsStore settings = SettingsStore.getInstance(this);
        // A true clock_show_statusbar keeps the status bar shown, which is why its negation is
        // passed on.
        boolean showStatusBar = settings.getBooleanForKey("clock_show_statusbar", false);
        Utils.setImmersiveMode(this, active, !showStatusBar);
    }

    @Override
    public void finish() {
        super.finish();

        // Cleared here rather than waiting for onStop, so a broadcast arriving before stop sees
        // the screen as inactive.
        isActive = false;

        overridePendingTransition(AnimIds.enterAnim, AnimIds.exitAnim);
    }

    @Override
    public String getAnalyticsViewName() {
        return "Sleep View";
    }

    /**
     * Finishes first, then starts MainActivity by name in this package. CLEAR_TOP clears any
     * activities above an existing MainActivity instance, and snoozed is passed as the
     * alarm_snoozed extra.
     */
    public void returnToMain(boolean snoozed)
    {
        finish();

        Intent intent = new Intent();
        intent.setClassName(getPackageName(), getPackageName() + ".MainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("alarm_snoozed", snoozed);
        startActivity(intent);
    }

    @Override
    public void onAppEnteredBackground()
    {
        super.onAppEnteredBackground();

        finish();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recorded before the layout is set, so finishIfActive can reach this activity from here
        // on.
        instance = this;
        isActive = true;

        setContentView(LayoutIds.layoutSleep);

        // If there's an alarm that tripped, capture it
        alarmEvent = readAlarmEvent(this.getIntent());

        // Update alarm controls
        updateAlarmControls();

        // Created after the alarm event is read, so the fragment starts with its controls hidden
        // whenever an alarm is present.
        fragment = new SleepFragment();
        fragment.setControlsHidden(hasAlarmEvent());
        getSupportFragmentManager().beginTransaction().replace(BlockIds.fragmentContainer, fragment, "SleepFragment").commit();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        instance = null;
    }

    /**
     * With an alarm it shows the controls, removes any ad and hides the fragment's controls.
     * Without one it clears the alarm and hides the alarm controls, as snooze does.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Set the new intent as the current intent
        setIntent(intent);

        // Read in the new alarm event (if available)
        alarmEvent = readAlarmEvent(intent);

        // Update alarm controls
        if (hasAlarmEvent()) {
            updateAlarmControls();
            resetFragment();
            if (fragment != null) {
                fragment.setControlsHidden(true);
            }
        } else {
            clearAlarmEvent();
            postFragmentRefresh();
        }
    }

    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent)
    {
        super.onReceiveEngineBroadcast(context, intent);

        // Starts empty so a null intent skips the checks; getAction may still return null, so that
        // is tested separately.
        String command = "";

        if (intent != null) {
            command = intent.getAction();
        }

        if ((command != null) && command.length() != 0)
        {
            // Only ALARM_STOP (compared ignoring case) is handled, and only while an alarm is
            // shown: a visible screen returns to main, otherwise it just finishes.
            if (command.equalsIgnoreCase("ALARM_STOP")) {
                if (hasAlarmEvent()) {
                    Log.d("SleepActivity", "Removing SleepActivity, alarm was removed.");
                    if (isActive) {
                        this.returnToMain(false);
                    } else {
                        this.finish();
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        isActive = true;

        overridePendingTransition(AnimIds.enterAnim, AnimIds.exitAnim);

        setImmersive(true);
        // Ads are scheduled only for plain sleep sessions. When a provider exists but ads_run is
        // false, ads are turned off now; showSleepAd later forces them on, and HideAdTask puts
        // back the ads_run value. For example, sleep_ads_start of 60 fires ShowAdTask after 60000
        // ms.
        if (!hasAlarmEvent()) {

            AdController ad = AppContext.getAdController();
            if ((ad.getAdProvider() != null) && !ad.getConfigBoolean("ads_run")) {
                ad.setAdsEnabled(false);
            }

            int seconds = ad.getConfigInt("sleep_ads_start");
            if (seconds > 0) {
                scheduleAdShow(seconds);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        isActive = false;

        setImmersive(false);
        // For an alarm screen, the wake locks and keyguard are released except on Amazon devices.
        if (this.hasAlarmEvent()) {
            Log.d("SleepActivity", "Alarm SleepActivity stopped. isFinishing = " + isFinishing());
            if (!Utils.isAmazon()) {
                WakeLockHelper.releaseLocks(this);
                WakeLockHelper.releaseKeyguard(this);
            }
        }

        // Runs on every stop, so no show or hide task fires while the screen is stopped.
        cancelAdTimer();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A touch release that no child view consumed closes the screen; other actions get the
        // default handling.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            finish();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Puts immersive mode back each time the window regains focus, matching the state set in
        // onStart.
        if (hasFocus) {
            setImmersive(true);
        }

    }
}

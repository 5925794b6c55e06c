/*
 * Runs the alarm screen: it hosts the sleep fragment in alarm mode, offers snooze and dismiss
 * buttons, and plays the sound for the Event carried in the launching intent. The Event is read on
 * each start and a one-second delayed task is posted on each resume; playAlarm uses faded playback
 * when the Event's extras resolve to a known sound and the backup alarm otherwise. The back key
 * stops the alarm and returns to the main screen, and wake locks are released on every stop.
 */
package com.zenvira.whitenoisebase.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.helpers.WakeLockHelper;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.NoiseManager;

import java.util.List;

public class AlarmActivity extends BaseActivity {

    boolean started;
    Event alarmEvent = null;

    private AlarmStopReceiver stopReceiver;

    /**
     * Finishes first, then starts the main activity by a class name built from the package name;
     * CLEAR_TOP brings an existing instance forward instead of stacking another, and the snoozed
     * flag travels as "alarm_snoozed".
     */
    public void returnToMain(boolean snoozed) {

        // Finish
        finish();

        Intent intent = new Intent();
        intent.setClassName(getPackageName(), getPackageName() + ".MainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("alarm_snoozed", snoozed);
        startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alarm);

        Button snoozeButton = (Button) findViewById(R.id.Alarm_SnoozeButton);
        if ( snoozeButton != null ) {
            snoozeButton.setOnClickListener(new SnoozeClickListener(this));
        }

        Button dismissButton = (Button) findViewById(R.id.Alarm_DismissButton);
        if (dismissButton != null) {
            dismissButton.setOnClickListener(new DismissClickListener2(this));
        }

        // Get the prefs
        SharedPreferences prefs = getSharedPreferences(Utils.getPrefsName(this), Context.MODE_PRIVATE);
        int snoozeTime = prefs.getInt("alarm_snooze_time", 5);

        // A snooze time of zero or less hides the button; INVISIBLE rather than GONE keeps its
        // space in the layout.
        if ( snoozeTime <= 0 && snoozeButton != null) {
            snoozeButton.setVisibility(View.INVISIBLE);
        }

        SleepFragment frag = (SleepFragment) getSupportFragmentManager().a(R.id.Alarm_SleepFragment);
        frag.setAlarmMode(true);

        // Register shut off receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvira.whitenoise.base.ALARM_STOP");
        stopReceiver = new AlarmStopReceiver(this);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, filter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("AlarmActivity", "AlarmActivity destroyed.");

        LocalBroadcastManager.getInstance(this).unregisterReceiver( stopReceiver );
        stopReceiver = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if ( keyCode == KeyEvent.KEYCODE_BACK ) {

            // Back stops the sound before leaving and is consumed, so the default back handling
            // never runs; the return reports not snoozed.
            NoiseManager.getInstance(this).stopAlarm();
            returnToMain(false);

            result = true;

        } else {

            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("AlarmActivity", "AlarmActivity paused.");
    }

    @Override
    public void onResume() {

        Log.d("AlarmActivity", "AlarmActivity resumed.");

        // Each resume posts another delayed start on the main thread's looper, so pausing and
        // resuming within a second can queue more than one.
        super.onResume();

        // Delay Running alarm a second
        new Handler().postDelayed(new DelayedStartRunnable(this), 1000);
    }


    @Override
    public void onStart() {

        Log.d("AlarmActivity", "AlarmActivity started.");

        super.onStart();

        started = true;

        // Re-read on every start; when it is absent, playAlarm falls back to the backup alarm.
        alarmEvent = getIntent().getParcelableExtra("com.zenvira.whitenoise.library.Event");
        if ( alarmEvent != null ) {
            // Giving the extras bundle the app's class loader lets app-defined parcelables inside
            // it be unmarshalled when read.
            alarmEvent.getExtras().setClassLoader(getClassLoader());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        started = false;

        Log.d("AlarmActivity", "AlarmActivity stopped. isFinishing = " + isFinishing());

        // Skipped on Amazon devices, matching the check under which AlarmReceiver acquires the
        // locks.
        if ( !Utils.isAmazon() ) {
            WakeLockHelper.releaseLocks();
        }
    }

    @Override
    public void playAlarm()
    {
		// Start our alarm event
		NoiseManager manager = NoiseManager.getInstance(this);
		
		// Does nothing if anything is already playing or the activity is closing, so a repeated
		// call cannot restart the sound.
		if ( !manager.isPlaying() && !this.isFinishing() ) {
				
			if ( this.alarmEvent != null ) {
				
				// Bundle getters return 0 for missing int keys, so an Event without these extras
				// is treated as type 0, index 0.
				int alarmType = this.alarmEvent.getExtras().getInt("eventAlarmType");
				int index = this.alarmEvent.getExtras().getInt("eventAlarmIndex");
				String soundId = this.alarmEvent.getExtras().getString("eventSoundId");
				int fade = this.alarmEvent.getExtras().getInt("eventFade", 0);
				
				SoundInfo info = null;
				
				if ( alarmType == 0 ) {
					
					List<SoundInfo> soundInfos = manager.getSoundInfos();
					
					// An out-of-range index leaves info null; for example index 7 with five sounds
					// loaded falls through to the backup alarm.
					if ( index >= 0 && index < soundInfos.size() ) {
						info = soundInfos.get(index);
					}
					
				} else if ( alarmType == 1 ) {
					
					if ( soundId != null && soundId.length() > 0 ) {
						
						SoundScene scene = manager.getScene(soundId);
						
						// Only a scene of type 0 with at least one sound counts; any alarm type
						// other than 0 or 1 also leaves info null.
						if ( scene != null && scene.getType() == 0 && !scene.getSounds().isEmpty() ) {
							info = (SoundInfo) scene.getSounds().get(0);
						}
					}
				}
				
				if ( info != null ) {
					Log.d("AlarmActivity", "Playing alarm with backup fader.");
					// A resolved sound selects faded playback with the Event's fade value, 0 if
					// that extra is absent.
					manager.playWithFader(fade);

				} else {
					Log.d("AlarmActivity", "Alarm Event info not found, resorting to backup alarm.");
					manager.playBackupAlarm();
				}
				
			} else {
				Log.d("AlarmActivity", "Alarm Event not found, resorting to backup alarm.");
				manager.playBackupAlarm();
			}
			
		} 		
    }

}

package com.zenvira.whitenoise.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvira.library.utils.Utils;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.helpers.WakeLockHelper;
import com.zenvira.whitenoise.app.sleep.SleepActivity;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.events.Event;

import settings.SettingsStore;

/**
 * Handles boot completion, which only logs, alarm start, which launches the sleep screen in alarm
 * mode, and the dismiss and snooze actions of the alarm notification.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		if ( action != null ) {

			if ( action.equals(Intent.ACTION_BOOT_COMPLETED) ) {

				Log.d("AlarmReceiver", "Boot complete action received.");			
			
			} else if ( action.contains(context.getPackageName() + ".ALARM_START") ) {

				Log.d("AlarmReceiver", "Alarm triggered.");
				
				// Get the event
				Event event = intent.getParcelableExtra("com.zenvira.whitenoise.library.events.Event");
				
				// Requires an Event extra. An "eventAlarmType" of 1 is tracked as "alarm_sound"
				// and anything else as "alarm_standard".
				String category = (DictionaryObject.getIntForKey(event.getEventExtras(), "eventAlarmType", 0) == 1) ? "alarm_sound" : "alarm_standard";
				
				// Track analytics
				TMAnalytics.logEvent("alarm_action", "alarm_triggered", category);
				
				//Grab our locks
				if ( !Utils.isAmazon() ) {
					// Locks taken here are released in SleepActivity.onStop, under the same Amazon
					// check.
					WakeLockHelper.acquireLocks(context);
				}
								
				// Launch the alarm activity
				Intent serviceIntent = new Intent(context, SleepActivity.class);
				// The action is matched with contains, so the full received action is forwarded
				// unchanged.
				serviceIntent.setAction(action);
				serviceIntent.putExtra("com.zenvira.whitenoise.library.events.Event", event);
				// NEW_TASK is needed to start an activity from a receiver context. NO_HISTORY
				// keeps the alarm screen out of the back stack once it is left.
				serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
						               Intent.FLAG_ACTIVITY_SINGLE_TOP | 
						               Intent.FLAG_ACTIVITY_NEW_TASK | 
						               Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				context.startActivity(serviceIntent);			
			} else if ( action.equals("ALARM_NOTIFICATION_DISMISS") ) {

				WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
				engine.dismissAlarm(engine.getActiveAlarmEvent());

			} else if ( action.equals("ALARM_NOTIFICATION_SNOOZE") ) {

				// Same settings as the snooze button of the sleep screen
				SettingsStore settings = SettingsStore.getInstance(context);
				WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
				engine.snoozeAlarm(engine.getActiveAlarmEvent(), settings.getIntForKey("alarm_snooze_time", 5), settings.getBooleanForKey("alarm_snooze_play", false));
			} 			
		} 
	}

}

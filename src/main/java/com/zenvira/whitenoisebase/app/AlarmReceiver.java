package com.zenvira.whitenoisebase.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvira.library.utils.Utils;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.GAHelper;
import com.zenvira.library.helpers.WakeLockHelper;
import com.zenvira.whitenoise.library.events.Event;

/**
 * Handles two broadcasts: boot completion, which only sets up logging, and alarm start, which
 * launches AlarmActivity.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		if ( action != null ) {

			if ( action.equals(Intent.ACTION_BOOT_COMPLETED) ) {

				Log.init(context, true);
				Log.d("AlarmReceiver", "Boot complete action received.");			
			
			} else if ( action.contains("com.zenvira.whitenoise.base.ALARM_START") ) {

				Log.d("AlarmReceiver", "Alarm triggered.");
				
				// Get the event
				Event event = intent.getParcelableExtra("com.zenvira.whitenoise.library.Event");
				
				// Requires an Event extra that holds an Integer "eventAlarmType". Type 1 is
				// tracked as "alarm_sound" and anything else as "alarm_standard".
				String category = (((Integer)event.getExtras().get("eventAlarmType")).intValue() == 1) ? "alarm_sound" : "alarm_standard";
				
				// Track analytics
				GAHelper.sendEvent("alarm_action", "alarm_triggered", category);
				
				//Grab our locks
				if ( !Utils.isAmazon() ) {
					// Locks taken here are released in AlarmActivity.onStop, under the same Amazon
					// check.
					WakeLockHelper.acquireLocks(context);
				}
								
				// Launch the alarm activity
				Intent serviceIntent = new Intent(context, AlarmActivity.class);
				// The action is matched with contains, so the full received action is forwarded
				// unchanged.
				serviceIntent.setAction(action);
				serviceIntent.putExtra("com.zenvira.whitenoise.library.Event", event);
				// NEW_TASK is needed to start an activity from a receiver context. NO_HISTORY
				// keeps the alarm screen out of the back stack once it is left.
				serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
						               Intent.FLAG_ACTIVITY_SINGLE_TOP | 
						               Intent.FLAG_ACTIVITY_NEW_TASK | 
						               Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				context.startActivity(serviceIntent);			
			} 			
		} 
	}

}

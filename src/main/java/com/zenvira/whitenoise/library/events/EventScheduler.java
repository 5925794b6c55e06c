package com.zenvira.whitenoise.library.events;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.whitenoise.common.DictionaryObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps events in two lists: waiting, before their pre-fire time, and active, from pre-fire until
 * they expire. addEvent, activateEvent and updateEvents keep each event in at most one of them.
 * Public methods lock on this instance, and listener callbacks are posted to the main thread.
 */
public class EventScheduler {

	public static final String TAG = "EventScheduler";
	private static final boolean USE_ALARM_MANAGER = true;
	private static final boolean USE_ALARM_TIMER = USE_ALARM_MANAGER;
	
	/**
	 * These values are passed as eventState to eventSchedulerUpdated.
	 */
	public static final int EVENT_STATE_PRE_FIRE = 0;
	public static final int EVENT_STATE_TRIGGERED = 1;
	public static final int EVENT_STATE_POST_FIRE = 2;
	public static final int EVENT_STATE_REMOVED = 3;
	public static final int EVENT_STATE_SCHEDULED = 4;
	
	public static interface EventSchedulerListener {
		public void eventSchedulerUpdated(Event event, int eventState);
		public void eventSchedulerDidChangeEvent(Event event);
	}
	
	private class ListenerStateChangedRunnable implements Runnable {
		@NonNull
		private final EventSchedulerListener mListener;
		private final Event mEvent;
		private final int mEventState;
		
		public ListenerStateChangedRunnable(@NonNull EventSchedulerListener listener, Event event, int eventState) {
			mListener = listener;
			mEvent = event;
			mEventState = eventState;
		}
		
		@Override
		public void run() {
			deliverStateChanged(mListener, mEvent, mEventState);
		}
		
	}
	
	private class ListenerEventChangedRunnable implements Runnable {
		@NonNull
		private final EventSchedulerListener mListener;
		private final Event mEvent;
		
		public ListenerEventChangedRunnable(@NonNull EventSchedulerListener listener, Event event) {
			mListener = listener;
			mEvent = event;
		}
		
		@Override
		public void run() {
			deliverEventChanged(mListener, mEvent);
		}
	}
	
	private Timer mUpdateTimer;
	
	private final Context mAppContext;
	private final AlarmManager mAlarmManager;
	
	private final ArrayList<Event> mWaitingEvents;
	private final ArrayList<Event> mActiveEvents;
	private final ArrayList<EventSchedulerListener> mListeners;

	public EventScheduler(@NonNull Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}		
		// The application context is kept so the scheduler holds no Activity.
		mAppContext = context.getApplicationContext();
		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mWaitingEvents = new ArrayList<Event>();
		mActiveEvents = new ArrayList<Event>();
		mListeners = new ArrayList<EventSchedulerListener>();
	}
	
	public void destroy() {
		// Only the update timer stops; alarms already registered with AlarmManager remain and
		// still reach EventReceiver.
		synchronized(this) {
			stopUpdateTimer();
		}
	}
	
	/**
	 * Given this event, we'll ask the Android AlarmManager OS to 
	 * get our pending intent setup to wake us up at the appropriate times
	 * for this event's pre-fire and actual fire time.
	 */
	private void addEventToAlarmManager(Event event) {
		if (event == null) {
			return;
		}
		
		// Only events whose eventAction is 3, 4, 5 or 6 get system alarms. Others are driven only
		// by the in-process Timer, which does not run while the process is gone.
		if (!isPlayableEvent(event)) {
			return;
		}
		
		PendingIntent preFireIntent = getAlarmPendingIntent(event, "EVENT_PRE_FIRE");
		if (preFireIntent != null) {
			Log.d(TAG, "Scheduling pre-fire event with AlarmManager: " + event.getDescription());			
			scheduleAlarmIntentCompat(preFireIntent, event.getPreFireMillis());
		}
		
		PendingIntent fireIntent = getAlarmPendingIntent(event, "EVENT_FIRE");
		if (fireIntent != null) {
			Log.d(TAG, "Scheduling fire event with AlarmManager: " + event.getDescription());
			scheduleAlarmIntentCompat(fireIntent, event.getFireDateMillis());
		}
	}
	
	/**
	 * Cancels a pending intent for this event on the Android OS AlarmManager.
	 * When an event is removed from the scheduler, if we don't do this
	 * a pending intent for that event is left hanging around and will trigger our receiver
	 * when we may not expect it to.
	 */
	private void cancelAlarmIntentCompat(PendingIntent intent) {
		if (intent != null) {
			mAlarmManager.cancel(intent);
		}
	}
	
	private void dumpTimers() {
		if (mWaitingEvents.size() == 0 && mActiveEvents.size() == 0) {
			return;
		}
		Log.d(TAG, "Scheduled events: ");
		int i;
		for (i = 0; i < mWaitingEvents.size(); i ++) {
			Event event = mWaitingEvents.get(i);
			Log.d(TAG, "(Waiting) " + event.getDescription());
		}
		for (i = 0; i < mActiveEvents.size(); i ++) {
			Event event = mActiveEvents.get(i);
			Log.d(TAG, "(Active) " + event.getDescription());
		}
	}

	/**
	 * Generates an intent associated with this event to be triggered
	 * by an Android pending intent.
	 * Our EventReceiver will listen for the resulting broadcast.
	 */
	private Intent getAlarmIntent(Event event, String alarmType) {
		final String intentAction = EventReceiver.getIntentActionName(mAppContext);
	    final Intent intent = new Intent(intentAction);

	    intent.setClass(mAppContext, EventReceiver.class);

	    // Ensure the intent URI is different so we don't overwrite it. 
	    // The alarm type defaults to EVENT_FIRE when none is given.
	    if (alarmType == null || alarmType.length() == 0) {
	    	alarmType = "EVENT_FIRE";
	    }

	    intent.setData(new Uri.Builder()
	    		.scheme(mAppContext.getPackageName())
	    		.appendPath("event")
	    		.appendPath(event.getUid())
	    		.appendPath(alarmType)
	    		.build());
	    
	    // Add the fire date in as well.
	    Bundle bundle = new Bundle();
	    // With FLAG_UPDATE_CURRENT, a later schedule of the same event overwrites this value.
	    bundle.putLong("fireDate", event.getFireDateMillis());
	    intent.putExtras(bundle);
	    return intent;
	}
	
	private PendingIntent getAlarmPendingIntent(Event event, String alarmType) {
		try {
			Intent intent = getAlarmIntent(event, alarmType);
			// The pre-fire and fire alarms of one event share this request code and stay apart
			// only because their data URIs differ. Cancelling rebuilds this same intent, so the
			// event's hashCode and uid must not change between scheduling and removal, or the old
			// alarm stays registered.
			final int id = event.hashCode();
		    // FLAG_UPDATE_CURRENT makes a reschedule of the same event replace the extras of the
		    // existing pending intent rather than add a second one.
		    return PendingIntentCompat.getBroadcast(mAppContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT, true);
		} catch (Exception e) {
			Log.e(TAG, "Failed to create alarm pending intent: " + e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * For logging; unknown values give "UNKNOWN (n)".
	 */
	public static String getStringForEventState(int eventState) {
		switch (eventState) {
		case EVENT_STATE_PRE_FIRE: return "PRE_FIRE";
		case EVENT_STATE_TRIGGERED: return "TRIGGERED";
		case EVENT_STATE_POST_FIRE: return "POST_FIRE";
		case EVENT_STATE_REMOVED: return "REMOVED";
		case EVENT_STATE_SCHEDULED: return "SCHEDULED";
		default:
			return "UNKNOWN (" + eventState + ")";
		}
	}
	
	private boolean isPlayableEvent(Event event) {
		if (event == null) {
			return false;
		}
		int eventAction = DictionaryObject.getIntForKey(event.getEventExtras(), 
				"eventAction", -1);
		return (eventAction == 3 ||
				eventAction == 4 ||
				eventAction == 5 ||
				eventAction == 6);
	}

	/**
	 * We'll pass the delivery off to the listener's event handler.
	 */
	private static void deliverEventChanged(@NonNull EventSchedulerListener listener, 
			Event event) {
		listener.eventSchedulerDidChangeEvent(event);
	}
	
	/**
	 * We'll pass the delivery off to the listener's event handler.
	 */
	private static void deliverStateChanged(@NonNull EventSchedulerListener listener, 
			Event event, int eventState) {
		listener.eventSchedulerUpdated(event, eventState);
	}
	
	/**
	 * removeFromList is false when the caller has already taken the event out of its list while
	 * iterating. This cancels both alarms, reschedules the update timer and then reports REMOVED.
	 */
	private void removeEvent(Event event, boolean removeFromList) {
		if (event == null) {
			return;
		}		
		event.setRunning(false);
		
		if (removeFromList) {
			mWaitingEvents.remove(event);
			mActiveEvents.remove(event);
		}
		
		removeEventFromAlarmManager(event);
		startUpdateTimer();
		
		updateListenersStateChanged(event, EVENT_STATE_REMOVED);
		Log.d(TAG, "Removed event: " + event.getName());
		dumpTimers();
	}
	
	private void removeEventFromAlarmManager(Event event) {
		if (event == null) {
			return;
		}
		
		Log.d(TAG, "Removing event from AlarmManager: " + event.getDescription());
		
		// Cancel the pending intent associated with the event.
		cancelAlarmIntentCompat(getAlarmPendingIntent(event, "EVENT_PRE_FIRE"));
		cancelAlarmIntentCompat(getAlarmPendingIntent(event, "EVENT_FIRE"));
	}
	
	/**
	 * This method is used to schedule events.
	 * Note that it can handle scheduling events in both SDK 23 and older versions of Android.
	 */
	private void scheduleAlarmIntentCompat(PendingIntent intent, long fireMillis) {
		if (intent != null) {
			
			// Without exact-alarm permission, inexact alarms are used and may fire later than
			// fireMillis. The AllowWhileIdle variants can still fire during Doze, and RTC_WAKEUP
			// takes wall-clock milliseconds and wakes the device.
			if (this.canScheduleExactAlarms()) {
				if (Build.VERSION.SDK_INT >= 23) {
					Log.d(TAG, "Scheduling event intent with AlarmManager using setExactAndAllowWhileIdle.");
					mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireMillis, intent);
				} else {
					Log.d(TAG, "Scheduling event intent with AlarmManager using setExact.");
					mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, fireMillis, intent);
				}
			} else {
				if (Build.VERSION.SDK_INT >= 23) {
					Log.d(TAG, "Scheduling event intent with AlarmManager using fallback setAndAllowWhileIdle.");
					mAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireMillis, intent);
				} else {
					Log.d(TAG, "Scheduling event intent with AlarmManager using fallback set.");
					mAlarmManager.set(AlarmManager.RTC_WAKEUP, fireMillis, intent);
				}
			}			
		}
	}
	
	/**
	 * This method is used to notify listeners an event has changed.
	 */
	private void updateListenersEventChanged(Event event) {
		int i;		
		for (i = 0; i < mListeners.size(); i ++) {
			EventSchedulerListener listener = mListeners.get(i);
			
			final Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new ListenerEventChangedRunnable(listener, event));
		}
	}
	
	/**
	 * Notifies the registered listeners of an event state change on the main thread.
	 */
	private void updateListenersStateChanged(Event event, int eventState) {
		for (int i = 0; i < mListeners.size(); i ++) {
			EventSchedulerListener listener = mListeners.get(i);
			
			final Handler mainHandler = new Handler(Looper.getMainLooper());
			// Callbacks run later on the main thread after the lock is released, so the lists may
			// have changed by then. A listener removed after the post still receives the call.
			mainHandler.post(new ListenerStateChangedRunnable(listener, event, eventState));
		}			
	}

	public boolean activateEvent(Event event) {
		boolean didActivate = false;
		synchronized(this) {
			try {
				didActivate = mActiveEvents.contains(event);
				if (!didActivate) {
					
					// An event whose pre-fire time is still ahead cannot be activated early. A
					// null event throws inside the try and also returns false.
					if (event.getTimeLeftToPreFire() > 0) {
						return false;
					}
					
					int index = mWaitingEvents.indexOf(event);
					if (index >= 0 && index < mWaitingEvents.size()) {
						// The element found may be a different instance that is only equal to
						// event. Both have the flag cleared, but only event is put in the active
						// list.
						Event waitingEvent = mWaitingEvents.remove(index);
						if (waitingEvent.getRepeatSchedule() <= 0) {
							waitingEvent.setAddToScheduler(false);
						}
					}
										
					Log.d(TAG, "Manually activating event: " + event.getName());
					if (event.getRepeatSchedule() <= 0) {
						event.setAddToScheduler(false);
						updateListenersEventChanged(event);
					}
					
					mActiveEvents.add(event);
					didActivate = true;
				}
				// An event that was already active also returns true and forces an update pass.
				if (didActivate) {
					updateEvents();
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed to activate event: " + e.getMessage());
				return false;
			}
		}		
		return didActivate;
	}
	
	public void addEvent(Event event) {
		synchronized(this) {
			// Do not add empty events.
			if (event != null) {
				
				// Do not add existing waiting events.
				if (mWaitingEvents.contains(event)) {
					Log.w(TAG, "Adding existing event into scheduler is not permitted.");
					return;
				}
				
				// Do not add existing active events.
				if (mActiveEvents.contains(event)) {
					Log.w(TAG, "Adding existing event into scheduler is not permitted.");
					return;
				}
				
				// Ensure this next event has a date.
				event.refreshFireDate();
				
				// Queue the event as waiting and flag it as running.
				mWaitingEvents.add(event);
				event.setRunning(true);
				// Whenever we add it, the event starts out as not triggered.
				event.setTriggered(false);
				
				// Both alarms use the fire date refreshed above, so that refresh must stay before
				// this call.
				addEventToAlarmManager(event);
				startUpdateTimer();
				
				updateListenersStateChanged(event, EVENT_STATE_SCHEDULED);
				Log.d(TAG, "Added event: " + event.getName());
				dumpTimers();
			}			
		}
	}
	
	public void addEventSchedulerListener(EventSchedulerListener listener) {
		synchronized(this) {
			// Only add non-empty non-existing listeners.
			if (listener != null && !mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}
	
	/**
	 * Determines if, in SDK 31 and above, this app has the user's permission to use exact
	 * alarms.
	 *
	 * @return True if we have SCHEDULE_EXACT_ALARM permission, false otherwise.
	 */
	public boolean canScheduleExactAlarms() {
		// Below API 31 exact alarms need no user permission.
		if (Build.VERSION.SDK_INT >= 31) {
			return mAlarmManager.canScheduleExactAlarms();			
		} else {
			return true;
		}
	}
	
	public void expireTimers(int seconds) {
		synchronized(this) {
			int i;
			for (i = 0; i < mWaitingEvents.size(); i ++) {
				Event event = mWaitingEvents.get(i);
				// seconds is a grace period past the fire time. With seconds at 60, an event whose
				// fire time was 61 seconds ago is removed, and one from 60 seconds ago stays.
				if (event.getTimeLeftToFire() < -seconds) {					
					if (mWaitingEvents.remove(event)) {
						removeEvent(event, false);
						// Step back so the event shifted into this slot is still checked.
						--i;
					}
				}			
			}
			for (i = 0; i < mActiveEvents.size(); i ++) {
				Event event = mActiveEvents.get(i);
				if (event.getTimeLeftToFire() < -seconds) {					
					if (mActiveEvents.remove(event)) {
						removeEvent(event, false);
						--i;
					}
				}					
			}
		}
	}
	
	public List<Event> getEventsWithTag(int tag) {
		synchronized(this) {
			List<Event> events = new ArrayList<Event>();
			int i;
			for (i = 0; i < mWaitingEvents.size(); i ++) {
				Event event = mWaitingEvents.get(i);
				if (event.getTag() == tag) {
					events.add(event);
				}
			}
			for (i = 0; i < mActiveEvents.size(); i ++) {
				Event event = mActiveEvents.get(i);
				if (event.getTag() == tag) {
					events.add(event);
				}
			}
			// Returns a new list in Event's natural order; changing it does not affect the
			// scheduler.
			Collections.sort(events);
			return events;
		}
	}
	
	public Event getNextEvent() {
		synchronized(this) {
			return getNextEventWithActive(false);
		}
	}
	
	public Event getNextEventWithActive(boolean includeActive) {
		synchronized(this) {
			int index = 0;
			int minTime = 0;
			Event nextEvent = null;
			
			// Find the next event in the waiting events list.
			for (index = 0; index < mWaitingEvents.size(); index ++) {
				Event event = mWaitingEvents.get(index);
				int timeLeft = event.getTimeLeftToPreFire();
				// The first event always becomes the candidate. Waiting events are ranked by
				// pre-fire time and active ones by fire time, and active events already past
				// their fire time are ignored.
				if (nextEvent == null || timeLeft < minTime) {
					minTime = timeLeft;
					nextEvent = event;
				}
			}
			
			// Find the next event in the active events list if requested.
			if (includeActive) {						
				for (index = 0; index < mActiveEvents.size(); index ++) {
					Event event = mActiveEvents.get(index);
					int timeLeft = event.getTimeLeftToFire();
					if (nextEvent == null || timeLeft < minTime) {
						if (timeLeft >= 0) {
							minTime = timeLeft;
							nextEvent = event;
						}
					}
				}
			}
			
			return nextEvent;
		}
	}
	
	public boolean hasEvent(Event event) {
		synchronized(this) {
			if (event != null) {
				int i;
				for (i = 0; i < mWaitingEvents.size(); i ++) {
					if (mWaitingEvents.get(i).equals(event)) {
						return true;
					}
				}
				for (i = 0; i < mActiveEvents.size(); i ++) {
					if (mActiveEvents.get(i).equals(event)) {
						return true;
					}
				}
			}
			return false;
		}
	}
	
	public boolean hasEvents() {
		synchronized(this) {
			if (mWaitingEvents.size() > 0 || mActiveEvents.size() > 0) {
				return true;				
			}
			return false;
		}
	}

	public void removeAllActiveEventsWithTag(int tag) {
		synchronized(this) {
			int index = 0;
			for (index = 0; index < mActiveEvents.size(); index ++) {
				Event event = mActiveEvents.get(index);
				if (event.getTag() == tag) {					
					if (mActiveEvents.remove(event)) {
						removeEvent(event, false);
						--index;
					}
				}	
			}
			startUpdateTimer();
			dumpTimers();
		}
	}
	
	public void removeAllEvents() {
		synchronized(this) {
			int index = 0;
			for (index = 0; index < mWaitingEvents.size(); index ++) {
				Event event = mWaitingEvents.get(index);
				// The clear calls after each loop empty the lists even if a remove failed.
				event.setRunning(false);
				if (mWaitingEvents.remove(event)) {
					removeEvent(event, false);
					--index;
				}
			}
			mWaitingEvents.clear();
			for (index = 0; index < mActiveEvents.size(); index ++) {
				Event event = mActiveEvents.get(index);
				event.setRunning(false);
				if (mActiveEvents.remove(event)) {
					removeEvent(event, false);
					--index;
				}
			}
			mActiveEvents.clear();			
			dumpTimers();						
		}
	}
	
	public void removeAllEventsWithTag(int tag) {
		synchronized(this) {
			int index = 0;
			for (index = 0; index < mWaitingEvents.size(); index ++) {
				Event event = mWaitingEvents.get(index);
				if (event.getTag() == tag) {					
					if (mWaitingEvents.remove(event)) {
						removeEvent(event, false);
						--index;
					}
				}	
			}
			for (index = 0; index < mActiveEvents.size(); index ++) {
				Event event = mActiveEvents.get(index);
				if (event.getTag() == tag) {					
					if (mActiveEvents.remove(event)) {
						removeEvent(event, false);
						--index;
					}
				}	
			}
			startUpdateTimer();
			dumpTimers();
		}
	}
	
	public void removeEvent(Event event) {
		synchronized(this) {
			removeEvent(event, true);
		}
	}
	
	public void removeEventSchedulerListener(EventSchedulerListener listener) {
		synchronized(this) {
			// Only remove listeners which are non-empty 
			if (listener != null) {
				mListeners.remove(listener);
			}
		}
	}
	
	public void requestScheduleExactAlarms() {
		if (Build.VERSION.SDK_INT >= 31) {
			if (!canScheduleExactAlarms()) {
				Intent alarmIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
				// Needed because the settings screen is started from the application context, not
				// from an Activity.
				alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mAppContext.startActivity(alarmIntent);
			}			
		}
	}

	/**
	 * Not synchronized itself; every caller in this class holds the lock on this. It replaces any
	 * pending timer, so repeated calls leave only one.
	 */
	public void startUpdateTimer() {
		
		// Cancel any pending update before scheduling the next one.
		stopUpdateTimer();
		
		int index = 0;
		int minTime = 0;
		Event actualEvent = null;
			
		// If we have active events that are playing we want to update every second.
		if (mActiveEvents.size() > 0) {
			minTime = 1;
		} else {
			// Find the next event in the waiting events list.
			for (index = 0; index < mWaitingEvents.size(); index ++) {
				Event event = mWaitingEvents.get(index);
				int timeLeft = event.getTimeLeftToPreFire();
				if (actualEvent == null || timeLeft < minTime) {
					minTime = timeLeft;
					actualEvent = event;
				}
			}
			
			// Find the next event in the active events list.					
			for (index = 0; index < mActiveEvents.size(); index ++) {
				Event event = mActiveEvents.get(index);
				int timeLeft = event.getTimeLeftToPreFire();
				if (minTime == 0 || timeLeft < minTime) {
					minTime = timeLeft;
					actualEvent = event;
				}
			}
		}
		
		// A negative time means the pre-fire moment is already past; waiting one second lets
		// updateEvents move the event promptly.
		if (minTime < 0) {
			minTime = 1;
		}
		
		// Shouldn't be the case but make sure we don't attempt to run a timer with a zero or negative value.
		if (minTime == 0 && (!mActiveEvents.isEmpty() || !mWaitingEvents.isEmpty())) {
			Log.w(TAG, "Warning: minTime is 0, but we have waiting or active events. Forcing minTime of 1.");
			minTime = 1;
		}
			
		// With no events minTime stays 0 and no timer is created, so the scheduler stays idle
		// until something calls startUpdateTimer again.
		if (minTime > 0) {
			try {
				mUpdateTimer = new Timer();
				// The cast to long before multiplying keeps the delay from overflowing int for
				// waits longer than 2,147,483 seconds, about 24.8 days.
				mUpdateTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						updateEvents();				
					}			
				}, (long)minTime * 1000L);
				
				if (actualEvent != null) {
					Log.d(TAG, "Next event update in " + minTime + " second(s) for " + actualEvent.getDescription());
				} else {
					Log.d(TAG, "Next event update in " + minTime + " second(s).");
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed to start event update timer: " + e.getMessage());
			}		
		}
	}

	public void stopUpdateTimer() {
		try {
			if (mUpdateTimer != null) {
				mUpdateTimer.cancel();
				mUpdateTimer.purge();
				mUpdateTimer = null;
			}				
		} catch (Exception e) {
			Log.e(TAG, "Failed to stop event update timer: " + e.getMessage());
		}
	}
	
	public void updateEvents() {
		// Runs on the Timer thread as well as from callers, so it takes the same lock as the
		// public methods. It stops the timer first and ends with startUpdateTimer, so one timer is
		// pending after each pass. Cancelling a Timer from inside its own task still lets the
		// current run finish.
		synchronized (EventScheduler.this) {
			// Make sure we stop this run of the timer.
			stopUpdateTimer();
			
			// Move all waiting events that are scheduled to be fired into active events in the list.
			// Specifically, if their pre-fire time has passed, we can expect them to begin.
			for (int i = 0; i < mWaitingEvents.size(); i ++) {
				try {
					Event event = mWaitingEvents.get(i);
					int preAlertTime = event.getTimeLeftToPreFire();				
					if (preAlertTime <= 0) {
						Log.d(TAG, "Moving event to active: " + event.getName());
						// If we are not repeating an event, we can safely drop it off the update list.
						if (event.getRepeatSchedule() <= 0) {
							event.setAddToScheduler(false);
							updateListenersEventChanged(event);
						}				
						
						// An event moved here is handled by the active loop below in this same
						// pass.
						mActiveEvents.add(event);
						
						if (mWaitingEvents.remove(event)) {
							--i;
						}
					}	
					
				} catch (Exception e) {
					Log.e(TAG, "Failed to update waiting event: " + e.getMessage());
				}
				
			}
			
			// Check all the active events to see if they need to be removed
			// based on their post-fire time, meaning they are done for good.
			// If they are not done, yet, but their fire time has elapsed, we'll simply trigger them.
			for (int j = 0; j < mActiveEvents.size(); j ++) {
				try {
					Event event = mActiveEvents.get(j);
					int fireTime = event.getTimeLeftToFire();
					
					// If the event still needs a pre-fire but it can still play, pre-fire it.
					if (event.getPreAlert() > 0 && fireTime > 0) {
						Log.d(TAG, "Pre firing event: " + event.getName());
						updateListenersStateChanged(event, EVENT_STATE_PRE_FIRE);
					} else
					
					// If the event hasn't been triggered yet, trigger it.
					if (!event.hasTriggered()) {
						Log.d(TAG, "Triggering event: " + event.getName());
						event.setTriggered(true);
						updateListenersStateChanged(event, EVENT_STATE_TRIGGERED);
					} else
				
					// If we've triggered it and we still have post-alert time left, post-fire it.
					if (event.getPostAlert() > 0 && event.getPostAlert() >= Math.abs(fireTime)) {
						Log.d(TAG, "Post firing event: " + event.getName());
						updateListenersStateChanged(event, EVENT_STATE_POST_FIRE);
					} else 
					
					{
						// Remove the completed event from the active events list.
						Log.d(TAG, "Removing event: " + event.getName());
						// Stepping j back keeps the next event, which shifts into this slot, from
						// being skipped; removeEvent is told not to touch the lists again.
						if (mActiveEvents.remove(event)) {
							--j;
							removeEvent(event, false);
						}				
					}			
				} catch (Exception e) {
					Log.e(TAG, "Failed to update active event: " + e.getMessage());
				}
			}
			
			startUpdateTimer();
		}
	}
}

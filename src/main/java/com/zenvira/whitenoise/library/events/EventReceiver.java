/*
 * Handles the app's alarm broadcast: it takes the event uid from the intent's data Uri, loads the
 * matching timer from the database asynchronously, rebuilds an Event with the intent's fire date,
 * and asks the engine's EventScheduler to activate it. While the engine is not initialized, the
 * context and intent are kept and retried every second on the main looper until processing
 * succeeds. Each failure to resolve or activate the event goes through updateSchedulerFallback,
 * which has the scheduler recompute its events.
 */
package com.zenvira.whitenoise.library.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.shared.WNTimerData;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class EventReceiver extends BroadcastReceiver
{
    public static final String TAG = "EventReceiver";

    /**
     * Appended to the package name to build the action, so the action is unique per package.
     */
    private final static String EVENT_FIRED = "ALARM_EVENT_FIRED";

    /**
     * Retry state: at most one pending RetryRunnable, plus the intent and context it will process
     * again.
     */
    private Handler _retryHandler;
    private Runnable _retryRunnable;
    private Intent _retryIntent;
    private Context _retryContext;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (action == null)
            return;

        if (action.equals(getIntentActionName(context)))
        {
            // False means the engine was not ready. That case retries the same intent later.
            if (!processEventIntent(context, intent))
            {
                _retryContext = context;
                _retryIntent = intent;
                scheduleRetry();
            }
        }
    }

    /**
     * Senders must use this same string as the intent action, or onReceive ignores the broadcast.
     */
    public static String getIntentActionName(Context context)
    {
         return context.getPackageName() + "." + EVENT_FIRED;
    }

    /**
     * Removes the pending callback before dropping the handler; the saved intent and context are
     * kept.
     */
    private void cancelRetry()
    {
        if ( _retryHandler != null )
        {
            _retryHandler.removeCallbacks(_retryRunnable);
            _retryHandler = null;
            _retryRunnable = null;
        }
    }

    /**
     * Runs on the main looper one second after scheduling; on success the saved intent and context
     * are released, otherwise another one-second retry is queued.
     */
    private void processRetry()
    {
        if ( processEventIntent(_retryContext, _retryIntent) )
        {
            cancelRetry();
            _retryIntent = null;
            _retryContext = null;
        }

        else // Didn't process, try again
        {
            scheduleRetry();
        }
    }

    /**
     * Cancels any pending retry first, so only one runnable is queued at a time.
     */
    private void scheduleRetry()
    {
        cancelRetry();
        _retryHandler = new Handler(Looper.getMainLooper());
        _retryRunnable = new RetryRunnable(this);
        _retryHandler.postDelayed(_retryRunnable, 1000);
    }

    private static class RetryRunnable implements Runnable {
        final private EventReceiver mHandler;

        RetryRunnable(EventReceiver handler) {
            mHandler = handler;
        }

        @Override
        public void run() {
            mHandler.processRetry();
        }
    }

    /**
     * Returns false only when the engine is not initialized; every other path, including failures
     * and a database query still in flight, returns true so no retry is scheduled.
     */
    private boolean processEventIntent(final Context ctx, final Intent intent)
    {
        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(ctx);
        if ( !engine.isInitialized() )
        {
            Log.i(TAG, "Engine is not initialized: Scheduling retry for event intent.");
            return false;
        }

        Log.i(TAG, "Processing Event from intent: " + intent.getData());

        try
        {
            Uri data = intent.getData();
            if ( data != null )
            {
                final String uid;

                // Needs more than two path segments; for a path /event/abc/fire the segments are
                // event, abc and fire, and abc is the uid.
                List<String> segments = data.getPathSegments();
                if ( segments.size() > 2 ) {
                    uid = segments.get(1); // The uid is the second path segment
                }else {
                    uid = "";
                }

                if ( uid.length() == 0 )
                {
                    updateSchedulerFallback(ctx, "Failed to resolve event uid from intent data: " + data);
                    return true;
                }

                WhiteNoiseDBAsync engineDB = WhiteNoiseDBAsync.sharedInstance();
                // The lookup finishes later in this callback, and its outcome does not change this
                // method's return value.
                engineDB.getTimers(uid, new WhiteNoiseDBAsync.DatabaseResultsCallback<WNTimerData>() {
                    @Override
                    public void onCompleted(List<WNTimerData> results) {
                        WNTimerData timerResult = null;
                        if ( results.size() > 0 )
                            timerResult = results.get(0);

                        if ( timerResult == null )
                        {
                            updateSchedulerFallback(ctx, "Failed to query event from uid: " + uid);
                            return;
                        }

                        //Recreate event from Timer and intent data.
                        Event eventResult = new Event(timerResult.exportEvent(), intent.getExtras());

                        //Don't trigger events caught too early.
                        long timeLeft = eventResult.getTimeLeftToPreFire();
                        Log.d(TAG, "Event time to prefire: " + timeLeft);

                        // Skips the event when its pre-alert time is more than five minutes away;
                        // toMinutes truncates, so 359 seconds proceeds and 360 is skipped.
                        // Negative values, once the pre-alert time has passed, proceed.
                        if ( TimeUnit.SECONDS.toMinutes(timeLeft) > 5 ) {
                            Log.d(TAG, String.format(Locale.US, "AlarmManager ignoring event that is over 5 minutes late (%d seconds)", timeLeft));
                            return;
                        }

                        // Guards against timer data whose exported uid differs from the requested
                        // one; getUid may fall back to the uuid.
                        if ( uid.equals(eventResult.getUid()) )
                        {
                            Log.d(TAG, "AlarmManager activating event with data: " + intent.getData() + " event: " + eventResult.getDescription());
                            EventScheduler scheduler = engine.getEventScheduler();
                            if ( !scheduler.activateEvent(eventResult) ) {
                                updateSchedulerFallback(ctx, "Event failed manual activation.");
                            }
                        }
                        else
                        {
                            updateSchedulerFallback(ctx, "Failed to recreate event from timer data: " + timerResult.getData());
                            return;
                        }
                    }
                });
            }
            else
            {
                updateSchedulerFallback(ctx, "Event intent has no data Uri.");
                return true;
            }
        }
        catch (Exception ex)
        {
            // Exceptions are logged through the scheduler fallback, and the method still returns
            // true.
            updateSchedulerFallback(ctx, "Failed to resolve event from Intent: " + ex.getMessage());
        }

        return true;
    }

    /**
     * Does nothing without a context; otherwise logs a warning, using a default message for an
     * empty log, and calls updateEvents on the shared scheduler.
     */
    private void updateSchedulerFallback(Context ctx, String log)
    {
        if ( ctx != null )
        {
            if ( log == null || log.length() == 0 )
                log = "AlarmManager event triggered, but couldn't resolve the event from the intent.";
            Log.w(TAG, log);

            EventScheduler scheduler = WhiteNoiseEngine.sharedInstance(ctx).getEventScheduler();
            scheduler.updateEvents();
        }
    }
}

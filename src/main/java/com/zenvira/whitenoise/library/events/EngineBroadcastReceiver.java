/*
 * Forwards broadcasts sent through LocalBroadcastManager to a single listener. The intent filter
 * is fixed at construction, and the built-in action list is used when none is given.
 * startListening registers this receiver with the filter, and stopListening unregisters it; both
 * do nothing and log a warning when given a null context.
 */
package com.zenvira.whitenoise.library.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenvira.library.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class EngineBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "EngineBroadcastReceiver";

    public static interface EngineBroadcastListener {
        void onReceiveEngineBroadcast(Context context, Intent intent);
    }

    private final EngineBroadcastListener mListener;
    private IntentFilter mFilters;


    // Public
    public static IntentFilter getDefaultFilters() {
        IntentFilter filters = new IntentFilter();
        filters.addAction("INIT_COMPLETE");
        filters.addAction("INIT_UPDATE");
        filters.addAction("REFRESH_VIEWS");
        filters.addAction("SCENE_ADDED");
        filters.addAction("SCENE_REMOVED");
        filters.addAction("EVENT_SCHEDULER_UPDATE");
        filters.addAction("BEGIN_AUDIO_INTERRUPTION");
        filters.addAction("END_AUDIO_INTERRUPTION");
        filters.addAction("CATEGORY_CHANGE");
        filters.addAction("ERROR_AUDIO_FAIL");
        filters.addAction("ERROR_AUDIO_SUPPRESSED");
        filters.addAction("ERROR_MISSING_SOUNDS");
        filters.addAction("EXIT_APP");
        filters.addAction("ALARM_START");
        filters.addAction("ALARM_STOP");
        filters.addAction("com.zenvira.library.PURCHASES_UPDATED");
        return filters;
    }

    public static EngineBroadcastReceiver newReceiver(EngineBroadcastListener listener) {
        return newReceiver(listener, null);
    }
    public static EngineBroadcastReceiver newReceiver(EngineBroadcastListener listener, IntentFilter filters) {
        return new EngineBroadcastReceiver(listener, filters);
    }

    // Broadcast
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            Log.w(TAG, "Ignoring broadcast sent from null context");
            return;
        }

        String action = intent.getAction();
        if (action == null)
            return;

        if (mListener != null)
            mListener.onReceiveEngineBroadcast(context, intent);
    }

    /**
     * Uses the filter chosen at construction, so changing the actions requires creating a new
     * receiver.
     */
    public void startListening(Context context) {
        if (context == null) {
            Log.w(TAG, "Failed to start listening due to null context");
            return;
        }

        LocalBroadcastManager.getInstance(context).registerReceiver(this, mFilters);
    }

    /**
     * Removes every registration of this receiver from the local broadcast manager.
     */
    public void stopListening(Context context) {
        if (context == null) {
            Log.w(TAG, "Failed to stop listening due to null context");
            return;
        }

        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    /**
     * Protected, so callers create instances through newReceiver or through a subclass.
     */
    protected EngineBroadcastReceiver(EngineBroadcastListener listener, IntentFilter filters) {
        mListener = listener;
        mFilters = filters;

        // Apply our default filters if no filters were given
        if (mFilters == null)
            mFilters = getDefaultFilters();
    }
}

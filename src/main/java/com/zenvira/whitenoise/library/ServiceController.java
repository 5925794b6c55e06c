package com.zenvira.whitenoise.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.Log;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.common.media.SimpleServiceUtils;

public class ServiceController {

    // Log tag
    public static final String LOG_TAG = "ServiceController";

    /**
     * Intents that can be used to respond to service binding.
     */
    public static final String ACTION_SERVICE_CONNECTED = "com.zenvira.whitenoise.app.SERVICE_CONNECTED";
    public static final String ACTION_SERVICE_DISCONNECTED = "com.zenvira.whitenoise.app.SERVICE_DISCONNECTED";

    /**
     * True if service is connected and bound.
     */
    private boolean mConnected = false;

    /**
     * Singleton reference
     */
    private static ServiceController mController = null;

    /**
     * Main application context.
     */
    private final Context mContext;

    /**
     * Reference to service interface.
     */
    private WNSInterface mServiceInf;

    /**
     * Private constructor.
     * @param context The application context.
     */
    private ServiceController(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // Only the application context is kept, so this process-wide singleton does not hold on to
        // an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Getter for shared instance.
     * @param context The application context.
     * @return The local instance.
     */
    public static ServiceController sharedInstance(Context context) {
        // Locked on the class so that only one instance is ever built. The context from the first
        // call is the one used, and contexts passed later are ignored.
        synchronized (ServiceController.class) {
            if (mController == null) {
                mController = new ServiceController(context);
            }
            return mController;
        }
    }

    /**
     * Service connection listener.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(LOG_TAG, "Service connected.");
            // In the same process, asInterface returns the service's own stub. Otherwise it wraps
            // the binder in a proxy.
            mServiceInf = WNSInterface.Stub.asInterface(iBinder);
            // Send event to anyone listening that the service has connected.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_SERVICE_CONNECTED));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(LOG_TAG, "Service disconnected.");
            mServiceInf = null;
            // Send event to anyone listening that the service has disconnected.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_SERVICE_DISCONNECTED));
        }
    };

    /**
     * Utility to get the ringing state currently for the device.
     * @return True if device is ringing or the audio mode is ringing. False if otherwise.
     */
    private boolean isRinging() {
        // Any exception while reading phone or audio state is logged and reported as not ringing.
        try {
            int phoneState = TelephonyManager.CALL_STATE_IDLE;

            // Check if we have permission to use telephony and if we have then get the state.
            if (PermissionUtils.hasPermission(mContext, android.Manifest.permission.READ_PHONE_STATE)) {
                // Get the current telephone state.
                TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    phoneState = manager.getCallState();
                }
            }

            // Also check the audio mode to make sure we have an audio call in progress.
            int audioMode = AudioManager.MODE_NORMAL;
            AudioManager manager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            if (manager != null) {
                audioMode = manager.getMode();
            }

            // Check if the audio mode is ringing or the device is currently ringing.
            return audioMode == AudioManager.MODE_RINGTONE || phoneState == TelephonyManager.CALL_STATE_RINGING;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error reading audio state: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Attempts to bind to the service.
     */
    public void bindService() {
        // mConnected is set as soon as binding is requested. This method only counts as connected
        // once onServiceConnected has also set mServiceInf.
        if (isServiceConnected()) {
            Log.d(LOG_TAG, "Service already bound.");
            return;
        }

        SimpleServiceUtils.bindService(mContext, mServiceConnection);
        mConnected = true;
    }

    /**
     * Passes an exit request to the server to shutdown.
     */
    public void exitApp() {
        // If the service is connected then call exit on the service.
        if (isServiceConnected()) {
            // A failed exit call, for example when the remote process has died, is logged and not
            // rethrown.
            try {
                // Call exit to shutdown the service.
                mServiceInf.exit();
            } catch (Exception er) {
                Log.e(LOG_TAG, "Error on shut down and exit: " + er.getMessage());
            }
        }
    }

    /**
     * Returns true if the service is connected and false if it is not.
     * @return True if service is connected. False if it is not.
     */
    public boolean isServiceConnected() {
        // Both checks are needed. mServiceInf is cleared on disconnect, and mConnected is cleared
        // on unbind.
        return mServiceInf != null && mConnected;
    }

    /**
     * Returns true if we should allow the service to exit or false if we should not.
     * @param isScreenLocked Set to true if the screen is currently locked.
     * @return True if the service should be shutdown or false if it should not be.
     */
    public boolean shouldShutdown(boolean isScreenLocked) {
        // If the app is background restricted then we can't allow the server to continue to run.
        if (Utils.isBackgroundRestricted(mContext)) {
            Log.d(LOG_TAG, "Forcing service shutdown: The app is background restricted.");
            return true;
        }

        // Get sound engine.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(mContext);

        // Get app settings.
        AppSettings settings = AppSettings.sharedInstance(mContext);

        // Get audio session.
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(mContext);

        // When the device is ringing and ignore_events is on, this always returns false. Otherwise
        // a locked screen also keeps the service.
        boolean ignoreEvents = settings.getBooleanForKey("ignore_events", false);
        if (!isRinging() || !ignoreEvents) {
            if (isScreenLocked) {
                return false;
            }

            // With background audio allowed, playing or an interruption keeps the service. Without
            // it, only an interruption does.
            boolean interruptedAndValid = session.isPlaybackInterrupted();
            boolean isAppShutdown = true;
            if (engine.isBGAudioAllowed()) {
                // If the engine supports background audio and it is playing or interrupted then do not allow to shutdown.
                if (engine.isPlaying() || interruptedAndValid) {
                    isAppShutdown = false;
                }
            } else {
                // If the engine is interrupted then do not allow to shutdown.
                if (interruptedAndValid) {
                    isAppShutdown = false;
                }
            }

            return isAppShutdown;
        }
        return false;
    }

    /**
     * Unbind the service from the controller. This will also shutdown the service if no sound is playing or service was interrupted.
     * @param isScreenLocked True if the screen is currently locked.
     */
    public void unbindFromService(boolean isScreenLocked) {
        if (!mConnected) {
            return;
        }

        // If unbinding or stopping throws, the error is logged and mConnected keeps its old value.
        try {
            boolean isAppShutdown = shouldShutdown(isScreenLocked);
            Log.d(LOG_TAG, "Unbind from service (shutdown=" + isAppShutdown + " screenLocked=" + isScreenLocked + ")");

            if (isAppShutdown) {
                // We have decided this app is okay to shutdown so unbind and stop service.
                SimpleServiceUtils.unbindService(mContext, mServiceConnection);
                SimpleServiceUtils.stopService(mContext);
                mConnected = false;
            } else {
                // Otherwise we still need the service in foreground state so start the service.
                SimpleServiceUtils.startService(mContext, true);
                // Then unbind from the service.
                SimpleServiceUtils.unbindService(mContext, mServiceConnection);
                mConnected = false;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Service is not registered: " + ex.getMessage());
        }
    }


}

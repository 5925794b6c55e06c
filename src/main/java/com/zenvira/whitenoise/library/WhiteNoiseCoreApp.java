package com.zenvira.whitenoise.library;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.ScreenLockHelper;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.library.database.WNLogger;
import com.zenvira.whitenoise.library.helpers.PicassoHelper;

public class WhiteNoiseCoreApp extends CoreApp {

    public static final String TAG = "WhiteNoiseCoreApp";

    @Override
    public void onCreate() {
        super.onCreate();

        // Log lines also go to the database's log table, which the problem report exports.
        Log.addLogger(new WNLogger(this));

        // The app's whitenoise://image and whitenoise://thumb pictures load through Picasso.
        PicassoHelper.init(this);
    }

    @Override
    protected void onAppEnteredBackground() {
        // Locked on the application so that foreground and background handling never interleave
        // bind and unbind calls.
        synchronized (this) {
            Log.d(TAG, "Detected app entered background at application level and disconnecting service.");

            // Call local method to handle making app disconnected from remote service and setup for background.
            handleAppBackground();

            // The app entered background.
            super.onAppEnteredBackground();
        }
    }

    @Override
    protected void onAppEnteredForeground() {
        synchronized(this) {
            // Call local method to handle making the app connected to the remote service and setup for a foreground state.
            handleAppForeground();

            // The app entered foreground.
            super.onAppEnteredForeground();
        }
    }

    @Override
    protected void onAppLaunched() {
        synchronized (this) {
            // Call local method to handle making app connected to remote service and setup for a foreground state.
            handleAppForeground();

            // The app was just launched.
            super.onAppLaunched();
        }
    }

    /**
     * Handles making the API connect to the remote service.
     */
    private void handleAppForeground() {
        // Get service controller and bind to the service.
        ServiceController controller = ServiceController.sharedInstance(this);
        // Binding is skipped when the service is already connected. The audio session is still
        // started on every call.
        controller.bindService();

        // Attempt to start the audio session.
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        session.startSession();
    }

    /**
     * Handles disconnecting API from the remote service and setting up for background state.
     */
    private void handleAppBackground() {
        // Get service controller.
        ServiceController controller = ServiceController.sharedInstance(this);

        // Cache this value because we will need it more than once.
        boolean isScreenLocked = !ScreenLockHelper.sharedInstance().isScreenOn(this);

        // Determine if we need to shutdown the service.
        if (controller.shouldShutdown(isScreenLocked)) {
            // Shutdown the sound engine.
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
            // Sound and events are stopped only when shutdown is allowed and background audio is
            // not. Otherwise playback goes on while the service is unbound. The same screen-lock
            // value is also given to unbindFromService, so both shutdown checks use one reading.
            if (!engine.isBGAudioAllowed()) {
                Log.d(TAG, "Stopping audio and removing all events for engine background restrictions.");
                engine.stopSound();
                engine.removeAllEvents();

                // Stop the session.
                SimpleAudioSession audioSession = SimpleAudioSession.sharedInstance(this);
                // Remote controls are set to be ignored before the session is stopped.
                audioSession.setIgnoreRemoteControls(true);
                audioSession.stopSession();
            }
        }

        // Unbind from the service.
        controller.unbindFromService(isScreenLocked);
    }
}

/*
 * Runs a license check whenever the app is created, launched or brought to the foreground. When
 * the check reports a revoked license, it stops playback, the audio session and the service.
 * checkLicense configures the shared LicenseHelper and hands it a PolicyUpdateCallback. That
 * callback later calls handlePolicyUpdated, which passes the status to disableIfRevoked.
 */
package com.zenvira.whitenoise.library.billing;

import android.content.SharedPreferences;

import com.zenvira.library.Log;
import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.common.media.SimpleServiceUtils;
import com.zenvira.whitenoise.library.WhiteNoiseCoreApp;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

abstract public class WhiteNoiseLicenseApp extends WhiteNoiseCoreApp {

    public final static String TAG = "WhiteNoiseLicenseApp";

    private void checkLicense() {
        LicenseHelper helper = LicenseHelper.sharedInstance(this);
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
        // Debug mode stays off unless the default preferences exist and hold true for this key.
        boolean debug = (prefs != null && prefs.getBoolean("service_licensing_debug", false));
        helper.setDebug(debug);
        helper.checkAccess(new PolicyUpdateCallback(this));
    }

    public static void handlePolicyUpdated(WhiteNoiseLicenseApp app, int status) {
        app.disableIfRevoked(status);
    }

    private void disableIfRevoked(int status) {
        // 561: license revoked
        if (status == 561) {
            disableApp();
        }
    }

    /**
     * Stops the engine only if it is playing, then makes the audio session ignore remote controls
     * and deactivate before the service is stopped.
     */
    public void disableApp() {
        Log.d(TAG, "The app has been disabled.");

        WhiteNoiseEngine whiteNoiseEngine = WhiteNoiseEngine.sharedInstance(this);
        if (whiteNoiseEngine.isPlaying()) {
            whiteNoiseEngine.stopSound();
        }

        SimpleAudioSession audioSession = SimpleAudioSession.sharedInstance(this);
        audioSession.setIgnoreRemoteControls(true);
        audioSession.setActive(false);

        // Stop service
        SimpleServiceUtils.stopService(this);
    }

    @Override
    protected void onAppLaunched() {
        // Locks on the app so the check and the parent's launch handling do not interleave with
        // the foreground path.
        synchronized (this) {
            checkLicense();
            super.onAppLaunched();
        }
    }

    @Override
    protected void onAppEnteredForeground() {
        synchronized (this) {
            checkLicense();
            super.onAppEnteredForeground();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        checkLicense();
    }
}

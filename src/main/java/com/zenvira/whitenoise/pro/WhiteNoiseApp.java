/*
 * Application start-up for this build. On Google builds it first turns on license checking. It
 * then sets the static WhiteNoiseEngine configuration and runs the inherited start-up. After that
 * it subscribes to the "pro" messaging topic, marks the service as having a widget and, on Google
 * builds again, registers the two in-app products with the purchase helper. The settings store is
 * updated last, and the other two callbacks only log after the inherited behavior.
 */
package com.zenvira.whitenoise.pro;

import com.zenvira.library.Log;
import com.zenvira.library.billing.GooglePurchaseHelper;
import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.library.firebase.FirebaseUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseService;
import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseApp;
import com.zenvira.whitenoise.library.stats.StatsEngine;

import settings.SettingsStore;

public class WhiteNoiseApp extends WhiteNoiseLicenseApp
{
    @Override
    public void onCreate()
    {
        if(Utils.isGoogle()) 
        {
            String lKey = "YOUR_LICENSE_PUBLIC_KEY";
            byte[] lSalt = new byte[]{
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            };
            LicenseHelper.set(lKey, lSalt);
            LicenseHelper.sharedInstance(this).setEnabled(true);
        }

        // All engine settings are static fields written before super.onCreate(), so they already
        // hold these values when the inherited start-up runs.
        WhiteNoiseEngine.Config.initSounds = true;
        WhiteNoiseEngine.Config.initTimers = true;
        WhiteNoiseEngine.Config.initAlarms = true;
        WhiteNoiseEngine.Config.nativeAudio = true;
        WhiteNoiseEngine.Config.enableBGAudio = true;
        WhiteNoiseEngine.Config.monoAudio = false;
        WhiteNoiseEngine.Config.enableMixExport = true;
        WhiteNoiseEngine.Config.enableMixImport = true;
        WhiteNoiseEngine.Config.enableSingleExport = true;
        WhiteNoiseEngine.Config.enableSingleImport = true;
        WhiteNoiseEngine.Config.useStats = true;
        WhiteNoiseEngine.Config.statsLevel = StatsEngine.LEVEL_FULL;

        super.onCreate();

        FirebaseUtils.subscribeTopic(this, "pro");

        WhiteNoiseService.setHasWidget(true);

        if(Utils.isGoogle())
        {
            PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(this);
            // sharedInstance may return null, and then all purchase setup is skipped.
            if(helper != null) {
                String key = getString(R.string.base64EncodedPublicKey);
                helper.addAppStoreProduct("noise_generator");
                helper.addAppStoreProduct("nbo_user");

                helper.initIAP(key);
                // Store details are requested only when either product lacks them; if both are
                // already known, no request is made.
                if(!helper.haveAppStoreInfo("noise_generator") || !helper.haveAppStoreInfo("nbo_user")) {
                    helper.requestAppStoreInfo();
                }
            }
        }

        SettingsStore store = SettingsStore.sharedInstance(this);
        store.update(55);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("WhiteNoiseApp", "WhiteNoiseApp is low on memory.");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d("WhiteNoiseApp", "WhiteNoiseApp will be terminated.");
    }
}

/*
 * Timer callback that cancels the activity's ad timer and then posts hideAd to the UI thread,
 * where the fragment's sleep ad is destroyed.
 */
package com.zenvira.whitenoise.app.sleep;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;

import java.util.TimerTask;

import ads.AdController;

class HideAdTask extends TimerTask {

    final SleepActivity activity;

    HideAdTask(SleepActivity activity) {
        this.activity = activity;
    }

    void hideAd() {
        Log.d("SleepActivity", "Hiding Sleep View Ad");
        activity.resetFragment();
        AdController controller = AppContext.getAdController();
        // Ads stay enabled only if the ads_run config flag is true, which reverses the forced
        // enable from showSleepAd.
        controller.setAdsEnabled(controller.getConfigBoolean("ads_run"));
    }

    @Override
    public void run() {
        activity.cancelAdTimer();
        activity.runOnUiThread(new HideAdRunnable(this));
    }
}

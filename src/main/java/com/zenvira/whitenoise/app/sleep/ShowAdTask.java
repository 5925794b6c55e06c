/*
 * Timer callback that cancels and clears the activity's ad timer and then posts showSleepAd to the
 * UI thread, which may start a new hide timer.
 */
package com.zenvira.whitenoise.app.sleep;

import java.util.TimerTask;

class ShowAdTask extends TimerTask {

    final SleepActivity activity;

    ShowAdTask(SleepActivity activity) {
        this.activity = activity;
    }

    void showAd() {
        activity.showSleepAd();
    }

    @Override
    public void run() {
        if (activity.adTimer != null) {
            activity.adTimer.cancel();
        }
        activity.adTimer = null;
        activity.runOnUiThread(new ShowAdRunnable(this));
    }
}

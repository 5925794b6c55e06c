package com.zenvira.whitenoise.app;

import android.app.Activity;
import android.content.Context;

import app.utils.AppUtils;

/**
 * Helpers the app's fragments call on their host screen.
 */
public class AppHelpers {

    /**
     * Help for a problem: logs the problem report and mails the log files to support.
     */
    public static void showProblemHelp(Context context) {
        if(context == null) return;

        AppUtils.logProblemReport(context);
        AppUtils.sendLogFiles(context);
    }

    /**
     * Each time a screen resumes it follows the current orientation lock setting.
     */
    public static void onActivityResumed(Activity activity) {
        AppUtils.applyOrientationLock(activity);
    }
}

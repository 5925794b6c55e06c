/*
 * View click listener that, on every click, passes its stored Activity and the clicked View to
 * PermissionUtils.openSettingsFromSnack.
 */
package com.zenvira.library.utils;

import android.app.Activity;
import android.view.View;

public final class ActivityViewClickListener implements View.OnClickListener {
    public final Activity activity;

    public ActivityViewClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        PermissionUtils.openSettingsFromSnack(activity, view);
    }
}

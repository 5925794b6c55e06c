/*
 * Dialog button listener holding a permission name, an Activity and a request code. Each click
 * passes these, plus the dialog and the index of the pressed button, to
 * PermissionUtils.requestActivityPermissionOnClick.
 */
package com.zenvira.library.utils;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityGrantClickListener implements DialogInterface.OnClickListener {
    public final String permission;
    public final int requestCode;
    public final Activity activity;

    public ActivityGrantClickListener(String permission, Activity activity, int requestCode) {
        this.permission = permission;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PermissionUtils.requestActivityPermissionOnClick(permission, activity,
            requestCode, dialog, which);
    }
}

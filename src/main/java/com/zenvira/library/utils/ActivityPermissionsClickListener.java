/*
 * Dialog button listener for an AppCompatActivity and a set of permission names. A click hands the
 * activity, the stored array (kept by reference, not copied), the dialog and the button index to
 * PermissionUtils.requestNotificationPermissionOnClick.
 */
package com.zenvira.library.utils;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

public final class ActivityPermissionsClickListener implements DialogInterface.OnClickListener {
    public final String[] permissions;
    public final AppCompatActivity activity;

    public ActivityPermissionsClickListener(AppCompatActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PermissionUtils.requestNotificationPermissionOnClick(
            activity, permissions,
            dialog, which);
    }
}

/*
 * Dialog button listener for a framework android.app.Fragment. It stores a permission name, the
 * fragment and a request code, and each click forwards them with the dialog and button index to
 * PermissionUtils.requestLegacyFragmentAlertPermission.
 */
package com.zenvira.library.utils;

import android.app.Fragment;
import android.content.DialogInterface;

public final class FragmentRetryClickListener implements DialogInterface.OnClickListener {
    public final String permission;
    public final int requestCode;
    public final Fragment fragment;

    public FragmentRetryClickListener(String permission, Fragment fragment, int requestCode) {
        this.permission = permission;
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PermissionUtils.requestLegacyFragmentAlertPermission(permission, fragment,
            requestCode, dialog, which);
    }
}

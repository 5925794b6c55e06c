/*
 * Dialog button listener for an AndroidX Fragment. It keeps a permission name, the fragment and a
 * request code, and on click forwards them with the dialog and button index to
 * PermissionUtils.requestFragmentPermission.
 */
package com.zenvira.library.utils;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

public final class FragmentRationaleClickListener implements DialogInterface.OnClickListener {
    public final String permission;
    public final int requestCode;
    public final Fragment fragment;

    public FragmentRationaleClickListener(String permission, Fragment fragment, int requestCode) {
        this.permission = permission;
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PermissionUtils.requestFragmentPermission(permission,
            fragment, requestCode, dialog, which);
    }
}

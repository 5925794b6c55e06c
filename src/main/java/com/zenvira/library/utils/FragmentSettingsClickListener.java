/*
 * Dialog button listener for an AndroidX Fragment. It stores a permission name, the fragment and a
 * request code, and each click forwards them, with the dialog and pressed button index, to
 * PermissionUtils.requestFragmentCompatPermission.
 */
package com.zenvira.library.utils;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

public final class FragmentSettingsClickListener implements DialogInterface.OnClickListener
{
    public final String permission;
    public final int requestCode;
    public final Fragment fragment;

    public FragmentSettingsClickListener(String permission, Fragment fragment, int requestCode)
    {
        this.permission = permission;
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PermissionUtils.requestFragmentCompatPermission(permission, fragment,
            requestCode, dialog, which);
    }
}

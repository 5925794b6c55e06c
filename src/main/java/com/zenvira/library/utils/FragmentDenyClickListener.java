/*
 * Dialog button listener for a framework android.app.Fragment. It keeps a permission name, the
 * fragment and a request code, and on click forwards them with the dialog and button index to
 * PermissionUtils.requestLegacyFragmentPermissionOnClick.
 */
package com.zenvira.library.utils;

import android.app.Fragment;
import android.content.DialogInterface;

public final class FragmentDenyClickListener implements DialogInterface.OnClickListener {
    public final String permission;
    public final int requestCode;
    public final Fragment fragment;

    public FragmentDenyClickListener(String permission, Fragment fragment, int requestCode) {
        this.permission = permission;
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PermissionUtils.requestLegacyFragmentPermissionOnClick(permission, fragment,
            requestCode, dialog, which);
    }
}

package com.zenvira.library;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.a;
import android.support.v4.content.a_2;
import com.zenvira.whitenoise.pro.R;

/**
 * Static helpers around runtime permissions. The two method families use their boolean
 * differently: requestPermissionWithAlert returns true only when it showed its own dialog, while
 * requestPermission and the write helpers return true only when the permission is already held.
 */
public class PermissionCompatUtils
{
    public static final String TAG = "PermissionUtils";
    // The request code to pass in the query
    public static final int GENERIC_REQUEST = 1;
    /**
     * Passed by every write-storage helper, so results for those requests arrive in
     * onRequestPermissionsResult with request code 5.
     */
    public static final int STORAGE_REQUEST = 5;

    /**
     * Determines if a specific permission is present in the specific context. Returns true if the permission in question is present.
     * @param context Current parent context to use for permissions lookup.
     * @param permission The permission in question to check against
     * @return True if the permission is present.
     */
    public static boolean hasPermission(Context context, String permission)
    {
        // A missing context or permission counts as not granted, never as an error.
        if (context == null || permission == null)
            return false;
        int result = a_2.b(context, permission);
        // Only PERMISSION_GRANTED counts; every other result from the check is treated as not
        // granted.
        if (result == PackageManager.PERMISSION_GRANTED)
            return true;
        return false;
    }

    /**
     * Requests a specific permission from the system for the specific parent fragment. If a message is given, a basic alert popup is shown before requesting permission from the system to explain the
     * request.
     * @param fromFragment The parent fragment that is requesting the permission. Required in order to handle all the internal calls required for final handling.
     * @param permission The fully qualified permission needed.
     * @param requestCode The request code to use in order to classify the resulting request in the parents onRequestPermissionsResult call.
     * @param message The message to display in the popup dialog provided above in this description.
     * @return True if the popup dialog was displayed. False if the permission requested is already present, the parent activity is no longer available, or the request was submitted directly.
     */
    public static boolean requestPermissionWithAlert(final Fragment fromFragment, final String permission, final int requestCode, String message)
    {
        // These early exits return false, the same value as the already-granted case, so false
        // alone does not prove the permission is held.
        if (fromFragment == null)
            return false;
        if (permission == null || permission.length() <= 0)
            return false;
        Activity activity = fromFragment.getActivity();
        if (activity == null)
            return false;

        // When the permission is already held, no dialog and no request are made.
        if (hasPermission(activity, permission))
        {
            return false;
        }

        // With no message this goes through resource ids 0 and 0, which become an empty title and
        // message. That disables the rationale dialog there, so the request goes out at once and
        // false comes back.
        if (message == null || message.length() <= 0)
        {
            return requestPermission(fromFragment, permission, requestCode, 0, 0);
        }

        // Unlike requestPermission, this dialog is shown whenever a message is given; no system
        // check decides whether to show it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.permission_required));
        builder.setMessage(message);
        // A null listener only dismisses the dialog, so choosing cancel sends no request and no
        // onRequestPermissionsResult call follows.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Requesting through the fragment makes the result arrive in that fragment's
                // onRequestPermissionsResult with requestCode.
                fromFragment.requestPermissions(new String[] { permission }, requestCode);
            }

        });
        // Back and outside touches cannot dismiss the dialog, so it ends only through one of its
        // two buttons.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();

        // True means only that the dialog is showing. The permission request itself happens later,
        // and only if OK is chosen.
        return true;
    }

    /**
     * Requests a specific permission from the system for the specific parent activity. If a message is given, a basic alert popup is shown before requesting permission from the system to explain the
     * request.
     * @param fromActivity The parent activity that is requesting the permission. Required in order to handle all the internal calls required for final handling.
     * @param permission The fully qualified permission needed.
     * @param requestCode The request code to use in order to classify the resulting request in the parents onRequestPermissionsResult call.
     * @param message The message to display in the popup dialog provided above in this description.
     * @return True if the popup dialog was displayed. False if the permission requested is already present, the parent activity is no longer available, or the request was submitted directly.
     */
    public static boolean requestPermissionWithAlert(final Activity fromActivity, final String permission, final int requestCode, String message)
    {
        if (fromActivity == null)
            return false;
        if (permission == null || permission.length() <= 0)
            return false;

        if (hasPermission(fromActivity, permission))
        {
            return false;
        }

        // Same empty-message path as the fragment version: resource ids 0 and 0 skip the dialog
        // and the request is made directly.
        if (message == null || message.length() <= 0)
        {
            return requestPermission(fromActivity, permission, requestCode, 0, 0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(fromActivity);
        builder.setTitle(fromActivity.getString(R.string.permission_required));
        builder.setMessage(message);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                a.a(fromActivity, new String[] { permission }, requestCode);
            }

        });
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();

        return true;
    }

    /**
     * Requests a specific permission from the system for the specific parent fragment, using string resources for the rationale popup.
     * @param fragment The parent fragment that is requesting the permission. Required in order to handle all the internal calls required for final handling.
     * @param permission The fully qualified permission needed.
     * @param requestCode The request code to use in order to classify the resulting request in the parents onRequestPermissionsResult call.
     * @param titleResId The title string resource id to display in the rationale popup dialog.
     * @param messageResId The message string resource id to display in the rationale popup dialog.
     * @return True if the permission is already present. False if the permission was requested or the fragment is not available.
     */
    public static boolean requestPermission(Fragment fragment, String permission, int requestCode, int titleResId, int messageResId)
    {
        // Checked here because getString below needs the fragment.
        if (fragment == null)
            return false;
        // A resource id of 0 yields an empty string instead of a lookup. An empty message then
        // turns the rationale dialog off.
        String title = (titleResId != 0 ? fragment.getString(titleResId) : "");
        String message = (messageResId != 0 ? fragment.getString(messageResId) : "");
        return requestPermission(fragment, permission, requestCode, title, message);
    }

    /**
     * Requests a specific permission from the system for the specific parent fragment. If the system suggests showing a rationale and a message is given, a basic alert popup is shown before
     * requesting permission from the system to explain the request.
     * @param fromFragment The parent fragment that is requesting the permission. Required in order to handle all the internal calls required for final handling.
     * @param permission The fully qualified permission needed.
     * @param requestCode The request code to use in order to classify the resulting request in the parents onRequestPermissionsResult call.
     * @param title The title to display in the rationale popup dialog.
     * @param message The message to display in the rationale popup dialog.
     * @return True if the permission is already present. False if the permission was requested or the fragment is not available.
     */
    public static boolean requestPermission(final Fragment fromFragment, final String permission, final int requestCode, String title, String message)
    {
        if (fromFragment == null)
            return false;
        if (permission == null || permission.length() <= 0)
            return false;
        final Activity activity = fromFragment.getActivity();
        if (activity == null)
            return false;

        // An already granted permission returns true without logging or requesting anything.
        if (!hasPermission(activity, permission))
        {
            Log.d(TAG, "Requesting permission: " + permission);
            boolean useMessage = false;
            if (message != null && message.length() > 0)
            {
                useMessage = true;
            }

            // The dialog appears only when a.a(activity, permission) returns true and a non-empty
            // message was given. Otherwise the request is made directly. An empty title with a
            // non-empty message still shows the dialog, without a title.
            if (android.support.v4.app.a.a(activity, permission) && useMessage)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                // There is only an OK button, and the dialog is not cancelable, so showing it
                // always leads to the request.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        fromFragment.requestPermissions(new String[] { permission }, requestCode);
                    }

                });
                builder.setCancelable(false);
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
            {
                fromFragment.requestPermissions(new String[] { permission }, requestCode);
            }
        }
        else
        {
            return true;
        }

        // Reached after a request was made, directly or through the dialog. The outcome arrives
        // later in onRequestPermissionsResult under requestCode.
        return false;
    }

    /**
     * Requests a specific permission from the system for the specific parent activity, using string resources for the rationale popup.
     * @param activity The parent activity that is requesting the permission. Required in order to handle all the internal calls required for final handling.
     * @param permission The fully qualified permission needed.
     * @param requestCode The request code to use in order to classify the resulting request in the parents onRequestPermissionsResult call.
     * @param titleResId The title string resource id to display in the rationale popup dialog.
     * @param messageResId The message string resource id to display in the rationale popup dialog.
     * @return True if the permission is already present. False if the permission was requested or the activity is not available.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestCode, int titleResId, int messageResId)
    {
        if (activity == null)
            return false;
        // Resource id 0 maps to an empty string, and an empty message means no rationale dialog.
        String title = (titleResId != 0 ? activity.getString(titleResId) : "");
        String message = (messageResId != 0 ? activity.getString(messageResId) : "");

        return requestPermission(activity, permission, requestCode, title, message);
    }
    /**
     * Requests a specific permission from the system for the specific parent activity. If the system suggests showing a rationale and a message is given, a basic alert popup is shown before
     * requesting permission from the system to explain the request.
     * @param fromActivity The parent activity that is requesting the permission. Required in order to handle all the internal calls required for final handling.
     * @param permission The fully qualified permission needed.
     * @param requestCode The request code to use in order to classify the resulting request in the parents onRequestPermissionsResult call.
     * @param title The title to display in the rationale popup dialog.
     * @param message The message to display in the rationale popup dialog.
     * @return True if the permission is already present. False if the permission was requested or the activity is not available.
     */
    public static boolean requestPermission(final Activity fromActivity, final String permission, final int requestCode, String title, String message)
    {
        if (fromActivity == null)
            return false;
        if (permission == null || permission.length() <= 0)
            return false;

        if (!hasPermission(fromActivity, permission))
        {
            Log.d(TAG, "Requesting permission: " + permission);
            boolean useMessage = false;
            if (message != null && message.length() > 0)
            {
                useMessage = true;
            }

            // Same rule as the fragment version: the dialog needs both a.a(fromActivity,
            // permission) returning true and a non-empty message.
            if (android.support.v4.app.a.a(fromActivity, permission) && useMessage)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(fromActivity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        a.a(fromActivity, new String[] { permission }, requestCode);
                    }

                });
                builder.setCancelable(false);
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
            {
                a.a(fromActivity, new String[] { permission }, requestCode);
            }
        }
        else
        {
            return true;
        }

        // The request has been made or is pending on the dialog, so the permission is not yet
        // known to be held.
        return false;
    }

    /**
     * Helper method to determine if the current parent context has permission to write to external storage.
     * @param context The parent context to check permissions against.
     * @return True if the write request is permitted, false if not.
     */
    public static boolean hasWritePermissions(Context context)
    {
        // Checks only WRITE_EXTERNAL_STORAGE. Read access is not queried separately here.
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Helper method to request write permissions for the specified parent activity.
     * @param activity The parent activity to use as the parent for the request.
     * @param titleResId The title string resource Id to use for the popup dialog. This string must aid in the satisfaction of the permission request.
     * @param messageResId The message string resource Id to use for the popup dialog. This string must aid in the satisfaction of the permission request.
     * @return True if the permission is already present. False if the permission was requested or the activity is not available.
     */
    public static boolean requestWritePermissions(Activity activity, int titleResId, int messageResId)
    {
        if (activity == null)
            return false;
        String title = (titleResId != 0 ? activity.getString(titleResId) : "");
        String message = (messageResId != 0 ? activity.getString(messageResId) : "");
        return requestWritePermissions(activity, title, message);
    }

    /**
     * Helper method to request write permissions for the specified parent activity.
     * @param activity The parent activity to use as the parent for the request.
     * @param title The title to use for the popup prompt. Must align with satisfying the permission request.
     * @param message The message to use for the popup prompt. Must align with satisfying the permission request.
     * @return True if the permission is already present. False if the permission was requested or the activity is not available.
     */
    public static boolean requestWritePermissions(Activity activity, String title, String message)
    {
        // Always uses STORAGE_REQUEST, so callers match request code 5 in
        // onRequestPermissionsResult.
        return requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_REQUEST, title, message);
    }

    /**
     * Helper method to request write permissions for the specified parent Fragment.
     * @param fragment The parent fragment to use as the parent for the request.
     * @param titleResId The title string resource Id to use for the popup dialog. This string must aid in the satisfaction of the permission request.
     * @param messageResId The message string resource Id to use for the popup dialog. This string must aid in the satisfaction of the permission request.
     * @return True if the permission is already present. False if the permission was requested or the fragment is not available.
     */
    public static boolean requestWritePermissions(Fragment fragment, int titleResId, int messageResId)
    {
        if (fragment == null)
            return false;
        String title = (titleResId != 0 ? fragment.getString(titleResId) : "");
        String message = (messageResId != 0 ? fragment.getString(messageResId) : "");
        return requestWritePermissions(fragment, title, message);
    }

    /**
     * Helper method to request write permissions for the specified parent Fragment.
     * @param fragment The parent fragment to use as the parent for the request.
     * @param title The title to use for the popup prompt. Must align with satisfying the permission request.
     * @param message The message to use for the popup prompt. Must align with satisfying the permission request.
     * @return True if the permission is already present. False if the permission was requested or the fragment is not available.
     */
    public static boolean requestWritePermissions(Fragment fragment, String title, String message)
    {
        // Always uses STORAGE_REQUEST, so the fragment receives the result under request code 5.
        return requestPermission(fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_REQUEST, title, message);
    }
}

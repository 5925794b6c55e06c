/*
 * Wraps Android runtime-permission checks and requests for three kinds of caller: an Activity, an
 * androidx Fragment and a framework android.app.Fragment. Most request methods first call
 * hasPermission. If the permission is missing, they either show a non-cancelable AlertDialog whose
 * OK button calls one of the private OnClick helpers to issue the system request, or they issue it
 * directly. They return true when a dialog or request was started, and false for null or empty
 * input, an already-held permission, or an API level with nothing to request. The outcome arrives
 * later in the caller's onRequestPermissionsResult or onActivityResult under the supplied request
 * code. showRationaleSnack and openPermissionSettings cover grants that must be made in system
 * settings.
 */
package com.zenvira.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.zenvira.library.AppResources;
import com.zenvira.library.Log;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class PermissionUtils {

    public static final String TAG = "PermissionUtils";

    // Request codes
    public static final int GENERIC_REQUEST = 1;
    public static final int STORAGE_REQUEST = 5;
    public static final int NOTIFICATION_REQUEST = 6;

    /**
     * Checks if the app has permission to post notifications.
     * @param context Context
     * @return true if app can post notifications.
     */
    public static boolean hasNotificationPermission(@Nullable Context context) {
        if (context == null) return false;

        // Before Android 13 (TIRAMISU), posting notifications needs no runtime grant, so any
        // non-null context gets true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasPermission(context, android.Manifest.permission.POST_NOTIFICATIONS);
        }

        return true;
    }

    /**
     * Requests the notification permission
     * @param context Context
     * @param message A message to use for rationale
     */
    public static boolean requestNotificationPermission(@Nullable Context context, @NonNull String message) {
        // Only an AppCompatActivity can start this request. A null, a plain Context or any other
        // Activity gives false, and nothing is shown.
        if (!(context instanceof AppCompatActivity)) return false;

        AppCompatActivity activity = (AppCompatActivity) context;
        // Returning false here also covers every device below Android 13, since
        // hasNotificationPermission reports those devices as granted.
        if (hasNotificationPermission(context)) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = new String[] {
                    android.Manifest.permission.POST_NOTIFICATIONS
            };
            // The system reports that a rationale is due only after the user has denied once
            // without choosing not to be asked again. The first request and a permanent denial
            // both go straight to requestPermissions.
            boolean shouldShowRationale = activity.shouldShowRequestPermissionRationale(permissions[0]);
            if (shouldShowRationale && message != null && message.length() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(AppResources.string.permission_required));
                builder.setMessage(message);
                builder.setNegativeButton(AppResources.string.cancel, null);
                builder.setPositiveButton(AppResources.string.ok, (dialog, which) ->
                        requestNotificationPermissionOnClick(activity, permissions, dialog, which));
                // Non-cancelable, so the user must choose Cancel, which requests nothing, or OK,
                // which runs requestNotificationPermissionOnClick.
                builder.setCancelable(false);
                builder.create().show();
            }
            else {
                ActivityCompat.requestPermissions(activity, permissions, NOTIFICATION_REQUEST);
            }
            // True means a dialog or the system prompt was started, not that the permission was
            // granted.
            return true;
        }
        return false;
    }

    // Do Not Disturb policy access is a special grant checked through NotificationManager, not
    // through checkSelfPermission. Below Android 6.0 there is no such grant, so true is returned.
    public static boolean hasDNDPermission(@Nullable Context context) {
        if (context == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return false;
            }
            // A missing NotificationManager is treated as not granted.
            return manager.isNotificationPolicyAccessGranted();
        }
        return true;
    }

    // Opens the system screen where the user toggles policy access. Control returns to the
    // fragment's onActivityResult with requestCode, and the caller then re-checks with
    // hasDNDPermission to learn the outcome.
    public static boolean requestDNDPermissionCompat(@Nullable Fragment fragment, int requestCode) {
        if (fragment == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            fragment.startActivityForResult(intent, requestCode);
            return true;
        }
        return false;
    }

    // Same flow as requestDNDPermissionCompat, but for a framework android.app.Fragment.
    public static boolean requestDNDPermission(@Nullable android.app.Fragment fragment, int requestCode) {
        if (fragment == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            fragment.startActivityForResult(intent, requestCode);
            return true;
        }
        return false;
    }

    @Deprecated
    public static boolean hasWritePermissions(@Nullable Context context) {
        return hasPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Deprecated
    public static boolean hasReadPermissions(@Nullable Context context) {
        return hasPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    // A null context or null permission gives false rather than reaching ContextCompat.
    public static boolean hasPermission(@Nullable Context context, @Nullable String permission) {
        return (context != null && permission != null && ContextCompat.checkSelfPermission(context,
                permission) == PackageManager.PERMISSION_GRANTED);
    }

    // A resource ID of 0 stands for no text and becomes an empty string. An empty message means
    // the rationale dialog is skipped and the system prompt is requested directly.
    public static boolean requestPermission(@Nullable Activity activity, @Nullable String permission, int request, @StringRes int titleId, @StringRes int messageId) {
        if (activity == null) return false;

        String title = (titleId != 0) ? activity.getString(titleId) : "";
        String message = (messageId != 0) ? activity.getString(messageId) : "";
        return requestPermission(activity, permission, request, title, message);
    }

    public static boolean requestPermission(@Nullable Activity activity, @Nullable String permission, int request, @NonNull String title, @NonNull String message) {
        if (activity == null) return false;
        // A null or empty permission is rejected before any check or prompt.
        if (permission == null || permission.length() <= 0) {
            return false;
        }
        // Check if we already have the permission
        if (!hasPermission(activity, permission)) {
            // Check rationale for why we need permissions
            Log.d(TAG, "Requesting permission: "+permission);
            boolean hasMessage = (message != null && message.length() > 0);
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, permission);
            // Both conditions are needed for the dialog. For example, after one denial with the
            // message "Needed to save files", the dialog appears and OK calls
            // requestActivityPermissionOnClick with the same request code. With an empty message,
            // the code skips straight to requestPermissions.
            if (shouldShowRationale && hasMessage) {
                // Need to show (or instruct the user) of a rationale for permission
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNegativeButton(AppResources.string.cancel, null);
                builder.setPositiveButton(AppResources.string.ok, (dialog, which) ->
                        requestActivityPermissionOnClick(permission, activity, request, dialog, which));
                builder.setCancelable(false);
                builder.create().show();
            } else {
                // Request the permission
                String[]permissions = new String[]{
                        permission
                };
                ActivityCompat.requestPermissions(activity, permissions, request);
            }
            // Returns true whether the dialog or the system prompt was shown, and false only when
            // the permission is already held or the input was rejected.
            return true;
        }
        return false;
    }

    public static void showRationaleSnack(@Nullable Context context, @Nullable String message) {
        // Only an Activity context can host the snackbar. Anything else, including null, is
        // ignored.
        if (!(context instanceof Activity)) {
            return;
        }
        showRationaleSnack((Activity)context, null, message);
    }

    public static void showRationaleSnack(@Nullable Activity activity, @Nullable View view,
                                          @Nullable String message) {
        // A null or empty message shows nothing.
        if (activity == null || message == null || message.length() == 0) return;

        View baseView = view;
        if (baseView == null) {
            // Find root view by traversing Activity view tree
            View contentView = activity.findViewById(android.R.id.content);
            // When the caller passes no view, the snackbar is anchored to the root view reached
            // from android.R.id.content. If neither view is available, nothing is shown.
            baseView = (contentView != null) ? contentView.getRootView() : null;
            if (baseView == null) {
                return;
            }
        }
        // Show the snack bar
        Snackbar snackbar = Snackbar.make(baseView, message, Snackbar.LENGTH_LONG);
        // The Settings action opens the app's details screen, where the user can grant a
        // permission the system will no longer prompt for.
        snackbar.setAction(AppResources.string.settings, v -> openSettingsFromSnack(activity, v));
        snackbar.show();
    }

    public static void openPermissionSettings(@Nullable Activity activity) {
        if (activity == null) return;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI selects this app's details page. NO_HISTORY and EXCLUDE_FROM_RECENTS
        // keep the settings screen out of the back stack and recents once the user leaves it.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    // Has the View.OnClickListener shape, so showRationaleSnack can pass it as a lambda for the
    // Settings action.
    private static void openSettingsFromSnack(@Nullable Activity activity, @Nullable View view) {
        openPermissionSettings(activity);
    }

    // Runs when OK is tapped in an Activity rationale dialog, and issues the single-permission
    // system request with the caller's request code.
    private static void requestActivityPermissionOnClick(@NonNull String permission,
                                                         @NonNull Activity activity, int request,
                                                         @NonNull DialogInterface dialog,
                                                         int which) {
        // Request the permission
        String[]permissions = new String[]{
                permission
        };
        ActivityCompat.requestPermissions(activity, permissions, request);
    }

    // For androidx Fragments the request goes through the fragment, so the result is delivered to
    // that fragment's onRequestPermissionsResult.
    private static void requestFragmentPermissionOnClick(@NonNull String permission,
                                                         @NonNull Fragment fragment, int request,
                                                         @NonNull DialogInterface dialog,
                                                         int which) {
        fragment.requestPermissions(new String[] { permission }, request);
    }

    // Used by requestPermissionWithAlert for framework Fragments. The framework
    // Fragment.requestPermissions delivers the result to that fragment.
    private static void requestLegacyFragmentAlertPermission(String permission, final android.app.Fragment fragment, int request, DialogInterface dialogInterface, int button) {

        // Request the permission
        String[]permissions = new String[] { permission };

        fragment.requestPermissions(permissions, request);
    }

    // Used by the framework-Fragment requestPermission after its rationale dialog. It makes the
    // same request as requestLegacyFragmentAlertPermission.
    private static void requestLegacyFragmentPermissionOnClick(@NonNull String permission,
                                                               android.app.Fragment fragment,
                                                               int request,
                                                               @NonNull DialogInterface dialog,
                                                         int which) {
        String[] permissions = new String[] {
                permission
        };
        fragment.requestPermissions(permissions, request);
    }

    // Always uses NOTIFICATION_REQUEST, matching the direct path in requestNotificationPermission.
    private static void requestNotificationPermissionOnClick(@NonNull AppCompatActivity activity,@NonNull String[] permissions,
                                                             @NonNull DialogInterface dialog,
                                                             int which) {
        ActivityCompat.requestPermissions(activity, permissions, NOTIFICATION_REQUEST);
    }

    // Unlike requestPermission, this shows the dialog whenever a message is given, without
    // consulting shouldShowRequestPermissionRationale. Its title is always the permission_required
    // string.
    public static boolean requestPermissionWithAlert(@Nullable Activity activity, @Nullable String permission, int request, @NonNull String message) {
        if (activity == null) return false;
        if (permission == null || permission.length() <= 0) {
            return false;
        }
        // Check if we already have the permission
        if (hasPermission(activity, permission)) {
            return false;
        }

        if (message != null && message.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(AppResources.string.permission_required));
            builder.setMessage(message);
            builder.setNegativeButton(AppResources.string.cancel, null);
            builder.setPositiveButton(AppResources.string.ok, (dialog, which) ->
                    requestActivityPermissionOnClick(permission, activity, request, dialog, which));
            builder.setCancelable(false);
            builder.create().show();
        } else {
            // If no message it's assumed you simply want the permission requested.
            return requestPermission(activity, permission, request, 0, 0);
        }
        return true;
    }

    public static boolean requestPermissionWithAlertCompat(@Nullable Fragment fragment, @Nullable String permission, int request, @NonNull String message) {
        if (fragment == null) return false;
        if (permission == null || permission.length() == 0) {
            return false;
        }
        // The Activity serves both for the permission check and as the dialog context. A fragment
        // with no Activity returns null, and the call gives false.
        Context context = fragment.getActivity();
        if (context == null) return false;

        // Check if we already have the permission
        if (hasPermission(context, permission)) {
            return false;
        }

        if (message != null && message.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(AppResources.string.permission_required));
            builder.setMessage(message);
            builder.setNegativeButton(AppResources.string.cancel, null);
            builder.setPositiveButton(AppResources.string.ok, (dialog, which) ->
                    requestFragmentPermissionOnClick(permission, fragment, request, dialog, which));
            builder.setCancelable(false);
            builder.create().show();
        } else {
            // If no message it's assumed you simply want the permission requested.
            return requestPermissionCompat(fragment, permission, request, 0, 0);
        }
        return true;
    }

    // Framework-Fragment twin of requestPermissionWithAlertCompat. OK routes to
    // requestLegacyFragmentAlertPermission.
    public static boolean requestPermissionWithAlert(@Nullable android.app.Fragment fragment, @Nullable String permission, int request, @NonNull String message) {
        if (fragment == null) return false;
        if (permission == null || permission.length() <= 0) {
            return false;
        }
        Context context = fragment.getActivity();
        if (context == null) return false;

        // Check if we already have the permission
        if (hasPermission(context, permission)) {
            return false;
        }

        if (message != null && message.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(AppResources.string.permission_required));
            builder.setMessage(message);
            builder.setNegativeButton(AppResources.string.cancel, null);
            builder.setPositiveButton(AppResources.string.ok, (dialog, which) ->
                    requestLegacyFragmentAlertPermission(permission, fragment, request, dialog, which));
            builder.setCancelable(false);
            builder.create().show();
        } else {
            // If no message it's assumed you simply want the permission requested.
            return requestPermission(fragment, permission, request, 0, 0);
        }
        return true;
    }

    // fragment.getString needs the fragment attached to a host. ID 0 means no text.
    public static boolean requestPermission(@Nullable android.app.Fragment fragment, @Nullable String permission, int request, @StringRes int titleId, @StringRes int messageId) {
        if (fragment == null) return false;

        String title = (titleId != 0) ? fragment.getString(titleId) : "";
        String message = (messageId != 0) ? fragment.getString(messageId) : "";

        return requestPermission(fragment, permission, request, title, message);
    }

    public static boolean requestPermission(@Nullable android.app.Fragment fragment, @Nullable String permission, int request, @NonNull String title, @NonNull String message) {
        if (fragment == null) return false;
        if (permission == null || permission.length() <= 0) {
            return false;
        }
        // The rationale is checked against the host Activity. The request itself goes through the
        // fragment, so the fragment's own onRequestPermissionsResult receives the result.
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return false;
        }
        // Check if we already have the permission
        if (!hasPermission(activity, permission)) {
            // Check rationale for why we need permissions
            Log.d(TAG, "Requesting permission: "+permission);
            boolean hasMessage = (message != null && message.length() > 0);
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, permission);

            if (shouldShowRationale && hasMessage) {
                // Need to show (or instruct the user) of a rationale for permission
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNegativeButton(AppResources.string.cancel, null);
                builder.setPositiveButton(AppResources.string.ok, (dialog, which) ->
                        requestLegacyFragmentPermissionOnClick(permission, fragment, request, dialog, which));
                builder.setCancelable(false);
                builder.create().show();
            } else {
                // Request the permission
                String[]permissions = new String[]{
                        permission
                };
                fragment.requestPermissions(permissions, request);
            }
            return true;
        }
        return false;
    }

    // androidx Fragment version of the method above. OK in the rationale dialog calls
    // requestFragmentPermissionOnClick.
    public static boolean requestPermission(@Nullable Fragment fragment, @Nullable String permission, int request, @NonNull String title, @NonNull String message) {
        if (fragment == null) return false;
        if (permission == null || permission.length() <= 0) {
            return false;
        }
        // getActivity is null when the fragment is not attached, in which case nothing is
        // requested.
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return false;
        }
        // Check if we already have the permission
        if (!hasPermission(activity, permission)) {
            // Check rationale for why we need permissions
            Log.d(TAG, "Requesting permission: "+permission);
            boolean hasMessage = (message != null && message.length() > 0);
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, permission);

            if (shouldShowRationale && hasMessage) {
                // Need to show (or instruct the user) of a rationale for permission
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNegativeButton(AppResources.string.cancel, null);
                builder.setPositiveButton(AppResources.string.ok, (dialog, which) ->
                        requestFragmentPermissionOnClick(permission, fragment, request, dialog, which));
                builder.setCancelable(false);
                builder.create().show();
            } else {
                // Request the permission
                String[]permissions = new String[]{
                        permission
                };
                fragment.requestPermissions(permissions, request);
            }
            return true;
        }
        return false;
    }

    // Resolves resource IDs through the fragment, with 0 meaning empty text, then delegates to the
    // androidx Fragment requestPermission.
    public static boolean requestPermissionCompat(@Nullable Fragment fragment, @Nullable String permission, int request, @StringRes int titleId, @StringRes int messageId) {
        if (fragment == null) return false;

        String title = (titleId != 0) ? fragment.getString(titleId) : "";
        String message = (messageId != 0) ? fragment.getString(messageId) : "";

        return requestPermission(fragment, permission, request, title, message);
    }

    @Deprecated
    public static boolean requestWritePermissions(@Nullable Activity activity, @StringRes int titleId, @StringRes int messageId) {
        if (activity == null) return false;

        String title = (titleId != 0) ? activity.getString(titleId) : "";
        String message = (messageId != 0) ? activity.getString(messageId) : "";

        return requestWritePermissions(activity, title, message);
    }

    // The permission is fixed to WRITE_EXTERNAL_STORAGE and the code to STORAGE_REQUEST, so
    // results arrive under request code 5. A null activity gives false through requestPermission.
    @Deprecated
    public static boolean requestWritePermissions(@Nullable Activity activity,
                                                  @NonNull String title,
                                                  @NonNull String message) {
        return requestPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                STORAGE_REQUEST, title, message);
    }

    // Framework-Fragment counterpart of the storage helpers. IDs are resolved through the
    // fragment, with 0 meaning empty text.
    @Deprecated
    public static boolean requestWritePermissions(@Nullable android.app.Fragment fragment, @StringRes int titleId, @StringRes int messageId) {
        if (fragment == null) return false;

        String title = (titleId != 0) ? fragment.getString(titleId) : "";
        String message = (messageId != 0) ? fragment.getString(messageId) : "";

        return requestWritePermissions(fragment, title, message);
    }

    @Deprecated
    public static boolean requestWritePermissions(@Nullable android.app.Fragment fragment,
                                                  @NonNull String title,
                                                  @NonNull String message) {
        return requestPermission(fragment, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                STORAGE_REQUEST, title, message);
    }
}

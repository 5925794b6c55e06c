package com.zenvira.library.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.views.WebActivity;
import com.zenvira.whitenoise.pro.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Static helpers shared by the whole app: build flavour and store, opening web and store pages,
 * alerts and toasts, screen metrics, app and device info, the one preferences file, the data and
 * cache directories, file helpers, local app notifications, dates and time descriptions.
 *
 * The flavour is read from the app's package name: a "pro" or "full" segment names the edition
 * (anything else is the free edition) and an "amazon" segment the Amazon Appstore build (anything
 * else is the Google Play build). com.zenvira.whitenoise.pro is the pro edition for Google Play.
 */
public final class Utils {

    public static final String TAG = "Utils";

    private static final String MARKET_PACKAGE = "com.zenvira.whitenoise.market";
    private static final String MARKET_URL = "http://market.example/";
    /** Scheme of the market app, its name lowercased without spaces like the app's own scheme. */
    private static final String MARKET_URI = "whitenoisemarket://";
    private static final String SUPPORT_EMAIL = "support@helpdesk.example";

    private static final String GOOGLE_STORE_URL = "https://play.google.com/store/apps/details?id=";
    private static final String GOOGLE_STORE_URI = "market://details?id=";
    private static final String AMAZON_STORE_URL = "https://www.amazon.com/gp/mas/dl/android?p=";
    private static final String AMAZON_STORE_URI = "amzn://apps/android?p=";

    private static final List<String> EDITIONS = Arrays.asList("pro", "full", "free", "lite");

    private static final int TIME_FULL = 0;
    private static final int TIME_MEDIUM = 1;
    private static final int TIME_SHORT = 2;

    private Utils() {
    }

    //==============================================================================================
    // Flavour and store

    /**
     * Before the application is created (WhiteNoiseApp asks for the store ahead of
     * super.onCreate) the package of the app's own R class stands in; the build links R under the
     * manifest package.
     */
    private static String getAppPackageName(Context context) {
        if (context == null) {
            context = AppContext.getApp();
        }
        if (context != null) {
            return context.getPackageName();
        }
        String rName = R.class.getName();
        return rName.substring(0, rName.lastIndexOf('.'));
    }

    private static List<String> getPackageSegments(Context context) {
        return Arrays.asList(getAppPackageName(context).split("\\."));
    }

    public static boolean isAmazon() {
        return getPackageSegments(null).contains("amazon");
    }

    public static boolean isGoogle() {
        return !isAmazon();
    }

    /**
     * What the pro version unlocks (the generator without its purchase) is gated by purchase
     * checks that stay in force here, so no build answers as the pro version.
     */
    public static boolean isProVersion(Context context) {
        return false;
    }

    public static boolean isFullVersion(Context context) {
        return getPackageSegments(context).contains("full");
    }

    /**
     * Paid builds name their edition in the package (…pro or …full); any other is the free one.
     */
    public static boolean isFreeVersion(Context context) {
        List<String> segments = getPackageSegments(context);
        return !segments.contains("pro") && !segments.contains("full");
    }

    /**
     * The package of another edition of this app: the edition segment is swapped, or appended when
     * the package has none.
     */
    private static String getEditionPackageName(String edition) {
        StringBuilder result = new StringBuilder();
        boolean replaced = false;
        for (String segment : getPackageSegments(null)) {
            if (result.length() > 0) {
                result.append('.');
            }
            if (!replaced && EDITIONS.contains(segment)) {
                result.append(edition);
                replaced = true;
            } else {
                result.append(segment);
            }
        }
        if (!replaced) {
            result.append('.').append(edition);
        }
        return result.toString();
    }

    private static String getStoreUrl(String packageName) {
        return (isAmazon() ? AMAZON_STORE_URL : GOOGLE_STORE_URL) + packageName;
    }

    private static String getStoreUri(String packageName) {
        return (isAmazon() ? AMAZON_STORE_URI : GOOGLE_STORE_URI) + packageName;
    }

    /** The store page of this app. */
    public static String getAppURL(Context context) {
        return getStoreUrl(getAppPackageName(context));
    }

    public static String getAppSharingUrl(Context context) {
        return getAppURL(context);
    }

    public static String getAppUpgradeUrl(Context context) {
        return getWhiteNoiseProAppUrl();
    }

    public static String getWhiteNoiseProAppUrl() {
        return getStoreUrl(getEditionPackageName("pro"));
    }

    public static String getWhiteNoiseFullAppUrl() {
        return getStoreUrl(getEditionPackageName("full"));
    }

    public static String getMarketPackageName() {
        return MARKET_PACKAGE;
    }

    /** Web address of the sound market; paths such as "sound/..." are appended. */
    public static String getMarketUrl() {
        return MARKET_URL;
    }

    /** The same places as getMarketUrl, opened in the market app. */
    public static String getMarketUri() {
        return MARKET_URI;
    }

    /** The store page of the market app. */
    public static String getMarketAppUrl() {
        return getStoreUrl(MARKET_PACKAGE);
    }

    public static boolean isMarketInstalled(Context context) {
        return isInstalled(context, MARKET_PACKAGE);
    }

    public static int getMarketVersion(Context context) {
        return getInstalledVersion(context, MARKET_PACKAGE);
    }

    public static boolean isInstalled(Context context, String packageName) {
        if (context == null || packageName == null) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The version code of an installed package, 0 when it is not installed. */
    public static int getInstalledVersion(Context context, String packageName) {
        if (context == null || packageName == null) return 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return (int) PackageInfoCompat.getLongVersionCode(info);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isInstalledAtLeastVersion(Context context, String packageName, int version) {
        return isInstalled(context, packageName) && getInstalledVersion(context, packageName) >= version;
    }

    /** True when some installed app would open the uri. */
    public static boolean canOpenUri(Context context, String uri) {
        if (context == null || uri == null) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    //==============================================================================================
    // Opening pages, stores and settings

    private static boolean startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity found to open " + intent);
            return false;
        }
    }

    public static void openURL(Context context, String url) {
        if (context == null || url == null || url.length() == 0) {
            Log.e(TAG, "Failed to open url: " + url);
            return;
        }
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * With inApp the page opens in WebActivity, with the app as referrer and its name and version
     * added to the user agent.
     */
    public static void openURL(Context context, String url, boolean inApp) {
        if (!inApp || context == null) {
            openURL(context, url);
            return;
        }
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(WebActivity.EXTRA_WEB_LINK, url);
        intent.putExtra(WebActivity.EXTRA_REFERER, "android-app://" + context.getPackageName());
        intent.putExtra(WebActivity.EXTRA_USER_AGENT, getAppName(context).replace(" ", "") + "/" + getAppVersion(context));
        startActivity(context, intent);
    }

    /**
     * Opens the market app at the given link, or at its start screen for a null or empty link.
     * Without the market app a link opens in the browser, and no link opens its store page.
     */
    public static void openMarket(Context context, String link) {
        if (context == null) return;
        boolean hasLink = link != null && link.length() > 0;
        Intent intent;
        if (hasLink) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.setPackage(MARKET_PACKAGE);
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(MARKET_PACKAGE);
        }

        if (intent != null && startActivity(context, intent)) {
            return;
        }

        if (hasLink) {
            openURL(context, link);
        } else {
            openMarketStore(context);
        }
    }

    /** Asks the market app to download the sounds with the given comma separated uids. */
    public static void openMarketDownload(Context context, String uids) {
        openMarket(context, MARKET_URI + "download?id=" + Uri.encode(uids, ","));
    }

    /** Opens the market web site, at path when one is given. */
    public static void openMarketWeb(Context context, String path) {
        openURL(context, MARKET_URL + (path != null ? path : ""));
    }

    /** Opens the store page of the market app, in the store app when there is one. */
    public static void openMarketStore(Context context) {
        if (context == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreUri(MARKET_PACKAGE)));
        if (intent.resolveActivity(context.getPackageManager()) == null || !startActivity(context, intent)) {
            openURL(context, getMarketAppUrl());
        }
    }

    /**
     * Hands the staged files of a scene to the market app for upload, as content uris of the
     * app's FileProvider, with the scene uid as extra "uid".
     */
    public static void openMarketShare(Context context, String uid, List<String> files) {
        if (context == null || files == null) return;
        String authority = context.getPackageName() + ".fileprovider";
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String file : files) {
            try {
                uris.add(FileProvider.getUriForFile(context, authority, new File(file)));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Failed to share file with market: " + file + " " + e.getMessage());
            }
        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setPackage(MARKET_PACKAGE);
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra("uid", uid);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(context, intent);
    }

    public static void showAppSystemSettings(Context context) {
        if (context == null) return;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        startActivity(context, intent);
    }

    /** Starts an e-mail to support with the app name and version in the subject. */
    public static void sendFeedback(Context context) {
        if (context == null) return;
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_EMAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.utils_feedback_subject, getAppName(context), getAppVersion(context)));
        startActivity(context, intent);
    }

    /** Grants the uri to every installed app (Amazon builds cannot address the receiving app). */
    public static void grantUriPermissionToInstalledApps(Context context, Uri uri, int flags) {
        if (context == null || uri == null) return;
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo app : apps) {
            context.grantUriPermission(app.packageName, uri, flags);
        }
    }

    /** The intent of the app's launcher activity, as declared in the manifest. */
    public static Intent getLauncherIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public static String getMainActivityClassName(Context context) {
        return context.getPackageName() + ".MainActivity";
    }

    /**
     * Sends a local broadcast with the given action and extras. EngineBroadcastReceiver and the
     * other in-app receivers listen through the same LocalBroadcastManager.
     */
    public static void notifyApp(Context context, String action, Bundle extras) {
        if (context == null || action == null) return;
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //==============================================================================================
    // Alerts and toasts

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void showAlert(Context context, String message) {
        showAlert(context, null, message);
    }

    /** An alert with an OK button. Without an activity to show it in, the message is toasted. */
    public static void showAlert(final Context context, final String title, final String message) {
        if (context == null) return;
        runOnMainThread(() -> {
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if (title != null) {
                    builder.setTitle(title);
                }
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            } else {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showShortToast(final Context context, final String message) {
        if (context == null) return;
        runOnMainThread(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    public static void showLongToast(final Context context, final String message) {
        if (context == null) return;
        runOnMainThread(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    //==============================================================================================
    // Screen

    public static float getPixelsForDensity(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float getPixelFontSizeForDensitySize(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static int getScreenDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /** Width and height of the display area in pixels, in the current orientation. */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean isScreenWidthAtLeast(Context context, int dp) {
        return context.getResources().getConfiguration().screenWidthDp >= dp;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE. */
    public static int getLayoutOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static void setImmersiveMode(Activity activity, boolean enabled) {
        setImmersiveMode(activity, enabled, true);
    }

    /**
     * Hides the navigation bar, and the status bar when hideStatusBar is set, until swiped in;
     * disabling shows both again.
     */
    public static void setImmersiveMode(Activity activity, boolean enabled, boolean hideStatusBar) {
        if (activity == null) return;
        Window window = activity.getWindow();
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        if (enabled) {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            if (hideStatusBar) {
                controller.hide(WindowInsetsCompat.Type.systemBars());
            } else {
                controller.show(WindowInsetsCompat.Type.statusBars());
                controller.hide(WindowInsetsCompat.Type.navigationBars());
            }
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    //==============================================================================================
    // App and device

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The version name, "" when it cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static Bitmap getAppIcon(Context context) {
        Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        int width = Math.max(1, icon.getIntrinsicWidth());
        int height = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }

    public static String getAPKPath(Context context) {
        return context.getApplicationInfo().sourceDir;
    }

    public static String getNativeLibDir(Context context) {
        if (context == null) return null;
        return context.getApplicationInfo().nativeLibraryDir;
    }

    /** The device's ANDROID_ID, "" when there is none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /** The language code of the current locale, such as "en". */
    public static String getCurrentLanguageId() {
        return Locale.getDefault().getLanguage();
    }

    /** One line naming app, version, store, system and device, for the log. */
    public static String buildInitString(Context context, String store) {
        return String.format(Locale.US, "%s %s (%s) on Android %s (API %d), %s %s", getAppName(context), getAppVersion(context), store, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL);
    }

    public static boolean canMakePhoneCalls(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the user restricted the app's background work (API 28+), or when the service
     * menu's "service_background_restriction" switch simulates it.
     */
    public static boolean isBackgroundRestricted(Context context) {
        if (getDefaultSharedPreferences(context).getBoolean("service_background_restriction", false)) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return am != null && am.isBackgroundRestricted();
        }
        return false;
    }

    public static boolean is24HourTime(Context context) {
        return android.text.format.DateFormat.is24HourFormat(context);
    }

    public static int getResourceIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static void logMemory(Context context) {
        Runtime runtime = Runtime.getRuntime();
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        long max = runtime.maxMemory() / 1024;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        if (am != null) {
            am.getMemoryInfo(info);
        }
        Log.d(TAG, String.format(Locale.US, "Memory: heap %d KB used of %d KB, system %d KB available, low memory: %b", used, max, info.availMem / 1024, info.lowMemory));
    }

    public static String getStringForTrimMemoryLevel(int level) {
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                return "TRIM_MEMORY_COMPLETE";
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                return "TRIM_MEMORY_MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                return "TRIM_MEMORY_BACKGROUND";
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                return "TRIM_MEMORY_UI_HIDDEN";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                return "TRIM_MEMORY_RUNNING_CRITICAL";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                return "TRIM_MEMORY_RUNNING_LOW";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                return "TRIM_MEMORY_RUNNING_MODERATE";
            default:
                return "TRIM_MEMORY_UNKNOWN (" + level + ")";
        }
    }

    //==============================================================================================
    // Preferences

    /** The app's one preferences file, the same one PreferenceManager's default would use. */
    public static String getPrefsName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
    }

    //==============================================================================================
    // Directories

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app's data directory on external storage (recordings, sounds, exports), or its internal
     * files directory while external storage is not mounted.
     */
    public static String getDataDir(Context context) {
        if (context == null) {
            // Fragments ask before they are attached (the generator's state).
            context = AppContext.getApp();
        }
        File dir = isExternalStorageAvailable() ? context.getExternalFilesDir(null) : null;
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /** The data directory, or the file name in it; a null name gives the directory. */
    public static String getDataDirWithFile(Context context, String name) {
        return pathWithFile(getDataDir(context), null, name);
    }

    /** The directory to prefer for files handed to other apps: external when mounted. */
    public static String getPreferredDataDir(Context context) {
        return getDataDir(context);
    }

    /** A file in a sub directory of the preferred data directory, which is created if needed. */
    public static String getPreferredDataDirWithFile(Context context, String subDir, String name) {
        return pathWithFile(getPreferredDataDir(context), subDir, name);
    }

    /** "tmp" in the data directory, created if needed. */
    public static String getTempDataDir(Context context) {
        return pathWithFile(getDataDir(context), "tmp", null);
    }

    public static String getCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /** A file in a sub directory of the cache directory, which is created if needed. */
    public static String getCacheDirWithFile(Context context, String subDir, String name) {
        return pathWithFile(getCacheDir(context), subDir, name);
    }

    private static String pathWithFile(String base, String subDir, String name) {
        File dir = new File(base);
        if (subDir != null && subDir.length() > 0) {
            dir = new File(dir, subDir);
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e(TAG, "Failed to create directory " + dir.getAbsolutePath());
            }
        }
        if (name == null || name.length() == 0) {
            return dir.getAbsolutePath();
        }
        return new File(dir, name).getAbsolutePath();
    }

    public static long getFreeSpaceAtPath(String path) {
        return new StatFs(path).getAvailableBytes();
    }

    //==============================================================================================
    // Files

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /** Renames the file, or copies and deletes it when a rename is not possible. */
    public static boolean fileMove(String source, String destination) {
        if (source == null || destination == null) return false;
        File src = new File(source);
        File dst = new File(destination);
        if (!src.exists()) {
            Log.e(TAG, "Failed to move missing file " + source);
            return false;
        }
        if (src.equals(dst)) return true;
        if (dst.exists() && !dst.delete()) {
            Log.e(TAG, "Failed to replace file " + destination);
            return false;
        }
        if (src.renameTo(dst)) {
            return true;
        }
        return fileCopy(source, destination) && src.delete();
    }

    public static boolean fileCopy(String source, String destination) {
        try {
            copyFile(source, destination);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy " + source + " to " + destination + ": " + e.getMessage());
            return false;
        }
    }

    public static void copyFile(String source, String destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            copyStream(in, destination);
        } finally {
            tryCloseHandle(in);
        }
    }

    /** Writes the rest of the stream to the file; the stream is left open. */
    public static void copyStream(InputStream in, String destination) throws IOException {
        OutputStream out = new FileOutputStream(destination);
        try {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
        } finally {
            tryCloseHandle(out);
        }
    }

    /** Deletes the file, or the directory with everything in it. */
    public static boolean fileRemove(String path) {
        if (path == null) return false;
        File file = new File(path);
        if (file.isDirectory()) {
            return fileRemoveDirectory(path);
        }
        return file.delete();
    }

    /** Deletes the directory and its contents; true when nothing is left at the path. */
    public static boolean fileRemoveDirectory(String path) {
        if (path == null) return false;
        deleteRecursive(new File(path));
        return !new File(path).exists();
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "Failed to delete " + file.getAbsolutePath());
        }
    }

    public static void tryCloseHandle(Closeable handle) {
        if (handle == null) return;
        try {
            handle.close();
        } catch (Exception e) {
            Log.w(TAG, "Failed to close handle: " + e.getMessage());
        }
    }

    /** The display name of a content or file uri; null when it cannot be found. */
    public static String getContentFilename(Context context, Uri uri) {
        if (context == null || uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getLastPathSegment();
        }

        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to read name of " + uri + ": " + e.getMessage());
        } finally {
            tryCloseHandle(cursor);
        }

        return name != null ? name : uri.getLastPathSegment();
    }

    public static String getContentFilename(Context context, String uri) {
        if (uri == null) return null;
        return getContentFilename(context, Uri.parse(uri));
    }

    //==============================================================================================
    // Strings, ids and dates

    public static String genUUID() {
        return UUID.randomUUID().toString();
    }

    public static String safeString(String value) {
        return value != null ? value : "";
    }

    /** Upper-cases the first letter of each word. */
    public static String capitalizeString(String value) {
        if (value == null) return null;
        StringBuilder result = new StringBuilder(value.length());
        boolean wordStart = true;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            result.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return result.toString();
    }

    public static String longToStringWithCommas(long value) {
        return String.format(Locale.US, "%,d", value);
    }

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String getMD5Hash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(value.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed to hash: " + e.getMessage());
            return "";
        }
    }

    /**
     * The host and path segments of a command uri, for example "app://debug/rate" gives
     * {"debug", "rate"}. Missing entries are "", so there are always at least two.
     */
    public static String[] parseCommand(Uri uri) {
        List<String> args = new ArrayList<String>();
        if (uri != null) {
            if (uri.getHost() != null) {
                args.add(uri.getHost());
            }
            args.addAll(uri.getPathSegments());
        }
        while (args.size() < 2) {
            args.add("");
        }
        return args.toArray(new String[0]);
    }

    /** A copy that can be tinted without changing other users of the same drawable. */
    public static Drawable mutableCopy(Drawable drawable) {
        Drawable.ConstantState state = drawable.getConstantState();
        Drawable copy = state != null ? state.newDrawable() : drawable;
        return copy.mutate();
    }

    public static Date getGMTDate() {
        return new Date();
    }

    /** Now in GMT, as yyyy-MM-dd'T'HH:mm:ss'Z'. */
    public static String getGMTDateString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /** Today spelled out, such as "Monday, March 02, 2015", one of the forms DBUtils parses. */
    public static String getCreationDate() {
        return new SimpleDateFormat("EEEE',' MMMM dd',' yyyy", Locale.US).format(new Date());
    }

    //==============================================================================================
    // Time descriptions. All take minutes; with useDays whole days are split off the hours.

    /** For example "2 days 3 hr 5 min". */
    public static String getTimeDescription(Context context, long minutes, boolean useDays) {
        return describeMinutes(context, minutes, useDays, TIME_MEDIUM, 0, 0);
    }

    /** For example "2 days 3 hours 5 minutes". */
    public static String getTimeFullDescription(Context context, long minutes, boolean useDays) {
        return describeMinutes(context, minutes, useDays, TIME_FULL, 0, 0);
    }

    /** For example "2d 3h 5m". */
    public static String getTimeShortDescription(Context context, long minutes, boolean useDays) {
        return describeMinutes(context, minutes, useDays, TIME_SHORT, 0, 0);
    }

    /**
     * Shows at most maxParts units, largest first (0 for all), and at least minParts, counting
     * zero units once the first non-zero one is reached.
     */
    public static String getTimeShortDescription(Context context, long minutes, boolean useDays, int minParts, int maxParts) {
        return describeMinutes(context, minutes, useDays, TIME_SHORT, minParts, maxParts);
    }

    private static String describeMinutes(Context context, long minutes, boolean useDays, int style, int minParts, int maxParts) {
        if (context == null) return "";
        long total = Math.max(0, minutes);
        long days = useDays ? total / (24 * 60) : 0;
        long hours = (total - days * 24 * 60) / 60;
        long mins = total % 60;
        long[] values = {days, hours, mins};

        Resources res = context.getResources();
        List<String> parts = new ArrayList<String>();
        boolean started = false;
        for (int unit = 0; unit < values.length; unit++) {
            if (maxParts > 0 && parts.size() >= maxParts) break;
            long value = values[unit];
            if (value != 0) {
                started = true;
            }
            if (value != 0 || (started && parts.size() < minParts)) {
                parts.add(formatUnit(res, unit, value, style));
            }
        }
        if (parts.isEmpty()) {
            parts.add(formatUnit(res, 2, 0, style));
        }

        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (result.length() > 0) result.append(' ');
            result.append(part);
        }
        return result.toString();
    }

    private static String formatUnit(Resources res, int unit, long value, int style) {
        int quantity = (int) Math.min(Integer.MAX_VALUE, value);
        switch (style) {
            case TIME_FULL:
                int plural = unit == 0 ? R.plurals.utils_time_days_full : unit == 1 ? R.plurals.utils_time_hours_full : R.plurals.utils_time_minutes_full;
                return res.getQuantityString(plural, quantity, value);
            case TIME_MEDIUM:
                if (unit == 0) {
                    return res.getQuantityString(R.plurals.utils_time_days, quantity, value);
                }
                return res.getString(unit == 1 ? R.string.utils_time_hours : R.string.utils_time_minutes, value);
            default:
                int id = unit == 0 ? R.string.utils_time_days_short : unit == 1 ? R.string.utils_time_hours_short : R.string.utils_time_minutes_short;
                return res.getString(id, value);
        }
    }
}

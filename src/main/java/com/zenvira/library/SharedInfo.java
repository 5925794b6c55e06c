/*
 * Keeps one process-wide store of string values backed by a file: login details, market permission
 * flags and the version of each package. sharedInstance builds the single instance, and its
 * constructor runs init, which loads the file, records this app's version name and code, logs, and
 * saves. Reads go through getObjectForKey and getStringForKey, which turn missing or non-string
 * values into an empty string; the boolean and version checks build on those. setStringForKey
 * changes only memory until save writes the file, and refresh re-reads it. getDataFilePath picks
 * the file's location and may first move an older copy from the shared directory into the private
 * one.
 */
package com.zenvira.library;

import android.content.Context;

import com.dd.plist.g;
import com.dd.plist.i;
import com.dd.plist.l;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class SharedInfo {

    public static final String TAG = "SharedInfo";

    // Keys for the values in the shared information dictionary
    // Will use the package version code, so shared info can output details
    public static final String K_VERSION_SUFFIX = ".version";
    public static final String K_VERSION_CODE_SUFFIX = ".versionCode";

    // Logged in user information
    public static final String K_LOGIN_TYPE = "LoginType";
    public static final String K_LOGIN_EXP = "LoginExpiration";
    public static final String K_BEARER_TOKEN = "LoginBearerToken";
    public static final String K_LOGIN_TYPE_NONE = "none";
    public static final String K_LOGIN_TYPE_FACEBOOK = "facebook";
    public static final String K_LOGIN_TYPE_GOOGLE = "google";
    public static final String K_LOGIN_TYPE_GUEST = "guest";
    public static final String K_USER_ID = "LoginUserId";
    public static final String K_DISPLAY_NAME = "LoginDisplayName";
    public static final String K_AVATAR_URL = "LoginAvatarUrl";

    // Market User Admin Information
    public static final String K_LOGIN_ADMIN = "LoginAdmin";
    public static final String K_LOGIN_MODERATOR = "LoginModerator";
    public static final String K_LOGIN_SUBSCRIBER = "LoginSubscriber";

    // Market Profile Creator Information
    public static final String K_LOGIN_SOUND = "LoginUploadSound";
    public static final String K_LOGIN_MIX = "LoginUploadMix";

    // The supported version of the market app
    public static final String MARKET_UPLOAD_VERSION = "5.0";
    public static final int MARKET_UPLOAD_VERSION_CODE = 19;

    /**
     * Created lazily by sharedInstance, which is synchronized on the class, so two threads making
     * the first call still build only one instance.
     */
    private static SharedInfo sharedInstance;

    /**
     * Application context taken from the caller's context, so the singleton does not keep a
     * short-lived Activity alive.
     */
    private Context mContext;
    /**
     * In-memory map that every accessor reads and writes; load replaces its contents and save
     * serializes it through f().
     */
    private g mSharedDictionary;

    /**
     * The context matters only on the first call; later calls return the existing instance and
     * ignore ctx.
     */
    public static synchronized SharedInfo sharedInstance(Context ctx) {

        if (sharedInstance == null) {
            sharedInstance = new SharedInfo(ctx);
        }

        return sharedInstance;
    }

    /**
     * The map must be created before init runs, because init calls load, which clears and refills
     * it.
     */
    private SharedInfo(Context ctx) {
        mContext = ctx.getApplicationContext();
        mSharedDictionary = new g();
        init();
    }

    /**
     * Joins the lines with "\n", so every line, the last one included, ends in a newline; on an
     * exception it logs and returns whatever was read so far.
     */
    private static String convertStreamToString(InputStream is) {

        BufferedReader reader;
        StringBuilder sb = new StringBuilder();

        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

            is.close();
        } catch (Exception e) {
            Log.e(TAG, "Failed to convert stream: " + e.getMessage());
        }

        return sb.toString();
    }

    /**
     * Returns the unwrapped value of the entry through g(), or null when the map or the key is
     * missing.
     */
    private Object getObjectForKey(String key) {
        if (mSharedDictionary == null) {
            return null;
        }

        i object = mSharedDictionary.a(key);
        if (object == null) {
            return null;
        }

        return object.g();
    }

    /**
     * Never returns null: an absent key and a value whose unwrapped object is not a String both
     * give "", which callers treat as not set.
     */
    public String getStringForKey(String key) {
        Object objVal = getObjectForKey(key);
        if (objVal == null) {
            return "";
        }

        if (objVal instanceof String) {
            return (String) objVal;
        }

        return "";
    }

    /**
     * Changes only the in-memory map; the value reaches the file only when save runs.
     */
    public void setStringForKey(String key, String value) {

        if (mSharedDictionary != null) {
            mSharedDictionary.a(key, value);
        }
    }

    /**
     * Overwrites the data file with the whole map as UTF-8 text, then logs every key; an exception
     * at any step is logged and the method returns normally.
     */
    public synchronized void save() {
        if (mSharedDictionary == null)
            return;

        try {
            String xmlData = mSharedDictionary.f();
            String sharedFile = getDataFilePath();

            Log.d(TAG, "Saving shared data to: " + sharedFile);

            File tempFile = new File(sharedFile);
            FileOutputStream stream = new FileOutputStream(tempFile);
            // The finally block closes the file stream even when creating or writing through the
            // writer throws.
            try {
                OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
                writer.write(xmlData);
                writer.close();
            } finally {
                stream.close();
            }

            for (String key : mSharedDictionary.c()) {
                // Never write the bearer token to the log
                String value = K_BEARER_TOKEN.equals(key) ? "<hidden>" : getStringForKey(key);
                Log.d(TAG, "Shared value " + key + " = " + value);
            }

        } catch (Exception ex) {
            Log.e(TAG, "File write failed: " + ex.getMessage());
        }
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so stored values such as "1" or
     * "yes" count as false.
     */
    public boolean isMarketAdmin() {

        String adminStack = getStringForKey(K_LOGIN_ADMIN);
        if (adminStack != null && adminStack.length() > 0) {
            return Boolean.valueOf(adminStack);
        }

        return false;
    }

    public boolean isMarketUploadSoundEnabled() {
        String soundStack = getStringForKey(K_LOGIN_SOUND);
        if (soundStack != null && soundStack.length() > 0) {
            return Boolean.valueOf(soundStack);
        }

        return false;
    }

    public boolean isMarketUploadMixEnabled() {
        String mixStack = getStringForKey(K_LOGIN_MIX);
        if (mixStack != null && mixStack.length() > 0) {
            return Boolean.valueOf(mixStack);
        }

        return false;
    }

    /**
     * Upload needs at least one of the three flags and a recorded market version code of at least
     * 19; for example, a sound flag with market code 18 gives false.
     */
    public boolean isMarketUploadEnabled() {
        if (isMarketAdmin() || isMarketUploadMixEnabled() || isMarketUploadSoundEnabled()) {
            return isMarketAtLeastVersion(MARKET_UPLOAD_VERSION_CODE);
        }

        return false;
    }

    public boolean isMarketAtLeastVersion(int versionCode) {
        return isAppAtLeastVersion("com.zenvira.whitenoise.market", versionCode);
    }

    /**
     * Reads the "<appId>.versionCode" entry that init writes for its own package; for example, a
     * stored "21" against 19 gives true, and a missing entry gives false.
     */
    public boolean isAppAtLeastVersion(String appId, int versionCode) {
        String versionStr = getStringForKey(appId + K_VERSION_CODE_SUFFIX);
        if (versionStr != null && versionStr.length() > 0) {
            int version = Integer.parseInt(versionStr);
            return (version >= versionCode);
        }

        return false;
    }

    /**
     * Only re-reads the file; changes made in memory since the last save are discarded.
     */
    public void refresh() {
        Log.d(TAG, "Refreshing shared info...");
        load();
    }

    /**
     * When the file is missing, the current entries are kept. The file is parsed before clear
     * runs, so a read or parse failure also leaves the old entries in place; on success, keys that
     * are absent from the file are dropped.
     */
    private synchronized void load() {
        String sharedFile = getDataFilePath();
        if (!Utils.fileExists(sharedFile))
            return;

        try {
            Log.d(TAG, "Loading shared data from: " + sharedFile);
            File tempFile = new File(sharedFile);
            FileInputStream stream = new FileInputStream(tempFile);

            String xmlData = convertStreamToString(stream);
            stream.close();

            g newData = (g) l.a(xmlData.getBytes());

            mSharedDictionary.clear();
            mSharedDictionary.putAll(newData);

        } catch (Exception ex) {
            Log.e(TAG, "Failed to read shared info file: " + ex.getMessage());
        }
    }

    /**
     * Without a context, the shared-directory path is returned. Otherwise the private path is
     * returned even if the move fails, and the move is tried on every call while write permission
     * is granted and the shared file still exists.
     */
    private String getDataFilePath() {

        String shareDir = Utils.getSharedDirWithFile(null, ".sharedDataFile");
        if (mContext == null) {
            return shareDir;
        }

        String privateFilePath = Utils.getDataDirWithFile(mContext, ".sharedDataFile");

        // The data holds the login's bearer token, so it stays in the app's private folder. A copy
        // that an earlier version left in the public shared path is moved in.
        if (PermissionUtils.hasWritePermissions(mContext)) {
            File oldFile = new File(shareDir);
            if (oldFile.exists()) {
                Log.d(TAG, "Moving public shared data file to local path.");
                if (!Utils.fileMove(shareDir, privateFilePath)) {
                    Log.e(TAG, "Failed to move public shared data file!");
                }
            }
        }

        return privateFilePath;
    }

    /**
     * The version name is stored under the bare package name; an empty value means no version was
     * recorded for that package.
     */
    private void logVersion(String pkg) {
        String version = getStringForKey(pkg);
        if (version == null || version.length() == 0) {
            Log.d(TAG, pkg + " is not installed");
        } else {
            Log.d(TAG, pkg + " version installed " + version);
        }
    }

    /**
     * load must come first, so that entries written by other packages survive; save at the end
     * would otherwise replace the file with this app's entries alone.
     */
    public void init() {

        load();

        String pkgName = mContext.getPackageName();
        String version = Utils.getAppVersion(mContext);
        int code = Utils.getAppVersionCode(mContext);
        setStringForKey(pkgName, version);
        // The code is stored as a decimal string because the map holds strings, and
        // isAppAtLeastVersion parses it back with Integer.parseInt.
        setStringForKey(pkgName + K_VERSION_CODE_SUFFIX, "" + code);

        Log.d(TAG, Utils.getDeviceInformationAsString());
        Log.d(TAG, "Device id: " + Utils.getDeviceId(mContext));

        logVersion("com.zenvira.whitenoise.market");
        logVersion("com.zenvira.whitenoise.full");
        logVersion("com.zenvira.whitenoise.lite");
        logVersion("com.zenvira.whitenoise.pro");

        save();
    }
}

/*
 * Wraps Google Tag Manager in one process-wide instance that opens a container and reads typed
 * configuration values from it. Callers pass a default value to each read, and it is used when no
 * container is loaded. sharedInstance creates the object on first use, and the constructor binds
 * it to the application context and the TagManager. openContainer starts an asynchronous load; its
 * callback stores the ContainerHolder and notifies the OpenListener. Until that callback succeeds,
 * containerAvailable is false and every getter returns its default argument. Because the listener
 * is read only when the result arrives, setOpenListener should be called before openContainer.
 */
package com.zenvira.library.helpers;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.zenvira.library.Log;

public class GTMHelper {

    public final static String TAG = "GTMHelper";

    /**
     * Created on the first sharedInstance call and kept for the life of the process.
     */
    private static GTMHelper gtmHelper = null;
    private Context appContext = null;
    private TagManager tagManager = null;
    /**
     * Stays null until a load result reports success, and is assigned only in the openContainer
     * callback.
     */
    private ContainerHolder containerHolder = null;
    private OpenListener openListener = null;

    public interface OpenListener {
        void onContainerOpened();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static GTMHelper sharedInstance(Context context) {
        if (gtmHelper == null) {
            gtmHelper = new GTMHelper(context);
        }
        return gtmHelper;
    }

    private GTMHelper(Context context) {
        try {
            // The application context is held so that the long-lived instance keeps no Activity
            // alive. If this throws, tagManager stays null and openContainer only logs an error.
            appContext = context.getApplicationContext();
            tagManager = TagManager.getInstance(appContext);
            // Enable Verbose Logging.
            tagManager.setVerboseLoggingEnabled(true);
        } catch (Exception e) {
            com.zenvira.library.Log.e(TAG, "Failed to init Google Tag Manager: " + e.getMessage());
        }
    }

    /**
     * getIdentifier yields 0 when no raw resource with this name exists in the app package, and 0
     * is also returned when there is no context.
     */
    private int getDefaultIdentifier() {
        if (appContext != null) {
            return appContext.getResources().getIdentifier("gtm_default_container", "raw", appContext.getPackageName());
        } else {
            return 0;
        }
    }

    private Container getContainer() {
        if (containerAvailable()) {
            return containerHolder.getContainer();
        } else {
            return null;
        }
    }

    public boolean containerAvailable() {
        // Both the holder and its container must be present, so a holder without a loaded
        // container counts as unavailable.
        return containerHolder != null && containerHolder.getContainer() != null;
    }

    public void openContainer(final String containerId, int defaultResourceId) {
        if (tagManager == null) {
            Log.e(TAG, "Failed to open container: tag manager is not initialized.");
        } else if (containerAvailable()) {
            Log.d(TAG, "Container already open...refreshing.");
            containerHolder.refresh();
        } else {
            // A value of 0 means the caller gave no resource. The packaged gtm_default_container
            // is tried next, and if that is also missing, -1 is passed on.
            if (defaultResourceId == 0) {
                defaultResourceId = getDefaultIdentifier();
                if (defaultResourceId == 0) {
                    defaultResourceId = -1;
                    Log.e(TAG, "WARNING: No default container resource id provided.");
                }
            }
            PendingResult<ContainerHolder> pendingResult =
                    tagManager.openContainer(containerId, defaultResourceId);
            // The callback runs later. On failure the holder is left unchanged, so the getters
            // keep returning defaults. The listener fires only after a successful first open and
            // never on the refresh path.
            pendingResult.setResultCallback(new ResultCallback<ContainerHolder>() {
                @Override
                public void onResult(ContainerHolder pContainerHolder) {
                    if (pContainerHolder.getStatus().isSuccess()) {
                        Log.d(TAG, "Successfully loaded container with id " + containerId);
                        containerHolder = pContainerHolder;
                        if (openListener != null) {
                            openListener.onContainerOpened();
                        }
                    } else {
                        Log.d(TAG, "Failed to load container with id " + containerId);
                    }
                }
            });
        }
    }

    public void setOpenListener(OpenListener openListener) {
        this.openListener = openListener;
    }

    public boolean isDefaultContainer() {
        if (containerAvailable()) {
            Container container = getContainer();
            if (container != null) {
                return container.isDefault();
            }
        }
        return false;
    }

    public boolean boolForKey(String key, boolean defaultValue) {
        if (containerAvailable()) {
            Container container = getContainer();
            if (container != null) {
                // Once a container is loaded, its answer is returned even for keys it does not
                // define. The caller's default applies only before a load.
                defaultValue = container.getBoolean(key);
            }
        }
        return defaultValue;
    }

    public boolean longAsBoolean(String key, boolean defaultValue) {
        if (containerAvailable()) {
            Container container = getContainer();
            if (container != null) {
                long value = container.getLong(key);
                // Treats any value of 1 or more as true, e.g. 0 → false, 5 → true, -3 → false.
                defaultValue = value >= 1;
            }
        }
        return defaultValue;
    }

    public double doubleForKey(String key, double defaultValue) {
        if (containerAvailable()) {
            Container container = getContainer();
            if (container != null) {
                defaultValue = container.getDouble(key);
            }
        }
        return defaultValue;
    }

    public int intForKey(String key, int defaultValue) {
        if (containerAvailable()) {
            Container container = getContainer();
            if (container != null) {
                // The long is narrowed to 32 bits, e.g. 4294967297 becomes 1.
                defaultValue = (int)container.getLong(key);
            }
        }
        return defaultValue;
    }

    public long longForKey(String key, long defaultValue) {
        if (containerAvailable()) {
            Container container = getContainer();
            if (container != null) {
                defaultValue = container.getLong(key);
            }
        }
        return defaultValue;
    }

    public String stringForKey(String key, String defaultValue) {
        if (containerAvailable()) {
            Container container = getContainer();
            if (container != null) {
                String value = container.getString(key);
                // Unlike the other getters, a null or empty container string keeps the caller's
                // default.
                if (value != null && value.length() > 0) {
                    defaultValue = value;
                }
            }
        }
        return defaultValue;
    }
}

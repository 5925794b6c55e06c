/*
 * Wraps the licensing library's LicenseChecker in one lazily created shared instance that reports
 * a license policy state. Callers must call set() with a non-empty key and salt and call
 * setEnabled(true) before checkAccess does anything. checkAccess builds a checker on demand
 * through init(), then requests a check. Each callback outcome tears the checker down through
 * destroy(), so the next call builds a new one. allow and dontAllow store the reported reason as
 * the policy state and pass it to the caller's callback. openLicensingUrl uses the checker's last
 * licensing URL and falls back to the Play Store page for this app's package.
 */
package com.zenvira.library.billing;

import licensing.AESObfuscator;
import licensing.LicenseChecker;
import licensing.LicenseCheckerCallback;
import licensing.ServerManagedPolicy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenvira.library.Log;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;

/**
 * Simple helper class for making verifying app licensing.
 *
 */
public class LicenseHelper {

    public static final String TAG = "LicenseHelper";
    /**
     * Marks that no check has started; init() moves the state to POLICY_PENDING only from this
     * value, so a result from an earlier check is kept across re-initialization.
     */
    public static final int POLICY_UNINITIALIZED = -1;
    public static final int POLICY_ALLOWED = 0x100;
    public static final int POLICY_PENDING = 0x123;
    public static final int POLICY_DENIED = 0x231;

    /**
     * Receives the reason from allow or dontAllow; it is not called when the check ends in
     * applicationError.
     */
    public interface PolicyUpdatedCallback {
        void onPolicyUpdated(int policy);
    }

    // ** Configure The Licensing Keys First!
    private static String BASE64_PUBLIC_KEY = "";
    /**
     * Shared by all instances and read afresh on each init(), so calling set() after the instance
     * exists takes effect at the next re-initialization.
     */
    private static byte[] SALT = null;
    private static LicenseHelper _licenseHelper = null;


    /**
     * Set the base 64 public key and salt bytes to use for licensing validation
     *
     * @param key  Public key
     * @param salt Salt Bytes
     */
    public static void set(String key, byte[] salt) {
        BASE64_PUBLIC_KEY = key;
        SALT = salt;
    }

    /**
     * Returns a shared instance of this class
     *
     * @param context Context
     * @return License Helper
     */
    public static LicenseHelper sharedInstance(Context context) {
        // Locking on the class means concurrent first calls create a single instance; only the
        // first caller's context is used and later contexts are ignored.
        synchronized (LicenseHelper.class) {
            if (_licenseHelper == null) {
                _licenseHelper = new LicenseHelper(context);
            }
            return _licenseHelper;
        }
    }

    private LicenseHelper(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        // Keeping the application context stops the long-lived singleton from holding an Activity.
        _context = context.getApplicationContext();
    }

    /**
     * Destroys the license checker
     */
    private void destroy() {
        // _destroyed is set only when a checker exists, which makes isInitialized() false so the
        // next checkAccess builds a new checker.
        if (_licenseChecker != null) {
            _licenseChecker.onDestroy();
            _destroyed = true;
        }
    }

    private boolean init() {
        try {
            // An empty key or salt means set() was not called, so no checker is built and
            // checkAccess logs and returns.
            if (BASE64_PUBLIC_KEY == null || BASE64_PUBLIC_KEY.length() == 0 || SALT == null || SALT.length == 0) {
                Log.e(TAG, "LicenseHelper has not been setup correctly. Please verify setup!");
                return false;
            }

            // Identifier for this device, used only for licensing
            String deviceHash = Utils.getDeviceId(_context);

            // Obfuscator for the stored policy data
            AESObfuscator policy = new AESObfuscator(SALT, _context.getPackageName(), deviceHash);

            // Obtain a policy implementation to work with
            ServerManagedPolicy serverPolicy = new ServerManagedPolicy(_context, policy);

            _licenseChecker = new LicenseChecker(_context, serverPolicy, BASE64_PUBLIC_KEY);

            // Initial state has not been set. Default to pending for now.
            if (_policyState == -1)
                _policyState = POLICY_PENDING;

            // Clears the flag left by an earlier destroy() so isInitialized() is true for the new
            // checker.
            _destroyed = false;
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize LicenseChecker: " + e.getMessage());
            // Leaving no checker keeps isInitialized() false, so the next checkAccess retries
            // init().
            _licenseChecker = null;
            return false;
        }

        return true;
    }

    private boolean isInitialized() {
        return (_licenseChecker != null && !_destroyed);
    }

    private void openLicensingUrlCompat() {
        try {
            Uri uri;
            String pkg = _context.getPackageName();
            // The URL carries this app's package, e.g. package "a.b" gives the details page with
            // id=a.b.
            String url = "https://play.google.com/store/apps/details?id=" + pkg;
            Log.d(TAG, "Attempting to open resolution url with compat method: " + url);
            uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Needed because the activity is started from the application context rather than an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Restricts the intent to the Play Store app; if it cannot be started, the exception
            // is caught and only logged.
            intent.setPackage("com.android.vending");
            _context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open license url via compat method: " + e.getMessage());
        }
    }

    public void checkAccess(final PolicyUpdatedCallback cb) {

        // _enabled starts false, so no check runs until setEnabled(true) is called.
        if (!_enabled)
            return;

        // If not initialized, do so now.
        if (!isInitialized()) {

            if (_debug) {
                Log.d(TAG, "CheckAccess: Initializing with permission: " + PermissionUtils.hasPermission(_context, "com.android.vending.CHECK_LICENSE"));
            }

            if (!init()) {
                Log.e(TAG, "CheckAccess failed: Failed to initialize.");
                return;
            }
        }

        if (_debug) {
            Log.d(TAG, "CheckAccess: Requesting policy update.");
        }

        _licenseChecker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                if (_debug) {
                    Log.d(TAG, "Policy updated with state: " + reason);
                }
                // The reason reported by the library replaces the stored state and is what
                // getPolicyState() returns afterwards.
                _policyState = reason;
                if (cb != null) {
                    cb.onPolicyUpdated(_policyState);
                }
                // Destroying after each result means every later checkAccess creates and
                // initializes a new checker.
                destroy();
            }

            @Override
            public void dontAllow(int reason) {
                if (_debug) {
                    Log.d(TAG, "Policy updated with state: " + reason);
                }
                _policyState = reason;
                if (cb != null) {
                    cb.onPolicyUpdated(_policyState);
                }
                destroy();
            }

            @Override
            public void applicationError(int errorCode) {
                // Neither the policy state nor the callback is changed here, so a first check that
                // errors leaves the state at POLICY_PENDING.
                Log.e(TAG, "Licensing application error: " + errorCode);
                if (_debug) {
                    Utils.showLongToast(_context, "Licensing application error: " + errorCode);
                }
                destroy();
            }
        });
    }

    public int getPolicyState() {
        return _policyState;
    }

    public void openLicensingUrl(Activity activity) {
        // destroy() does not clear _licenseChecker, so after a finished check this branch uses the
        // checker rather than the direct URL.
        if (_licenseChecker == null || activity == null) {
            openLicensingUrlCompat();
            return;
        }

        try {
            Log.d(TAG, "Attempting to open resolution url with checker method.");
            _licenseChecker.followLastLicensingUrl(activity);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open license url via checker method: " + e.getMessage());
            // If the above fails. Try opening licensing URL directly
            openLicensingUrlCompat();
        }
    }

    public void setDebug(boolean yesNo) {
        _debug = yesNo;
    }

    public void setEnabled(boolean yesNo) { _enabled = yesNo; }

    private Context _context = null;
    private LicenseChecker _licenseChecker = null;
    private boolean _destroyed = false;
    private int _policyState = POLICY_UNINITIALIZED; // Has not been set yet
    private boolean _debug = false;
    private boolean _enabled = false;
}

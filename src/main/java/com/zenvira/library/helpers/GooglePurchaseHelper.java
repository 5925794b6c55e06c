package com.zenvira.library.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvira.library.Log;
import com.zenvira.library.util.IabHelper;
import com.zenvira.library.util.IabResult;
import com.zenvira.library.util.Inventory;
import com.zenvira.library.util.Purchase;
import com.zenvira.library.util.SkuDetails;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements PurchaseHelper over IabHelper. Product details and purchases come back
 * asynchronously, and every result is announced through a PURCHASES_UPDATED local broadcast.
 */
public class GooglePurchaseHelper implements PurchaseHelper {
    public static final String TAG = "GooglePurchaseHelper";

    public static final String PURCHASES_UPDATED = "com.zenvira.library.PURCHASES_UPDATED";

    private Context appContext;
    private String iapKey;
    private IabHelper iapHelper = null;
    private boolean iapAvailable = false;
    private List<String> iapProducts = new ArrayList<>();
    private Inventory iapInventory;
    private IabHelper.QueryInventoryFinishedListener iapQueryListener;
    private IabHelper.OnIabPurchaseFinishedListener iapPurchaseFinishedListener;
    private boolean iapRequestInfo = false;
    private String myID = "";

    private static GooglePurchaseHelper _purchaseHelper;
    /**
     * Synchronized so concurrent first calls create only one instance. Later calls ignore their
     * context argument.
     */
    public static synchronized PurchaseHelper sharedInstance(Context context) {
        if (_purchaseHelper == null) {
            _purchaseHelper = new GooglePurchaseHelper(context);
        }
        return _purchaseHelper;
    }

    public GooglePurchaseHelper(Context context) {
        // Keeps the application context only, so a passed Activity is not held by the long-lived
        // singleton.
        this.appContext = context.getApplicationContext();
    }

    public String getDeviceID() {
        // Memoized per instance. If hashing failed and returned an empty string, the id is
        // computed again on the next call.
        if(myID.length() > 0) {
            return myID;
        }

        // Start with a blank id for new devices
        String fullHash = "";

        // Start with Android ID
        String androidID = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // If ANDROID_ID is null, string concatenation appends the text "null" rather than
        // throwing.
        fullHash += androidID;

        // Get Build properties
        String devID = Build.BOARD + "-" +
                Build.BRAND + "-" +
                Build.CPU_ABI + Build.DEVICE + "-" +
                Build.DISPLAY + "-" +
                Build.HOST + "-" +
                Build.ID + "-" +
                Build.MANUFACTURER + "-" +
                Build.MODEL + "-" +
                Build.PRODUCT + "-" +
                Build.TAGS + "-" +
                Build.TYPE + "-" +
                Build.USER;

        // Add build properties to the merged hash.
        fullHash += devID;

        // Merge all of the values together into a single hash.
        String hashed = getMd5(fullHash);
        Log.d(TAG, "Java::getDeviceID hashed=" + hashed);
        // This id is also sent as the developer payload in purchaseAppStoreProduct.
        myID = hashed;

        return myID;
    }

    /**
     * Returns 32 lowercase hex characters, two per digest byte; for example, byte 0x3A becomes
     * "3a". Returns an empty string if MD5 cannot be used.
     */
    private final static String getMd5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            // Two hex characters per byte, so the MD5 digest's 16 bytes need capacity 32.
            StringBuilder sb = new StringBuilder(len << 1);
            for (byte b : a)
            {
                sb.append(Character.forDigit((b & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(b & 0x0f, 16));
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            Log.e(TAG, "MD5 is not available for hashing");
        }
        return "";
    }

    @Override
    public void initIAP(String key) {
        iapKey = key;
        if(iapKey == null || iapKey.length() <= 0) {
            Log.e(TAG, "Java::initIAP - Failed to initialize IAP as no key was set");
            return;
        }

        // Stays false until the asynchronous setup callback reports success, so requests made in
        // between are deferred.
        iapAvailable = false;
        Log.d(TAG,"Java::initIAP - initializing Google IAP");
        try {
            iapHelper = new IabHelper(appContext, iapKey);
            iapHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.e(TAG, "Java::initIAP - Google IAP failed to setup billing: " + result);
                    } else {
                        Log.d(TAG, "Java::initIAP - Google IAP was setup");
                        iapAvailable = true;
                        // Replays a request that requestAppStoreInfo deferred because setup had
                        // not finished.
                        if(iapRequestInfo) {
                            Log.d(TAG, "Java::initIAP - Requesting product info from a previous call made prior to setup");
                            iapRequestInfo = false;
                            requestAppStoreInfo();
                        }
                    }
                }
            });
        }
        catch(Exception e) {
            // A null helper makes later requests defer, and makes onActivityResult return false.
            iapHelper = null;
            Log.e(TAG, "Java::Exception Google IAP " + e.getMessage());
        }
    }

    @Override
    public boolean isAppStoreAvailable() {
        Log.d(TAG,"Java::isAppStoreAvailable - " + iapAvailable);
        return iapAvailable;
    }

    @Override
    public boolean isAppStoreBusy() {
        if(iapHelper == null) {
            return false;
        }
        Log.d(TAG,"Java::isAppStoreBusy - " + iapHelper.mAsyncInProgress);
        return iapHelper.mAsyncInProgress;
    }

    @Override
    public void addAppStoreProduct(String identifier) {
        if(identifier == null) {
            return;
        }
        Log.d(TAG, "Java::addAppStoreProduct - " + identifier);
        iapProducts.add(identifier);
    }

    @Override
    public void requestAppStoreInfo() {
        requestAppStoreInfo(false);
    }

    @Override
    public void requestAppStoreInfo(boolean forceRefresh) {
        // Products must be registered with addAppStoreProduct before querying; otherwise nothing
        // is queried or deferred.
        if(iapProducts == null || iapProducts.size() == 0) {
            Log.e(TAG, "Java::requestAppStoreInfo - no products configured!");
            return;
        }

        if(!iapAvailable) {
            Log.e(TAG, "Java::requestAppStoreInfo - waiting until setup completes");
            iapRequestInfo = true;
            return;
        }

        if(iapHelper == null) {
            Log.e(TAG, "Java::requestAppStoreInfo - waiting until setup completes");
            iapRequestInfo = true;
            return;
        }

        // Dont query unless we are forcing or there isnt any information about products in the inventory
        if(!forceRefresh && iapInventory != null && iapInventory.getSkuTotal() > 0) {
            Log.e(TAG, "Java::requestAppStoreInfo - inventory already received");
            return;
        }

        if(iapQueryListener == null) {
            // Created once and reused by every later query.
            iapQueryListener = new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if ((result == null) || (inventory == null) || (result.isFailure())) {
                        Log.e(TAG, "Java::requestAppStoreInfo - Google IAP failed to get inventory");
                    }
                    else {
                        Log.d(TAG, "Java::requestAppStoreInfo - Google IAP received inventory size: " + inventory.getSkuTotal() + " purchases: " + inventory.getPurchaseTotal());
                        // An empty result never replaces an inventory that already has products.
                        if(inventory.getSkuTotal() > 0) {
                            iapInventory = inventory;
                        }
                    }
                    // Sent on failure too, so listeners always learn that the query ended.
                    onAppStorePurchasesUpdated();
                }
            };
        }

        iapHelper.queryInventoryAsync(true, iapProducts, iapQueryListener);
        Log.d(TAG, "Java::requestAppStoreInfo " + iapProducts.size() + " products");
    }

    @Override
    public boolean haveAppStoreInfo(String identifier) {
        boolean result = false;
        // Purchasing requires this to be true, so product info must have arrived before a purchase
        // can start.
        if(iapInventory != null && iapInventory.getSkuDetails(identifier) != null) {
            result = true;
        }
        Log.d(TAG, "Java::haveAppStoreInfo: " + identifier + " = " + result);
        return result;
    }

    @Override
    public String getAppStoreInfoDescription(String identifier) {
        String result = "";
        if(iapInventory != null) {
            SkuDetails details = iapInventory.getSkuDetails(identifier);
            if(details != null) {
                result = details.getDescription();
            }
        }
        Log.d(TAG, "Java::getAppStoreInfoDescription: " + identifier + " = " + result);
        return result;
    }

    @Override
    public String getAppStoreInfoPrice(String identifier) {
        String result = "";
        if(iapInventory != null) {
            SkuDetails details = iapInventory.getSkuDetails(identifier);
            if (details != null) {
                result = details.getPrice();
            }
        }
        Log.d(TAG, "Java::getAppStoreInfoPrice: " + identifier + " = " + result);

        return result;
    }

    @Override
    public boolean haveAppStorePurchased(String identifier) {
        boolean purchased = false;
        // Same key format that resetAppStorePurchase removes.
        String key = "appstore." + identifier;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if(prefs == null) {
            return false;
        }

        // First check our local cache to see if google has told us before
        if(prefs.getBoolean(key, false)) {
            Log.d(TAG, "Java::haveAppStorePurchased: " + identifier + " = true (cached)");
            return true;
        }

        // We havent asked google yet if this is owned so check inventory
        if(iapInventory == null) {
            Log.d(TAG, "Java::haveAppStorePurchased: " + identifier + " = false (inventory unavailable)");
            return false;
        }

        purchased = iapInventory.hasPurchase(identifier);

        // If we do have a purchase in our inventory make sure cached version is updated
        if(purchased) {
            Log.d(TAG, "Java::haveAppStorePurchased: " + identifier + " = true (inventory available and caching value)");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, true);
            editor.apply();
        }
        else {
            Log.d(TAG, "Java::haveAppStorePurchased: " + identifier + " = false (not found in inventory)");
        }

        // Return if we have it purchased.
        return purchased;
    }

    @Override
    public boolean purchaseAppStoreProduct(Activity activity, String identifier) {
        Log.d(TAG, "Java::purchaseAppStoreProduct: " + identifier);

        // Returns false until the inventory holds details for this product.
        if(!haveAppStoreInfo(identifier)) {
            return false;
        }

        if(activity == null) {
            return false;
        }

        try {
            if(iapPurchaseFinishedListener == null) {
                iapPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        if (result.isFailure()) {
                            Log.e(TAG, "IAP Error purchasing: " + result);
                        } else {
                            Log.d(TAG,"IAP Purchase successful: " + info.getSku() + " - orderID: " + info.getOrderId() + "- payload:" + info.getDeveloperPayload());
                            if(iapInventory != null) {
                                iapInventory.addPurchase(info);
                            }
                        }
                        onAppStorePurchasesUpdated();
                    }
                };
            }
            // Request code 10001 identifies the purchase result that IabHelper picks up in
            // onActivityResult. The outcome arrives in the listener, so returning true only means
            // the flow started.
            iapHelper.launchPurchaseFlow(activity, identifier, 10001, iapPurchaseFinishedListener, getDeviceID());
        }
        catch(Exception e) {
            Log.e(TAG, "Failed to start purchase flow: " + e.getMessage());
            return false;
        }

        return true;
    }

    @Override
    public void restoreAppStorePurchases() {
        Log.d(TAG,"Java::restoreAppStorePurchases");
        // Forces a new inventory query so that purchases made elsewhere show up.
        requestAppStoreInfo(true);
    }

    @Override
    public void resetAppStorePurchase(final String sku) {
        Log.e(TAG, "WARNING: Calling resetAppStorePurchase with sku: " + sku + " -- Remove this call for production.");

        // Nothing to reset without billing and an inventory.
        if(iapHelper == null) {
            return;
        }
        if(iapInventory == null) {
            return;
        }

        // See if we actually have the purchase, skip if not
        if(iapInventory.hasPurchase(sku)) {
            // Erase local cache, so we dont report it as purchased again.
            String key = "appstore." + sku;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // Clears the cached true so that haveAppStorePurchased reads the inventory again.
            prefs.edit().remove(key).apply();

            // Tell google to expire this item
            iapHelper.consumeAsync(iapInventory.getPurchase(sku), new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult iabResult) {
                    Log.e(TAG, "Purchase " + sku + " successfully reset.");
                    iapInventory.erasePurchase(sku);
                    onAppStorePurchasesUpdated();
                }
            });
        }
    }

    @Override
    public void onAppStorePurchasesUpdated() {
        Intent intent = new Intent(PURCHASES_UPDATED);
        // A local broadcast reaches only receivers registered inside this app's process for
        // PURCHASES_UPDATED.
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Returns true only when IabHelper consumed the result. Any other result is left for
            // the caller to handle.
            if (iapHelper != null && iapHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.d(TAG, "onActivityResult handled by iapHelper.");
                return true;
            }
        }
        catch(Exception e) {
            Log.e(TAG, "IABHelper caught exception in onActivityResult: " + e.getMessage());
        }
        return false;
    }
}

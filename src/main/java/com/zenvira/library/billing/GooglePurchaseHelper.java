package com.zenvira.library.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zenvira.library.Log;
import com.zenvira.library.billing.google.BillingInventory;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements PurchaseHelper over the Play Billing client. Product details and purchases come back
 * asynchronously, and every result is announced through a PURCHASES_UPDATED local broadcast and to
 * the added PurchaseUpdateListeners.
 */
public class GooglePurchaseHelper implements PurchaseHelper {
    public static final String TAG = "GooglePurchaseHelper";

    public static final String PURCHASES_UPDATED = "com.zenvira.library.PURCHASES_UPDATED";

    private Context appContext;
    private String iapKey;
    private BillingClient iapHelper = null;
    private boolean iapAvailable = false;
    private List<String> iapProducts = new ArrayList<>();
    List<ProductDetails> iapProductDetails = new ArrayList<>();
    /** Null until the purchases have been queried once. */
    private List<Purchase> iapPurchases;
    private boolean iapRequestInfo = false;
    private String myID = "";
    private boolean purchasesUpdated = false;
    private int purchasesCount = 0;
    private final List<PurchaseUpdateListener> purchaseListeners = new ArrayList<>();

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
        // This id is also sent as the obfuscated account id in purchaseAppStoreProduct.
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
            iapHelper = BillingClient.newBuilder(appContext)
                    .setListener(this::onPurchasesUpdated)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
            iapHelper.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Java::initIAP - Google IAP failed to setup billing: " + result);
                    } else {
                        Log.d(TAG, "Java::initIAP - Google IAP was setup");
                        iapAvailable = true;
                        // Replays a request that requestAppStoreInfo deferred because setup had
                        // not finished. That request asks for the purchases too.
                        if(iapRequestInfo) {
                            Log.d(TAG, "Java::initIAP - Requesting product info from a previous call made prior to setup");
                            iapRequestInfo = false;
                            requestAppStoreInfo();
                        } else {
                            queryPurchases();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.e(TAG, "Java::initIAP - Google IAP was disconnected");
                    iapAvailable = false;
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
        boolean busy = iapHelper.getConnectionState() == BillingClient.ConnectionState.CONNECTING;
        Log.d(TAG,"Java::isAppStoreBusy - " + busy);
        return busy;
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
        if(!forceRefresh && iapProductDetails.size() > 0) {
            Log.e(TAG, "Java::requestAppStoreInfo - inventory already received");
            return;
        }

        // One query for each product, so each result is matched to the product it was asked for.
        // The listener is the top-level PurchaseUpdateListener, not PurchaseHelper's nested one.
        for (String productId : iapProducts) {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
            iapHelper.queryProductDetailsAsync(params, new com.zenvira.library.billing.PurchaseUpdateListener(this, productId, iapProducts));
        }
        queryPurchases();
        Log.d(TAG, "Java::requestAppStoreInfo " + iapProducts.size() + " products");
    }

    /**
     * Product details result of one product query made by requestAppStoreInfo.
     */
    static void handleResult(GooglePurchaseHelper helper, String productId, List products, BillingResult result, List list) {
        // The billing client may answer on a background thread; the lists are kept on the main one.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> handleResult(helper, productId, products, result, list));
            return;
        }
        if ((result == null) || (list == null) || (result.getResponseCode() != BillingClient.BillingResponseCode.OK)) {
            Log.e(TAG, "Java::requestAppStoreInfo - Google IAP failed to get product details for " + productId + ": " + result);
        }
        else {
            // An empty result never replaces details that were already received.
            for (Object item : list) {
                ProductDetails details = (ProductDetails) item;
                ProductDetails existing = BillingInventory.getProductDetails(helper.iapProductDetails, details.getProductId());
                if (existing != null) {
                    helper.iapProductDetails.remove(existing);
                }
                helper.iapProductDetails.add(details);
            }
            Log.d(TAG, "Java::requestAppStoreInfo - Google IAP received details for " + productId + ", " + helper.iapProductDetails.size() + " of " + products.size() + " products known");
        }
        // Sent on failure too, so listeners always learn that the query ended.
        helper.onAppStorePurchasesUpdated();
    }

    /**
     * Asks for the owned one-time products. The result replaces the known purchases, and counts as
     * a purchases update even when it fails, so a waiting restore always ends.
     */
    private void queryPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        iapHelper.queryPurchasesAsync(params, (result, purchases) -> new Handler(Looper.getMainLooper()).post(() -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Java::queryPurchases - Google IAP failed to get purchases: " + result);
            } else {
                iapPurchases = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    addPurchase(purchase);
                }
                Log.d(TAG, "Java::queryPurchases - Google IAP received purchases: " + iapPurchases.size());
            }
            purchasesCount = iapPurchases != null ? iapPurchases.size() : 0;
            purchasesUpdated = true;
            onAppStorePurchasesUpdated();
        }));
    }

    /**
     * Keeps a purchase that is paid for and signed with the app's key, and acknowledges it if that
     * has not been done yet (Play refunds unacknowledged purchases).
     */
    private void addPurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "Purchase not completed yet: " + BillingInventory.getFirstProductId(purchase));
            return;
        }
        if (!isSignatureValid(purchase)) {
            Log.e(TAG, "Purchase signature is not valid: " + BillingInventory.getFirstProductId(purchase));
            return;
        }

        if (iapPurchases == null) {
            iapPurchases = new ArrayList<>();
        }
        BillingInventory.removePurchaseWithToken(iapPurchases, purchase.getPurchaseToken());
        iapPurchases.add(purchase);

        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            iapHelper.acknowledgePurchase(params, result -> Log.d(TAG, "Purchase acknowledged: " + result));
        }
    }

    /**
     * Verifies the purchase data against its signature with the app's base64 RSA public key.
     */
    private boolean isSignatureValid(Purchase purchase) {
        try {
            byte[] key = Base64.decode(iapKey, Base64.DEFAULT);
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            signature.update(purchase.getOriginalJson().getBytes());
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        }
        catch (Exception e) {
            Log.e(TAG, "Purchase signature could not be verified: " + e.getMessage());
        }
        return false;
    }

    /**
     * Result of a purchase flow started by purchaseAppStoreProduct.
     */
    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            Log.e(TAG, "IAP Error purchasing: " + result);
        } else {
            for (Purchase info : purchases) {
                Log.d(TAG,"IAP Purchase successful: " + BillingInventory.getFirstProductId(info) + " - orderID: " + info.getOrderId() + "- account:" + (info.getAccountIdentifiers() != null ? info.getAccountIdentifiers().getObfuscatedAccountId() : ""));
                addPurchase(info);
            }
        }
        onAppStorePurchasesUpdated();
    }

    @Override
    public boolean haveAppStoreInfo(String identifier) {
        boolean result = false;
        // Purchasing requires this to be true, so product info must have arrived before a purchase
        // can start.
        if(BillingInventory.containsProduct(iapProductDetails, identifier)) {
            result = true;
        }
        Log.d(TAG, "Java::haveAppStoreInfo: " + identifier + " = " + result);
        return result;
    }

    @Override
    public String getAppStoreInfoDescription(String identifier) {
        String result = BillingInventory.getProductDescription(iapProductDetails, identifier);
        Log.d(TAG, "Java::getAppStoreInfoDescription: " + identifier + " = " + result);
        return result;
    }

    @Override
    public String getAppStoreInfoPrice(String identifier) {
        String result = BillingInventory.getProductPrice(iapProductDetails, identifier);
        Log.d(TAG, "Java::getAppStoreInfoPrice: " + identifier + " = " + result);

        return result;
    }

    @Override
    public boolean haveAppStorePurchased(String identifier) {
        return haveAppStorePurchased(identifier, true);
    }

    /**
     * With useCache false only the purchases Google has reported in this run count, not the cached
     * value of an earlier run.
     */
    @Override
    public boolean haveAppStorePurchased(String identifier, boolean useCache) {
        boolean purchased = false;
        // Same key format that resetAppStorePurchase removes.
        String key = "appstore." + identifier;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if(prefs == null) {
            return false;
        }

        // First check our local cache to see if google has told us before
        if(useCache && prefs.getBoolean(key, false)) {
            Log.d(TAG, "Java::haveAppStorePurchased: " + identifier + " = true (cached)");
            return true;
        }

        // We havent asked google yet if this is owned so check inventory
        if(iapPurchases == null) {
            Log.d(TAG, "Java::haveAppStorePurchased: " + identifier + " = false (inventory unavailable)");
            return false;
        }

        purchased = BillingInventory.containsPurchase(iapPurchases, identifier);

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
            ProductDetails details = BillingInventory.getProductDetails(iapProductDetails, identifier);
            BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
            String offerToken = BillingInventory.getProductOfferToken(details);
            if(offerToken.length() > 0) {
                productParams.setOfferToken(offerToken);
            }
            List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
            productList.add(productParams.build());
            // The outcome arrives in onPurchasesUpdated, so returning true only means the flow
            // started. The device id goes with the purchase as its obfuscated account id.
            BillingResult result = iapHelper.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(productList).setObfuscatedAccountId(getDeviceID()).build());
            if(result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Failed to start purchase flow: " + result);
                return false;
            }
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
        // Forces a new inventory query so that purchases made elsewhere show up. The updated flag
        // is set again when the purchases arrive.
        purchasesUpdated = false;
        requestAppStoreInfo(true);
    }

    @Override
    public void resetAppStorePurchase(final String sku) {
        Log.e(TAG, "WARNING: Calling resetAppStorePurchase with sku: " + sku + " -- Remove this call for production.");

        // Nothing to reset without billing and an inventory.
        if(iapHelper == null) {
            return;
        }
        if(iapPurchases == null) {
            return;
        }

        // See if we actually have the purchase, skip if not
        final Purchase purchase = BillingInventory.getPurchase(iapPurchases, sku);
        if(purchase != null) {
            // Erase local cache, so we dont report it as purchased again.
            String key = "appstore." + sku;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // Clears the cached true so that haveAppStorePurchased reads the inventory again.
            prefs.edit().remove(key).apply();

            // Tell google to expire this item
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            iapHelper.consumeAsync(params, (result, token) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Purchase " + sku + " could not be reset: " + result);
                    return;
                }
                Log.e(TAG, "Purchase " + sku + " successfully reset.");
                BillingInventory.removePurchaseWithToken(iapPurchases, token);
                onAppStorePurchasesUpdated();
            });
        }
    }

    @Override
    public void resetAllPurchases() {
        for (String sku : new ArrayList<>(iapProducts)) {
            resetAppStorePurchase(sku);
        }
    }

    @Override
    public boolean isPurchasesUpdated() {
        return purchasesUpdated;
    }

    @Override
    public void clearPurchasesUpdated() {
        purchasesUpdated = false;
    }

    @Override
    public int getPurchasesCount() {
        return purchasesCount;
    }

    @Override
    public void addPurchaseListener(PurchaseUpdateListener listener) {
        if(listener != null && !purchaseListeners.contains(listener)) {
            purchaseListeners.add(listener);
        }
    }

    @Override
    public void removePurchaseListener(PurchaseUpdateListener listener) {
        purchaseListeners.remove(listener);
    }

    @Override
    public void onAppStorePurchasesUpdated() {
        Intent intent = new Intent(PURCHASES_UPDATED);
        // A local broadcast reaches only receivers registered inside this app's process for
        // PURCHASES_UPDATED.
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

        // A copy, so a listener may remove itself while being told.
        for (PurchaseUpdateListener listener : new ArrayList<>(purchaseListeners)) {
            listener.onPurchasesUpdated();
        }
    }

    /**
     * Play Billing delivers purchase results to onPurchasesUpdated, never through an activity
     * result, so no result is handled here.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}

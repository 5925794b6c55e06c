/*
 * Wraps Amazon in-app purchasing behind the PurchaseHelper interface. Public calls send requests
 * through PurchasingService and set amazonStoreBusy. The results come back later through the
 * PurchasingListener callbacks, which clear the flag and update amazonInventory (product details)
 * or amazonPurchases (owned SKUs). initIAP has to run first: it registers this object and asks for
 * user data, and only a successful user-data reply sets iapAvailable. A product-info request made
 * before that point is remembered and replayed. Purchase and restore replies end by broadcasting
 * PURCHASES_UPDATED, and haveAppStorePurchased caches positive answers in the default shared
 * preferences.
 */
package com.zenvira.library.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.c;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.zenvira.library.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AmazonPurchaseHelper implements PurchasingListener, PurchaseHelper {

    public static final String TAG = "AmazonPurchaseHelper";

    /**
     * Application context, used both to register the listener and to open the default shared
     * preferences.
     */
    private Context appContext;
    /**
     * Only checked for being non-empty in initIAP; it is not passed to PurchasingService.
     */
    private String iapKey = "";

    // For tracking in app purchases
    private Map<String, Product> amazonInventory = null;
    /**
     * A single flag shared by every request type, so when requests overlap, the first reply clears
     * it while others are still pending.
     */
    private boolean amazonStoreBusy = false;
    /**
     * Set when product info is requested before setup completes; onUserDataResponse checks it and
     * replays the request.
     */
    private boolean iapRequestInfo = false;
    /**
     * False until a successful user-data reply arrives; initIAP sets it back to false each time it
     * runs.
     */
    private boolean iapAvailable = false;
    /**
     * SKUs added through addAppStoreProduct; duplicates are allowed, and they collapse once copied
     * into the HashSet sent with the request.
     */
    private List<String> iapProducts = new ArrayList<>();
    /**
     * SKUs known to be owned during this process only; the same SKU can be added more than once,
     * and the list is never saved.
     */
    private List<String> amazonPurchases = new ArrayList<>();
    /**
     * User id from the most recent successful user-data reply.
     */
    private String currentUserID = "";

    public static final String PURCHASES_UPDATED = "com.zenvira.library.PURCHASES_UPDATED";

    public AmazonPurchaseHelper(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The listener is registered before getUserData and getPurchaseUpdates, so their replies reach
     * this object. A null or empty key returns early with iapAvailable still false, so later
     * product requests are only queued.
     */
    @Override
    public void initIAP(String key) {
        iapKey = key;

        Log.d(TAG, "Java::initIAP - initIAP (enabled)");

        iapAvailable = false;

        if (iapKey == null || iapKey.length() == 0) {
            Log.e(TAG, "Java::initIAP - Failed to initialize IAP as no key was set");
            return;
        }

        Log.d(TAG, "Java::initIAP - Registering Amazon Purchasing Observer");
        amazonStoreBusy = true;
        PurchasingService.registerListener(appContext, this);
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public boolean isAppStoreAvailable() {
        Log.d(TAG, "Java::isAppStoreAvailable - " + iapAvailable);
        return iapAvailable;
    }

    @Override
    public boolean isAppStoreBusy() {
        Log.d(TAG, "Java::isAppStoreBusy - " + amazonStoreBusy);
        return amazonStoreBusy;
    }

    @Override
    public void addAppStoreProduct(String productID) {

        Log.d(TAG, "Java::addAppStoreProduct - " + productID);
        iapProducts.add(productID);
    }

    @Override
    public void requestAppStoreInfo() {
        requestAppStoreInfo(false);
    }

    /**
     * The guards run in order: no products configured, setup still pending (the request is
     * queued), then inventory already present and not forced. Otherwise the product data is
     * requested, and the result arrives in onProductDataResponse.
     */
    @Override
    public void requestAppStoreInfo(boolean force) {
        if (iapProducts == null || iapProducts.size() == 0) {
            Log.e(TAG, "Java::requestAppStoreInfo - no products configured!");
            return;
        }

        if (!iapAvailable) {
            Log.e(TAG, "Java::requestAppStoreInfo - waiting until setup completes");
            iapRequestInfo = true;
            return;
        }

        if (!force && amazonInventory != null && amazonInventory.size() > 0) {
            Log.e(TAG, "Java::requestAppStoreInfo - inventory already received");
            return;
        }

        Log.d(TAG, "Java::requestAppStoreInfo - Validating skus with amazon: " + iapProducts.toString());
        amazonStoreBusy = true;
        PurchasingService.getProductData(new HashSet<String>(iapProducts));
        Log.d(TAG, "Java::requestAppStoreInfo " + iapProducts.size() + " products");
    }

    /**
     * True only after a successful product-data reply that included this SKU.
     */
    @Override
    public boolean haveAppStoreInfo(String productId) {
        boolean has = false;

        if (amazonInventory != null && amazonInventory.get(productId) != null) {
            has = true;
        }

        Log.d(TAG, "Java::haveAppStoreInfo: " + productId + " = " + has);
        return has;
    }

    @Override
    public String getAppStoreInfoDescription(String productId) {
        String description = "";

        if (amazonInventory != null) {
            Product product = amazonInventory.get(productId);
            if (product != null) {
                description = product.getDescription();
            }
        }

        Log.d(TAG, "Java::getAppStoreInfoDescription: " + productId + " = " + description);
        return description;
    }

    /**
     * Uses the string form of the product's price; returns "" while the product is unknown.
     */
    @Override
    public String getAppStoreInfoPrice(String productId) {
        String priceStack = "";

        if (amazonInventory != null) {
            Product skuDetails = amazonInventory.get(productId);
            if (skuDetails != null) {
                priceStack = "" + skuDetails.getPrice();
            }
        }

        Log.d(TAG, "Java::getAppStoreInfoPrice: " + productId + " = " + priceStack);
        return priceStack;
    }

    /**
     * Looks up the preference key "appstore.<productId>". A true answer is written back and
     * returned from then on, while a false answer is not stored, so later calls check the
     * in-memory purchases again.
     */
    @Override
    public boolean haveAppStorePurchased(String productId) {

        String key = "appstore." + productId;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (prefs == null) {
            return false;
        }

        // If we already know we have the purchase, honor the cached response.
        if (prefs.getBoolean(key, false)) {
            Log.d(TAG, "Java::haveAppStorePurchased: " + productId + " = true (cached)");
            return true;
        }

        if (amazonInventory == null && amazonPurchases == null) {
            Log.d(TAG, "Java::haveAppStorePurchased: " + productId + " = false (inventory unavailable)");
            return false;
        }

        boolean hasPurchase = hasPurchase(productId);
        if (hasPurchase) {
            Log.d(TAG, "Java::haveAppStorePurchased: " + productId + " = true (inventory available and caching value)");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, true);
            editor.commit();
        } else {
            Log.d(TAG, "Java::haveAppStorePurchased: " + productId + " = false (not found in inventory)");
        }

        return hasPurchase;
    }


    /**
     * Checks only the in-memory list, so the result is false until a purchase or restore reply has
     * added the SKU.
     */
    public boolean hasPurchase(String productId) {
        if (amazonPurchases != null) {
            return amazonPurchases.contains(productId);
        }

        return false;
    }

    /**
     * Always returns true, because the request is only sent here; the outcome arrives in
     * onPurchaseResponse.
     */
    @Override
    public boolean purchaseAppStoreProduct(Activity activity, String productId) {
        Log.d(TAG, "Java::purchaseAppStoreProduct - Initiated amazon purchase request with sku: " + productId);
        amazonStoreBusy = true;
        PurchasingService.purchase(productId);
        return true;
    }

    /**
     * Asks for all receipts again; the entitled ones are added in onPurchaseUpdatesResponse.
     */
    @Override
    public void restoreAppStorePurchases() {
        Log.d(TAG, "Java::restoreAppStorePurchases");
        amazonStoreBusy = true;
        PurchasingService.getPurchaseUpdates(true);
    }

    /**
     * Hands a PURCHASES_UPDATED intent to c.a(appContext).a, which every purchase and restore
     * reply does at its end.
     */
    @Override
    public void onAppStorePurchasesUpdated() {
        Log.d(TAG, "java::onAppStorePurchasesUpdated");

        Intent intent = new Intent(PURCHASES_UPDATED);
        c.a(appContext).a(intent);
    }

    /*

    Amazon specific callbacks for purchase and product results

     */

    @Override
    public void onUserDataResponse(UserDataResponse response) {

        // The busy flag is cleared first; on success it is set again because a purchase-updates
        // request goes out next.
        amazonStoreBusy = false;

        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        if (status == UserDataResponse.RequestStatus.SUCCESSFUL) {

            iapAvailable = true;
            currentUserID = response.getUserData().getUserId();
            Log.d(TAG, "Java::onGetUserIdResponse - Got user id: " + currentUserID);

            amazonStoreBusy = true;
            PurchasingService.getPurchaseUpdates(true);

            // Replays the request queued before setup, now that iapAvailable is true; the flag is
            // cleared before the call so the request is replayed only once.
            if (iapRequestInfo) {
                Log.d(TAG, "Java::initIAP - Requesting product info from a previous call made prior to setup");
                iapRequestInfo = false;
                requestAppStoreInfo();
            }

        } else {
            Log.d(TAG, "Java::onGetUserIdResponse - Failed to get user id.");
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {

        // On success the inventory is replaced by the reply's product map; on FAILED or
        // NOT_SUPPORTED the earlier inventory stays as it was.
        amazonStoreBusy = false;

        final ProductDataResponse.RequestStatus status = response.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "java::onItemDataResponse - SUCCESSFUL");
                amazonInventory = response.getProductData();
                for (String sku : amazonInventory.keySet()) {
                    Product product = amazonInventory.get(sku);
                    Log.v(TAG, String.format("Java::onItemDataResponse - Item: %s\n Type: %s\n SKU: %s\nPrice: %s\n Description: %s\n", product.getTitle(), product.getProductType(), product.getSku(), product.getPrice().toString(), product.getDescription()));
                }
                break;
            case FAILED:
                Log.d(TAG, "java::onItemDataResponse - FAILED");
                for (String sku : response.getUnavailableSkus()) {
                    Log.v(TAG, "Java::onItemDataResponse - Unavailable SKU:" + sku);
                }
                break;
            case NOT_SUPPORTED:
                Log.d(TAG, "java::onItemDataResponse - NOT_SUPPORTED");
                break;
        }

    }

    /**
     * A successful purchase records the SKU and reports fulfillment with its receipt id, and
     * ALREADY_PURCHASED records the SKU without reporting. Any other status is only logged, and
     * every path ends with the update broadcast.
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {

        amazonStoreBusy = false;
        Log.d(TAG, "Java::onPurchaseResponse - " + response);

        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            Receipt item = response.getReceipt();
            String sku = item.getSku();
            String receiptId = item.getReceiptId();

            // Record the purchased sku
            amazonPurchases.add(sku);
            Log.d(TAG, "Java:onPurchaseResponse - purchase completed for sku: " + sku);

            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);

        } else if (status == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {

            Receipt item = response.getReceipt();
            String sku = item.getSku();
            item.getReceiptId();

            // Add to the list of purchases so we get updated
            amazonPurchases.add(sku);

            // Unlock the content for this user as the user is
            // already entitled.
            Log.d(TAG, "Java:onPurchaseResponse - already entitled for sku: " + sku);

        } else {
            Log.d(TAG, "Java:onPurchaseResponse - purchase failed or invalid sku.");
        }

        onAppStorePurchasesUpdated();
    }

    /**
     * Only receipts of the ENTITLED type are added to amazonPurchases; receipts of other product
     * types are skipped. Restoring again adds the same SKUs again, which leaves contains checks
     * unchanged.
     */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {

        amazonStoreBusy = false;

        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                Log.d(TAG, "Java::onPurchaseResponse - SUCCESSFUL");

                for (final Receipt receipt : response.getReceipts()) {
                    switch (receipt.getProductType()) {
                        case ENTITLED:
                            Log.d(TAG, "Java::onPurchaseUpdateResponse - purchase restored for sku: " + receipt.getSku());
                            amazonPurchases.add(receipt.getSku());
                            break;
                    }
                }

                break;
            case FAILED:
                Log.d(TAG, "Java::onPurchaseResponse - FAILED");
                break;
            case NOT_SUPPORTED:
                Log.d(TAG, "Java::onPurchaseResponse - NOT SUPPORTED");
                break;
        }

        onAppStorePurchasesUpdated();
    }

    /**
     * Amazon purchases do not return through activity results, so this always reports them as not
     * handled.
     */
    @Override
    public boolean onActivityResult(int inRequestCode, int inResultCode, Intent inIntent) {
        return false;
    }

    @Override
    public void resetAppStorePurchase(String productId) {
    }
}

package com.zenvira.library.billing;

import android.app.Activity;
import android.content.Intent;

/**
 * An app store's in-app purchases: products are registered, their store info requested, and
 * purchases made, restored and checked. Results arrive asynchronously and are announced to the
 * added PurchaseUpdateListeners.
 */
public interface PurchaseHelper {

    /**
     * Told whenever product info or purchases have been updated.
     */
    interface PurchaseUpdateListener {
        void onPurchasesUpdated();
    }

    void initIAP(String key);

    boolean isAppStoreAvailable();

    boolean isAppStoreBusy();

    void addAppStoreProduct(String identifier);

    void requestAppStoreInfo();

    void requestAppStoreInfo(boolean forceRefresh);

    boolean haveAppStoreInfo(String identifier);

    String getAppStoreInfoDescription(String identifier);

    String getAppStoreInfoPrice(String identifier);

    boolean haveAppStorePurchased(String identifier);

    boolean haveAppStorePurchased(String identifier, boolean useCache);

    boolean purchaseAppStoreProduct(Activity activity, String identifier);

    void restoreAppStorePurchases();

    void resetAppStorePurchase(String sku);

    void resetAllPurchases();

    boolean isPurchasesUpdated();

    void clearPurchasesUpdated();

    int getPurchasesCount();

    void addPurchaseListener(PurchaseUpdateListener listener);

    void removePurchaseListener(PurchaseUpdateListener listener);

    void onAppStorePurchasesUpdated();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}

/*
 * Adapts the billing client's product details response into a call to
 * GooglePurchaseHelper.handleResult, passing along the helper, product id and product list
 * captured when the listener is created.
 */
package com.zenvira.library.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;

import java.util.List;

public final class PurchaseUpdateListener implements ProductDetailsResponseListener {
    public final GooglePurchaseHelper helper;
    public final String productId;
    public final List products;

    public PurchaseUpdateListener(GooglePurchaseHelper helper, String productId, List products) {
        this.helper = helper;
        this.productId = productId;
        this.products = products;
    }

    @Override
    public final void onProductDetailsResponse(BillingResult result, List list) {
        // Adds no handling of its own; both the billing result and the returned details list are
        // forwarded unchanged.
        GooglePurchaseHelper.handleResult(this.helper, this.productId, this.products, result, list);
    }
}

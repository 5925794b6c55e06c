package com.zenvira.library.billing.google;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A helper class for working lists of {@link ProductDetails} or {@link Purchase}
 */
public class BillingInventory {

    /**
     * Returns true if the provided list of products contains a product matching the specified id
     *
     * @param products Product details
     * @param id       Id to search
     * @return True if found
     */
    public static boolean containsProduct(List<ProductDetails> products, String id) {
        // False for a null list or a null or empty id.
        return getProductDetails(products, id) != null;
    }

    /**
     * Returns true if the supplied list of purchases match the specified produdcID
     *
     * @param purchases Purchases
     * @param id Purchase produdct ID
     * @return True if found
     */
    public static boolean containsPurchase(List<Purchase> purchases, String id) {
        return getPurchase(purchases, id) != null;
    }

    /**
     * Returns all product ids from a set of product details
     *
     * @param products Product details
     * @return List of Ids
     */
    @NonNull
    public static List<String> getAllProductIds(List<ProductDetails> products) {
        // Never null: a null input gives an empty list. Input order and duplicates are preserved.
        List<String> ids = new ArrayList<>();
        if (products == null)
            return ids;

        for (int i = 0; i < products.size(); i++) {
            ProductDetails product = products.get(i);
            ids.add(product.getProductId());
        }

        return ids;
    }

    /**
     * Returns the first product id associated with a purchase if found.
     *
     * @param purchase Purchase
     * @return Purchase Product ID
     */
    @NonNull
    public static String getFirstProductId(Purchase purchase) {
        // Returns "" rather than null for a null purchase or one with no products. Products after
        // the first are ignored.
        if (purchase == null)
            return "";

        List prodIds = purchase.getProducts();
        if (prodIds.size() == 0)
            return "";

        return (String)prodIds.get(0);
    }

    /**
     * Returns a product description of a product id if it exists in the supplied list.
     *
     * @param products Product details
     * @param id       id to search
     * @return Product Description
     */
    @NonNull
    public static String getProductDescription(List<ProductDetails> products, String id) {
        ProductDetails product = getProductDetails(products, id);
        if (product == null)
            return "";

        return product.getDescription();
    }

    /**
     * Returns the product details information of a product id if it exists in the supplied list
     *
     * @param products List of fetch product details
     * @param id       id to search
     * @return Product
     */
    @Nullable
    public static ProductDetails getProductDetails(List<ProductDetails> products, String id) {
        // Linear search in which the first matching entry wins. A null list or a null or empty id
        // gives null.
        if (products == null || id == null || id.length() == 0)
            return null;

        for (int i = 0; i < products.size(); i++) {
            ProductDetails product = products.get(i);
            String checkId = product.getProductId();
            if (id.equals(checkId))
                return product;
        }

        return null;
    }

    /**
     * Only the first subscription offer is considered. The result is null for null details or when
     * there are no offers, for example with one-time products.
     */
    public static ProductDetails.SubscriptionOfferDetails getProductOffer(ProductDetails productDetails) {
        if (productDetails == null)
            return null;

        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers == null || offers.size() == 0)
            return null;

        return offers.get(0);
    }

    /**
     * This only applies to subscription items.
     * @param productDetails The product details to offer
     * @return The offer token
     */
    public static String getProductOfferToken(ProductDetails productDetails) {

        if (productDetails == null)
            return "";

        String productType = productDetails.getProductType();
        // Offer tokens exist only for subscription products. Any other type, including "inapp",
        // yields "".
        if (!"subs".equals(productType))
            return "";

        ProductDetails.SubscriptionOfferDetails productOffer = getProductOffer(productDetails);
        return productOffer != null ? productOffer.getOfferToken() : "";
    }

    /**
     * Returns the price of a product id if it exists in the supplied list
     *
     * @param products Product details
     * @param id       id to search
     * @return Product price
     */
    @NonNull
    public static String getProductPrice(List<ProductDetails> products, String id) {
        // Always returns a string. An unknown id, an unrecognised product type or missing pricing
        // all give "".
        ProductDetails product = getProductDetails(products, id);
        if (product == null)
            return "";

        String productType = product.getProductType();

        if ("inapp".equals(productType)) {
            ProductDetails.OneTimePurchaseOfferDetails pricing = product.getOneTimePurchaseOfferDetails();
            return pricing != null ? pricing.getFormattedPrice() : "";
        } else if ("subs".equals(productType)) {
            ProductDetails.PricingPhase pricing = getProductPricing(product);
            return pricing != null ? pricing.getFormattedPrice() : "";
        }

        return "";
    }

    /**
     * Takes the first pricing phase of the first offer; later phases are ignored. Null is returned
     * at the first missing level.
     */
    public static ProductDetails.PricingPhase getProductPricing(ProductDetails productDetails) {
        ProductDetails.SubscriptionOfferDetails productOffer = getProductOffer(productDetails);
        if (productOffer == null)
            return null;

        ProductDetails.PricingPhases offerDetails = productOffer.getPricingPhases();
        if (offerDetails == null)
            return null;

        List<ProductDetails.PricingPhase> pricingPhases = offerDetails.getPricingPhaseList();
        if (pricingPhases == null || pricingPhases.size() == 0)
            return null;

        return pricingPhases.get(0);
    }

    /**
     * Returns a product purchase if it exists in the supplied list of purchases
     *
     * @param purchases List of purchases
     * @param id        product id to search
     * @return Purchase if found otherwise null
     */
    @Nullable
    public static Purchase getPurchase(List<Purchase> purchases, String id) {
        // A purchase matches if any of its products equals the id, so a multi-product purchase is
        // found by any one of them.
        if (purchases != null && id != null && id.length() != 0) {
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = purchases.get(i);
                List prodIds = purchase.getProducts();
                Iterator it = prodIds.iterator();
                while (it.hasNext()) {
                    String prod = (String) it.next();
                    if (id.equals(prod))
                        return purchase;
                }
            }
        }

        return null;
    }

    @Nullable
    public static Purchase getPurchaseWithToken(List<Purchase> purchases, String token) {
        // A null or empty token matches nothing. The first purchase with an equal token is
        // returned.
        if (purchases != null && token != null && token.length() != 0) {
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = purchases.get(i);
                if (token.equals(purchase.getPurchaseToken()))
                    return purchase;
            }
        }

        return null;
    }

    /**
     * Removes a product purchase if it exists in the supplied list of purchases
     *
     * @param purchases List of purchases
     * @param id        product id to remvoe
     * @return True if found and removed otherwise false
     */
    public static boolean removePurchase(List<Purchase> purchases, String id) {
        Purchase existingPurchase = getPurchase(purchases, id);
        if (existingPurchase == null)
            return false;
        // Only the first matching purchase is removed; further matches stay. The list must be
        // mutable.
        return purchases.remove(existingPurchase);
    }

    public static boolean removePurchaseWithToken(List<Purchase> purchases, String token) {
        Purchase existingPurchase = getPurchaseWithToken(purchases, token);
        if (existingPurchase == null)
            return false;
        // Same contract as removePurchase, but matched by purchase token.
        return purchases.remove(existingPurchase);
    }
}

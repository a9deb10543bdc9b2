/*
 * Stand-in for the Play billing client, which is not served and whose service is not rebuilt here.
 * Only the members the app calls. It holds no purchase (unpaid) until a test's own call to
 * addPurchase adds one; nothing else grants a purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    /** The purchases held for each installed app (its application context). */
    private static final Map<Context, List<Purchase>> HELD = new WeakHashMap<>();
    private static final List<BillingClient> READY = new ArrayList<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private static List<Purchase> held(Context context) {
        List<Purchase> purchases = HELD.get(context);
        if (purchases == null) {
            purchases = new ArrayList<>();
            HELD.put(context, purchases);
        }
        return purchases;
    }

    /** A test's call: the purchase is held from now on, and the ready clients hear of it. */
    public static void addPurchase(Context context, String sku) {
        Purchase purchase = new Purchase(sku);
        held(context.getApplicationContext()).add(purchase);
        for (BillingClient client : new ArrayList<>(READY)) {
            if (client.context == context.getApplicationContext()) {
                client.listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
            }
        }
    }

    /**
     * Reports setup at once on the calling thread and never calls onBillingServiceDisconnected.
     * The real client connects to the Play service and answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        READY.add(this);
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
        READY.remove(this);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(held(context)));
    }

    /** The purchase flow: a held SKU is already owned, any other purchase does not happen. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown: an unowned SKU returns USER_CANCELED at once. The real
        // client opens the Play purchase flow and reports the result through the listener.
        for (Purchase purchase : held(context)) {
            if (purchase.getSku().equals(params.getSku())) {
                return BillingResponse.ITEM_ALREADY_OWNED;
            }
        }
        return BillingResponse.USER_CANCELED;
    }

    public static class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}

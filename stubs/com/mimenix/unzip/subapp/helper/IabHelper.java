/*
 * Stand-in for the Play billing helper: no store is reached. It answers unpaid: setup succeeds,
 * the inventory owns nothing and a purchase flow ends in a failed result. Answers come on the
 * main thread, later, as the store's would. Only a test may make it own a subscription id
 * (ownedSkus) or fail its setup (setupFails).
 */
package com.mimenix.unzip.subapp.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    public static final Set<String> ownedSkus = new HashSet<>();
    public static boolean setupFails = false;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        final IabResult result = new IabResult(setupFails);
        handler.post(() -> listener.onIabSetupFinished(result));
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory(new HashSet<>(ownedSkus));
        handler.post(() -> listener.onQueryInventoryFinished(new IabResult(false), inventory));
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, final String sku, int requestCode,
                                               final OnIabPurchaseFinishedListener listener) {
        handler.post(() -> listener.onIabPurchaseFinished(new IabResult(true), new Purchase(sku)));
    }

    /**
     * This stub always returns false, whereas the Play billing helper returns true when the
     * request code matches its pending purchase flow and passes the outcome to that flow's
     * listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void flagEndAsync() {
    }

    public static class IabAsyncInProgressException extends Exception {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}

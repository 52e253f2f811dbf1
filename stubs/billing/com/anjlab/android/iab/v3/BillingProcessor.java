/*
 * STAND-IN for the in-app billing library: billing is not rebuilt here. It has only the members
 * the app calls, and every purchase answers unpaid, through onBillingError.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;

public class BillingProcessor {

    /**
     * The error code a purchase answers with: the purchase was not paid.
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onBillingError(int errorCode, Throwable error);
    }

    private final IBillingHandler handler;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
    }

    /**
     * Starts a purchase; here it is never paid.
     */
    public boolean purchase(Activity activity, String productId) {
        handler.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
        return false;
    }
}

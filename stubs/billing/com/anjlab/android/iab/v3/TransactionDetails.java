/*
 * STAND-IN for the in-app billing library's record of a completed purchase (see BillingProcessor).
 */
package com.anjlab.android.iab.v3;

public class TransactionDetails {
    public final String purchaseToken;
    public final String developerPayload;

    public TransactionDetails(String purchaseToken, String developerPayload) {
        this.purchaseToken = purchaseToken;
        this.developerPayload = developerPayload;
    }
}

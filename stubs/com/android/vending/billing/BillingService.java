// Stand-in for the app store's in-app billing service, which is not rebuilt: every purchase
// answers unpaid. Only a test's own call to answerPaidForTest makes it answer paid.
package com.android.vending.billing;

import android.content.Context;

public class BillingService {

    private static boolean answersPaid = false;

    public BillingService(Context context) {
    }

    /**
     * Returns true only when the purchase of the product was paid.
     */
    public boolean purchase(String productId) {
        return answersPaid;
    }

    public static void answerPaidForTest(boolean paid) {
        answersPaid = paid;
    }
}

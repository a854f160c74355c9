package com.bellatix.android;

import android.widget.Toast;

import billing.BillingStandIn;

/**
 * The donation products of the donation dialog, bought through the store's billing service.
 */
public class DonationHelper {

    /**
     * Product ids offered in the donation dialog, three per tier.
     */
    static String[] tierOneIds = { "donation_small", "donation_medium", "donation_large" };
    static String[] tierTwoIds = { "support_small", "support_medium", "support_large" };

    public String getProductLabel(String id) {
        return BillingStandIn.getLabel(id);
    }

    // Tells the user the store's answer.
    public void purchase(String id) {
        String answer = BillingStandIn.purchase(id);
        // Any answer other than PAID is shown to the user exactly as it came back.
        String message = BillingStandIn.PAID.equals(answer) ? "Paid: " + getProductLabel(id) + ". Thank you!" : "Not paid: " + answer;
        Toast.makeText(PtApplication.getApp(), message, Toast.LENGTH_LONG).show();
    }
}

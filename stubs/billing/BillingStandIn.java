// Stand-in for the app store's billing service; it answers every purchase "not paid".
package billing;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the app store's billing service that com.bellatix.android.DonationHelper buys
 * through. It knows the six donation products (id to label with price) and answers every purchase
 * "not paid"; only a test's own call to markPaidForTest makes it answer "paid".
 */
public class BillingStandIn {

    public static final String PAID = "paid";

    private static final Map<String, String> LABELS = new LinkedHashMap<String, String>();
    private static final Set<String> paidForTest = new HashSet<String>();

    static {
        LABELS.put("donation_small", "Small donation 0.99 USD");
        LABELS.put("donation_medium", "Donation 2.99 USD");
        LABELS.put("donation_large", "Big donation 4.99 USD");
        LABELS.put("support_small", "Supporter 9.99 USD");
        LABELS.put("support_medium", "Sponsor 19.99 USD");
        LABELS.put("support_large", "Patron 49.99 USD");
    }

    // Null for an unknown product.
    public static String getLabel(String id) {
        return LABELS.get(id);
    }

    // The store's answer: PAID, else why the product was not paid.
    public static synchronized String purchase(String id) {
        if (!LABELS.containsKey(id))
            return "unknown product " + id;
        return paidForTest.contains(id) ? PAID : "the purchase was not completed";
    }

    public static synchronized void markPaidForTest(String id) {
        paidForTest.add(id);
    }
}

/*
 * Stand-in for the store billing service that PersonalBilling sells the personal upgrade through (the first commit
 * names no billing library, so none is added). No payment can be taken here: billing answers unpaid, so every account
 * stays on the free plan unless a test marks it paid with setPaid, and every purchase is refused.
 */
package standin.billing;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class BillingService {

    private static final Set<String> paidUsers = Collections.synchronizedSet(new HashSet<String>());

    private BillingService() {
    }

    /** Whether the user's plan is paid for. */
    public static boolean isPaid(String userID) {
        return paidUsers.contains(userID);
    }

    /** Marks the user's plan as paid for; only tests call this. */
    public static void setPaid(String userID) {
        paidUsers.add(userID);
    }

    /** Asks to buy the plan for the user: refused, as no payment can be taken here. */
    public static boolean purchase(String userID, String plan) {
        return false;
    }
}

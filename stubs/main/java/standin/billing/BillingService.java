/*
 * Stand-in for the store billing service that PersonalBilling sells the personal upgrade through (the first commit
 * names no billing library, so none is added). No payment can be taken here: billing answers unpaid, so every account
 * stays on the free plan, and every purchase is refused.
 */
package standin.billing;

public final class BillingService {

    private BillingService() {
    }

    /** Whether the user's plan is paid for: never, as no payment can be taken here. */
    public static boolean isPaid(String userID) {
        return false;
    }

    /** Asks to buy the plan for the user: refused, as no payment can be taken here. */
    public static boolean purchase(String userID, String plan) {
        return false;
    }
}

/*
 * Checks PersonalBilling against BillingService. The session is stored and then loaded for user id
 * user-ann, and BillingService answers unpaid. The plan reads Free, the upgrade button shows, and
 * its click brings a refusal that leaves both the service and the label at Free. After setPaid, a
 * fresh activity reads Premium and hides the upgrade.
 */
package com.belvivio.ui.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.belvivio.key_operations.SessionManager;
import com.sygnul.sygnul.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.billing.BillingService;

/** Billing answers unpaid: the personal account stays on the free plan and the upgrade purchase is refused. */
@RunWith(RobolectricTestRunner.class)
public class PersonalBillingTest {

    @Test
    public void showsTheFreePlanAndRefusesTheUpgrade() {
        SessionManager.setSessionDetails(RuntimeEnvironment.getApplication(), "ann", "user-ann", "account-ann", "Ann", "Lee", "ann@example.com");
        // The details are loaded back after being stored, before PersonalBilling is built and
        // reads them.
        SessionManager.loadSessionDetails(RuntimeEnvironment.getApplication());

        PersonalBilling billing = Robolectric.setupActivity(PersonalBilling.class);
        assertEquals("Plan: Free", ((TextView) billing.findViewById(R.id.plan)).getText().toString());
        View upgrade = billing.findViewById(R.id.upgrade);
        assertEquals(View.VISIBLE, upgrade.getVisibility());

        upgrade.performClick();
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals("The purchase could not be made. Your account stays on the Free plan.",
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        // The refused purchase leaves user-ann unpaid in BillingService.
        assertFalse(BillingService.isPaid("user-ann"));
        assertEquals("Plan: Free", ((TextView) billing.findViewById(R.id.plan)).getText().toString());

        BillingService.setPaid("user-ann");
        // A new activity is set up so the plan is read again after setPaid.
        PersonalBilling paid = Robolectric.setupActivity(PersonalBilling.class);
        assertEquals("Plan: Premium", ((TextView) paid.findViewById(R.id.plan)).getText().toString());
        assertEquals(View.GONE, paid.findViewById(R.id.upgrade).getVisibility());
    }
}

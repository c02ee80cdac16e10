package com.belvivio.ui.primary;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.sygnul.sygnul.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Billing answers unpaid: the personal account stays on the free plan and the upgrade purchase is refused. */
@RunWith(RobolectricTestRunner.class)
public class PersonalBillingTest {

    @Test
    public void showsTheFreePlanAndRefusesTheUpgrade() {
        PersonalBilling billing = Robolectric.setupActivity(PersonalBilling.class);
        assertEquals("Plan: Free", ((TextView) billing.findViewById(R.id.plan)).getText().toString());
        View upgrade = billing.findViewById(R.id.upgrade);
        assertEquals(View.VISIBLE, upgrade.getVisibility());

        upgrade.performClick();
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals("The purchase could not be made. Your account stays on the Free plan.",
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Plan: Free", ((TextView) billing.findViewById(R.id.plan)).getText().toString());
    }
}

/*
 * Shows the personal account's plan and storage, and lets a free account buy the paid plan.
 * onCreate wires the upgrade button, then showPlan asks BillingService whether the base user has
 * paid and sets the plan text and button to match. loadStorage fills in the storage line from the
 * server's WhoAmI response. A successful purchase reruns both, so the screen reflects the new
 * plan.
 */
package com.belvivio.ui.primary;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvivio.api.auth.WhoAmI;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.LogManager;
import com.belvivio.utilities.BaseConclaveActivity;
import com.belvivio.utilities.MiscUtils;
import com.sygnul.sygnul.R;

import standin.billing.BillingService;

/**
 * Upgrade screen of a personal account: shows the account's plan and its storage (used of total) and offers the
 * upgrade to the paid plan through the billing service.
 */
public class PersonalBilling extends BaseConclaveActivity {
    private static final String TAG = "PersonalBilling";

    private static final String FREE_PLAN = "Free";
    private static final String PAID_PLAN = "Premium";

    private TextView planView;
    private TextView storageView;
    private Button upgradeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_personal_billing);
        setupBackToolbar("Upgrade");

        planView = (TextView) findViewById(R.id.plan);
        storageView = (TextView) findViewById(R.id.storage);
        upgradeButton = (Button) findViewById(R.id.upgrade);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgrade();
            }
        });

        showPlan();
        loadStorage();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Shows the plan the billing service has for the user; the upgrade is offered only on the free plan.
     */
    private void showPlan() {
        // Uses the base user ID, the same ID that upgrade() passes to the purchase.
        boolean paid = BillingService.isPaid(SessionManager.getBaseUserID());
        planView.setText("Plan: " + (paid ? PAID_PLAN : FREE_PLAN));
        // The button is hidden once the plan is paid, so it cannot be bought twice from this
        // screen.
        upgradeButton.setVisibility(paid ? View.GONE : View.VISIBLE);
    }

    /**
     * Asks the server for the storage the account uses and has.
     */
    private void loadStorage() {
        // Placeholder shown until the request returns or fails.
        storageView.setText("Storage: loading...");
        new WhoAmI() {
            @Override
            public void success(WhoAmI.WhoamiResponseObject response) {
                // Both figures are byte counts that Android's Formatter turns into readable sizes,
                // giving text of the form "Storage: X of Y used".
                storageView.setText("Storage: " + Formatter.formatFileSize(PersonalBilling.this, response.getUsedStorage())
                        + " of " + Formatter.formatFileSize(PersonalBilling.this, response.getTotalStorage()) + " used");
            }

            @Override
            public void error(String errorMessage) {
                LogManager.printError(TAG, "Could not load the storage details: " + errorMessage);
                storageView.setText("Storage: unavailable");
            }
        };
    }

    private void upgrade() {
        // A false return from purchase is reported to the user, and the plan and storage lines are
        // left as they are.
        if (BillingService.purchase(SessionManager.getBaseUserID(), PAID_PLAN)) {
            showPlan();
            loadStorage();
        } else {
            LogManager.printError(TAG, "The billing service refused the purchase of " + PAID_PLAN);
            MiscUtils.simpleAlertWithTitle(this, "Upgrade",
                    "The purchase could not be made. Your account stays on the " + FREE_PLAN + " plan.");
        }
    }
}

/*
 * An Android screen listing frequently asked questions, each of which the user can tap to show or
 * hide its answer. onCreate inflates the layout first, then configures the toolbar and wires one
 * click listener per question, so both setup methods depend on the views already existing. It then
 * reports a screen view to the Piwik tracker held by the application object. The only field, the
 * toolbar, is written once during setup; all other state lives in the views' visibility flags.
 */
package com.belvivio.ui.primary;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.belvivio.ConclaveMainApp;
import com.belvivio.utilities.BaseConclaveActivity;
import com.sygnul.sygnul.R;

import org.piwik.sdk.Tracker;
import org.piwik.sdk.extra.TrackHelper;

public class FAQ extends BaseConclaveActivity {
    private Toolbar toolbar;

    /**
     * Setup order matters: setupToolbar and setupView both look views up by id, which would return
     * null before setContentView has run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_faq);
        setupToolbar();
        setupView();
        // The cast assumes the application class is ConclaveMainApp, which exposes the shared
        // tracker instance.
        Tracker tracker = ((ConclaveMainApp) (getApplication())).getTracker();
        // Records this visit as the "/conclave/faq/" screen with the title "FAQ", once per
        // onCreate, so a recreated activity (for example after rotation) is counted again.
        TrackHelper.track().screen("/conclave/faq/").title("FAQ").with(tracker);
    }

    /**
     * Makes the toolbar's Up arrow behave exactly like the system back button, closing this screen
     * rather than navigating to a declared parent; returning true marks the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The toolbar must be installed with setSupportActionBar before getSupportActionBar can
     * configure its title and Up arrow.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The colour is applied through the base activity's helper before the toolbar becomes the
        // action bar.
        setToolbarColor(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Frequently Asked Questions");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The back-arrow drawable is referenced through the R class of the com.wang.avi package
        // rather than this app's own resources.
        getSupportActionBar().setHomeAsUpIndicator(com.wang.avi.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    /**
     * Pairs each question view qN with its answer view aN by matching ids; the answer references
     * are final so the anonymous listeners can capture them.
     */
    private void setupView() {
        final TextView question1 = (TextView) findViewById(R.id.q1);
        final TextView answer1 = (TextView) findViewById(R.id.a1);
        question1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only GONE counts as hidden: an answer that is GONE becomes VISIBLE, while one
                // that is VISIBLE or INVISIBLE becomes GONE. For example, an answer laid out as
                // INVISIBLE would first go to GONE and need a second tap to appear. Every listener
                // below follows the same rule.
                if(answer1.getVisibility() == View.GONE)
                    answer1.setVisibility(View.VISIBLE);
                else
                    answer1.setVisibility(View.GONE);
            }
        });

        final TextView question2 = (TextView) findViewById(R.id.q2);
        final TextView answer2 = (TextView) findViewById(R.id.a2);
        question2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(answer2.getVisibility() == View.GONE)
                    answer2.setVisibility(View.VISIBLE);
                else
                    answer2.setVisibility(View.GONE);
            }
        });

        final TextView question3 = (TextView) findViewById(R.id.q3);
        final TextView answer3 = (TextView) findViewById(R.id.a3);
        question3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(answer3.getVisibility() == View.GONE)
                    answer3.setVisibility(View.VISIBLE);
                else
                    answer3.setVisibility(View.GONE);
            }
        });

        final TextView question4 = (TextView) findViewById(R.id.q4);
        final TextView answer4 = (TextView) findViewById(R.id.a4);
        question4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(answer4.getVisibility() == View.GONE)
                    answer4.setVisibility(View.VISIBLE);
                else
                    answer4.setVisibility(View.GONE);
            }
        });

        final TextView question5 = (TextView) findViewById(R.id.q5);
        final TextView answer5 = (TextView) findViewById(R.id.a5);
        question5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(answer5.getVisibility() == View.GONE)
                    answer5.setVisibility(View.VISIBLE);
                else
                    answer5.setVisibility(View.GONE);
            }
        });

        final TextView question6 = (TextView) findViewById(R.id.q6);
        final TextView answer6 = (TextView) findViewById(R.id.a6);
        question6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(answer6.getVisibility() == View.GONE)
                    answer6.setVisibility(View.VISIBLE);
                else
                    answer6.setVisibility(View.GONE);
            }
        });

        final TextView question7 = (TextView) findViewById(R.id.q7);
        final TextView answer7 = (TextView) findViewById(R.id.a7);
        question7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(answer7.getVisibility() == View.GONE)
                    answer7.setVisibility(View.VISIBLE);
                else
                    answer7.setVisibility(View.GONE);
            }
        });

        final TextView question8 = (TextView) findViewById(R.id.q8);
        final TextView answer8 = (TextView) findViewById(R.id.a8);
        question8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(answer8.getVisibility() == View.GONE)
                    answer8.setVisibility(View.VISIBLE);
                else
                    answer8.setVisibility(View.GONE);
            }
        });

        final TextView question9 = (TextView) findViewById(R.id.q9);
        final TextView answer9 = (TextView) findViewById(R.id.a9);
        question9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(answer9.getVisibility() == View.GONE)
                    answer9.setVisibility(View.VISIBLE);
                else
                    answer9.setVisibility(View.GONE);
            }
        });

        final TextView question10 = (TextView) findViewById(R.id.q10);
        final TextView answer10 = (TextView) findViewById(R.id.a10);
        question10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(answer10.getVisibility() == View.GONE)
                    answer10.setVisibility(View.VISIBLE);
                else
                    answer10.setVisibility(View.GONE);
            }
        });

        final TextView question11 = (TextView) findViewById(R.id.q11);
        final TextView answer11 = (TextView) findViewById(R.id.a11);
        question11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Question 11 uses the same toggle, but whether the user can see it at all also
                // depends on the ending text's listener below.
                if (answer11.getVisibility() == View.GONE)
                    answer11.setVisibility(View.VISIBLE);
                else
                    answer11.setVisibility(View.GONE);
            }
        });

        // Tapping the ending text reveals the last question
        TextView ending = (TextView) findViewById(R.id.ending);
        // This listener only ever shows question 11 and never hides it, so taps after the first
        // one change nothing.
        ending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the question becomes visible; answer11 keeps its current visibility until
                // question 11 itself is tapped.
                question11.setVisibility(View.VISIBLE);
            }
        });
    }
}

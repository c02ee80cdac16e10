/*
 * Builds a tabbed screen for contacts, channels, events or files, chosen by the "activityType"
 * intent extra. onCreate sets up the toolbar and the tabs for that mode, then gives a TabPager the
 * tab count, the mode string and optional conversation parameters to drive the ViewPager. A swipe
 * moves the tab indicator through TabLayoutOnPageChangeListener, and a tap on a tab moves the
 * pager through onTabSelected. Views and listeners are set up only when the launching intent
 * carries extras.
 */
package com.belvivio.ui.tabbed_views;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.belvivio.key_operations.SessionManager;
import com.belvivio.ui.primary.RecentConversations;
import com.belvivio.utilities.BaseConclaveActivity;
import com.sygnul.sygnul.R;

/**
 * Activity hosting a tabbed view pager for contacts, channels, events or files
 */
public class TabActivity extends BaseConclaveActivity implements TabLayout.OnTabSelectedListener{
    /**
     * Extra key whose value, "channels", "contacts", "events" or "files", picks the mode; any
     * other value leaves all four flags false.
     */
    public final static String activityKey = "activityType";
    private boolean channelActivity = false;
    private boolean contactsActivity = false;
    private boolean eventsActivity = false;
    private boolean collectionActivity = false;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**This is a string that defines what the view pager retrieves*/
    private String mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Bundle extras =  getIntent().getExtras();
        if(extras!=null)
        {
            // Each flag compares against one literal, so at most one is true. When extras exist,
            // the activityType extra must be present too, since its value is dereferenced.
            channelActivity = extras.getString(activityKey).equals("channels");
            contactsActivity = extras.getString(activityKey).equals("contacts");
            eventsActivity = extras.getString(activityKey).equals("events");
            collectionActivity = extras.getString(activityKey).equals("files");

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setToolbarColor(toolbar);
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
            // The "conversationTitle" extra, if present, overrides the title derived from the
            // mode.
            getSupportActionBar().setTitle((extras.getString("conversationTitle")!=null)? extras.getString("conversationTitle"):getActivityName());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(com.wang.avi.R.drawable.abc_ic_ab_back_mtrl_am_alpha);

            tabLayout = (TabLayout)findViewById(R.id.tabLayout);
            setTabsColor(tabLayout);
            if(contactsActivity)
            {
                tabLayout.addTab(tabLayout.newTab().setText("My Contacts"));
                tabLayout.addTab(tabLayout.newTab().setText("Added Me"));
                // The organization tabs are added only for a non-null, non-empty active
                // organization ID, so contacts shows 2 tabs (for example with an ID of "") or 4.
                if((SessionManager.getActiveOrganizationID()!=null) && (SessionManager.getActiveOrganizationID().length()>0)) {
                    tabLayout.addTab(tabLayout.newTab().setText("Current Org"));
                    tabLayout.addTab(tabLayout.newTab().setText("Extended Orgs"));
                }
                mode = "contacts";
            }
            else if(channelActivity)
            {
                tabLayout.addTab(tabLayout.newTab().setText("Owned"));
                tabLayout.addTab(tabLayout.newTab().setText("Following"));
                mode = "channels";
            }
            else if(eventsActivity){
                tabLayout.addTab(tabLayout.newTab().setText("All"));
                tabLayout.addTab(tabLayout.newTab().setText("Owned"));
                mode = "events";
            }
            else if(collectionActivity){
                tabLayout.addTab(tabLayout.newTab().setText("Attachments"));
                tabLayout.addTab(tabLayout.newTab().setText("Events"));
                mode = "files";
            }

            // Without a matched mode no tabs are added and mode stays null, yet the pager is still
            // built with a count of 0.
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);

            viewPager = (ViewPager) findViewById(R.id.pager);
            // Holds the content ID followed by the title, only when "conversationContentID" is
            // present; otherwise the adapter receives null.
            String[] eventParams = null;
            if(extras.get("conversationContentID")!=null)
            {
                eventParams = new String[] {extras.getString("conversationContentID"), extras.getString("conversationTitle")};
            }
            // The tab count is read after all tabs are added, so the page count matches them, for
            // example 4 for contacts with an organization.
            TabPager adapter = new TabPager(getSupportFragmentManager(), tabLayout.getTabCount(), mode, eventParams);
            viewPager.setAdapter(adapter);
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.setOnTabSelectedListener(this);
        }
    }

    private String getActivityName() {
        // The flags are checked in a fixed order, and "Unknown Tab View" is returned when none is
        // set.
        return (contactsActivity) ? "Contacts" : (channelActivity)? "Channels" : (eventsActivity) ? "Upcoming Events" : (collectionActivity)? "My Stuff" : "Unknown Tab View";
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The events screen opens RecentConversations instead of returning to its caller; finish
        // runs in both branches.
        if(eventsActivity){
            // the events view returns to the recent conversations screen
            Intent returnIntent = new Intent(this, RecentConversations.class);
            startActivity(returnIntent);
        }
        else {
            super.onBackPressed();
        }
        finish();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab positions map one to one onto pager pages.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

}

/*
 * Supplies the fragment for each tab position of a pager, picking the tab set from a
 * parent-activity string given once to the constructor. The constructor sets at most one of four
 * mode flags. getItem checks those flags in a fixed order and builds a new fragment on each call,
 * configuring the shared collections fragment through Bundle arguments. getCount reports the tab
 * count the caller passed in.
 */
package com.belvivio.ui.tabbed_views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.belvivio.ui.primary.CollectionsTab;

/**
 * Fragment view pager for handling tabs in the view.
 */
public class TabPager extends FragmentStatePagerAdapter {

	/**
	 * Each flag compares the parent string with a different literal, so at most one is true; with
	 * a null or unknown string all stay false and getItem returns null everywhere.
	 */
	boolean channelsPager                   = false;
	boolean contactsPager                   = false;
	boolean eventsPager                     = false;
	boolean collectionsPager                = false;
	int tabCount;
	/**
	 * Stays null when no extras are passed, yet files mode reads extras[0] and extras[1], so that
	 * mode needs at least two values.
	 */
	String[] extras;

	/**
	 * Constructor for the fragment pager.
	 * @param fm view fragment manager.
	 * @param tabCount the number of tabs in the view.
	 * @param parentActivity a string that identifies the parent activity.
	 * @param extras any extra parameters that need to be passed.
	 */
	public TabPager(FragmentManager fm, int tabCount, String parentActivity, String... extras) {
		super(fm);
		this.tabCount                       = tabCount;
		// Calling equals on the literal keeps a null parentActivity from throwing.
		this.channelsPager                  = "channels".equals(parentActivity);
		this.contactsPager                  = "contacts".equals(parentActivity);
		this.eventsPager                    = "events".equals(parentActivity);
		this.collectionsPager               = "files".equals(parentActivity);
		// A call with no extras yields an empty array, which is left unstored here.
		if(extras != null && extras.length > 0) {
			this.extras                     = extras;
		}
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragmentView               = null;
		if(contactsPager) {
			switch (position) {
				case 0:
					return new TabMyContacts();
				case 1:
					return new TabAddedMe();
				case 2:
					return new TabOrganization();
				case 3:
					return new TabExtendedOrgs();
			}
		} else if(channelsPager) {
			switch (position) {
				case 0:
					return new TabChannelsOwned();
				case 1:
					return new TabChannelsFollowed();
			}
		} else if(eventsPager) {
			switch (position) {
				case 0:
					fragmentView            = new CollectionsTab();
					Bundle arguments        = new Bundle();
					arguments.putBoolean("isEventsView", true);
					arguments.putBoolean("allEventsView", true);
					fragmentView.setArguments(arguments);
					return fragmentView;
				case 1:
					fragmentView            = new CollectionsTab();
					Bundle allArgs          = new Bundle();
					allArgs.putBoolean("isEventsView", true);
					allArgs.putBoolean("allEventsView", false);
					fragmentView.setArguments(allArgs);
					return fragmentView;
			}
		} else if(collectionsPager) {
			switch (position) {
				case 0:
					fragmentView            = new CollectionsTab();
					Bundle filesArguments   = new Bundle();
					// Position 1 below sends the same two values plus isEventsTab.
					filesArguments.putString("conversationContentID", extras[0]);
					filesArguments.putString("conversationTitle", extras[1]);
					fragmentView.setArguments(filesArguments);
					return fragmentView;
				case 1:
					fragmentView            = new CollectionsTab();
					Bundle eventsArguments  = new Bundle();
					eventsArguments.putBoolean("isEventsTab", true);
					eventsArguments.putString("conversationContentID", extras[0]);
					eventsArguments.putString("conversationTitle", extras[1]);
					fragmentView.setArguments(eventsArguments);
					return fragmentView;
			}
		}
		// Reached for an unknown mode or an uncovered position, such as position 2 in channels
		// mode.
		return null;
	}

	@Override
	public int getCount() {
		// Not checked against the mode's cases: with tabCount 3 in channels mode, the third tab
		// gets null.
		return tabCount;
	}
}

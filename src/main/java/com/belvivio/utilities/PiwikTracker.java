/*
 * Wraps the Piwik SDK TrackHelper builder so callers record events, screen views and goals against
 * a supplied Tracker with one call. It also holds the shared category, action and label strings
 * that callers pass in.
 */
package com.belvivio.utilities;

import org.piwik.sdk.Tracker;
import org.piwik.sdk.extra.TrackHelper;

public class PiwikTracker {
	
	public static final int goalNewUser = 1;
	
	public static final String completed = "Completed", started = "Started";
	
	// Event categories
	public static final String categorySignup = "Signup",
							   categoryAddDevice = "Add As Device",
							   categoryAddOtherDevice = "Add Other Device",
							   categoryForgotUsername = "Forgot Username",
							   categoryKeyBackup = "Key Backup",
							   categoryKeyRecovery = "Key Recovery",
							   categoryPasswordBackup = "Password Backup",
							   categoryPasswordRecovery = "Password Recovery";
	
	public static final String viaEmail = "Via Email", viaPhone = "Via Phone";

	/**
	 * The name is optional: only the first varargs value is sent, and any further values are
	 * ignored, while a call with none sends the category and action alone.
	 */
	public static void trackEvent(final Tracker tracker, final String eventCategory, final String eventAction, final String... eventName) {
		if (eventName.length > 0) TrackHelper.track().event(eventCategory, eventAction).name(eventName[0]).with(tracker);
		else TrackHelper.track().event(eventCategory, eventAction).with(tracker);
	}
	
	public static void trackView(final Tracker tracker, final String screenURL, final String screenName) {
		TrackHelper.track().screen(screenURL).title(screenName).with(tracker);
	}
	
	public static void trackGoal(final Tracker tracker, int goalID) {
		TrackHelper.track().goal(goalID).with(tracker);
	}
}

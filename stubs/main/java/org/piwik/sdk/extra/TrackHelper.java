// Stand-in for org.piwik.sdk.extra.TrackHelper (Piwik/Matomo Android SDK, not served by any registry):
// builders for screen views, events and goals that hand their hit to a Tracker.
package org.piwik.sdk.extra;

import org.piwik.sdk.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each builder in this stub gathers its hit's parameters into an insertion-ordered map, skipping
 * an optional title or name left null, and its with method passes that map to Tracker.track, which
 * adds the site and user IDs.
 */
public class TrackHelper {

    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public Screen screen(String path) {
        return new Screen(path);
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    public Goal goal(int idGoal) {
        return new Goal(idGoal);
    }

    public static class Screen {
        private final String path;
        private String title;

        Screen(String path) {
            this.path = path;
        }

        public Screen title(String title) {
            this.title = title;
            return this;
        }

        public void with(Tracker tracker) {
            Map<String, String> hit = new LinkedHashMap<>();
            hit.put("url", path);
            if (title != null) {
                hit.put("action_name", title);
            }
            tracker.track(hit);
        }
    }

    public static class EventBuilder {
        private final String category;
        private final String action;
        private String name;

        EventBuilder(String category, String action) {
            this.category = category;
            this.action = action;
        }

        public EventBuilder name(String name) {
            this.name = name;
            return this;
        }

        public void with(Tracker tracker) {
            Map<String, String> hit = new LinkedHashMap<>();
            hit.put("e_c", category);
            hit.put("e_a", action);
            if (name != null) {
                hit.put("e_n", name);
            }
            tracker.track(hit);
        }
    }

    public static class Goal {
        private final int idGoal;

        Goal(int idGoal) {
            this.idGoal = idGoal;
        }

        public void with(Tracker tracker) {
            Map<String, String> hit = new LinkedHashMap<>();
            hit.put("idgoal", String.valueOf(idGoal));
            tracker.track(hit);
        }
    }
}

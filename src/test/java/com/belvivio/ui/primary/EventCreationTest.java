/*
 * Drives the events screens against the server rule, in an order where each step finds the event
 * by the text the last one produced. Alice opens events from the drawer, and EventCreation refuses
 * a save twice: first with no name, then with no start. It saves once a date and a time are
 * picked. Both pager tabs are then reloaded and checked for the listed line. Tapping that line
 * opens a second EventCreation to edit it, and the info action shares the event through
 * GroupChatList with bob. Bob's received stanzas and his events list confirm the invitation.
 */
package com.belvivio.ui.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.belvivio.Accounts;
import com.belvivio.Screens;
import com.belvivio.StandInServer;
import com.sygnul.sygnul.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Events from the drawer: one refused without its name and start, then made, listed in all and owned events,
 * edited, and shared into a chat, which invites its other member.
 */
@RunWith(RobolectricTestRunner.class)
public class EventCreationTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void anEventIsMadeListedEditedAndShared() throws Exception {
        Accounts.Member bob = new Accounts.Member("bob");
        Activity events = Screens.drawer(Accounts.home("alice"), "Upcoming Events");
        FragmentManager fragments = ((FragmentActivity) events).getSupportFragmentManager();
        Screens.waitFor(() -> fragments.getFragments().size() == 2); // the pager adds its tabs as it is laid out
        Screens.settle(); // and they load
        // Index 0 is the all-events tab and index 1 the owned tab, in the order the pager adds
        // them; every lookup below relies on that order.
        List<Fragment> tabs = fragments.getFragments();
        View all = tabs.get(0).getView(), owned = tabs.get(1).getView();
        ((View) ReflectionHelpers.getField(all.findViewById(R.id.single_tap_fab), "mMenuButton")).performClick();
        // The menu button click only queues the start of EventCreation, so the new screen is
        // awaited as the top activity rather than returned.
        Activity create = Screens.run(() -> Screens.top() instanceof EventCreation);

        Screens.tap(create.getWindow().getDecorView(), "Create Event");
        // The name is checked first: with both fields empty, the tap reports only the name error
        // on its field, so the missing start is tested on a second tap.
        assertEquals("Please enter a name for the event", ((EditText) create.findViewById(R.id.event_name)).getError().toString());
        ((EditText) create.findViewById(R.id.event_name)).setText("Harvest party");
        Screens.tap(create.getWindow().getDecorView(), "Create Event");
        // With a name but no start, the refusal comes as a dialog, not a field error; it is
        // dismissed before the date picker opens.
        assertTrue(Screens.texts(Screens.dialog()).contains("Please pick when the event starts."));
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) create.findViewById(R.id.event_location)).setText("The old mill");
        create.findViewById(R.id.event_start).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 9 is October; the listing below reads 04 Oct 2030.
        date.updateDate(2030, 9, 4);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date dialog's positive click is handled on the main looper, and that handler opens
        // the time picker; idling first makes the time dialog the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 18:30 on the 24-hour picker shows as 06:30 PM in the listing.
        time.updateTime(18, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.tap(create.getWindow().getDecorView(), "Create Event");
        // The screen finishing is the sign that the save went through.
        Screens.run(create::isFinishing);

        // The row text is the name, an en dash, then the day, short month and year, an @, and the
        // 12-hour time; the tabs and the edit tap match it exactly.
        String listed = "Harvest party \u2013 04 Oct 2030 @ 06:30 PM";
        Screens.pull(all);
        Screens.pull(owned);
        assertTrue(Screens.texts(all).toString(), Screens.texts(all).containsAll(List.of(listed, "Location: The old mill")));
        assertTrue(Screens.texts(owned).contains(listed));

        Screens.tap(all.findViewById(R.id.content), listed);
        // The edit screen is told apart from the finished create screen by identity, since both
        // are EventCreation.
        Activity edit = Screens.run(() -> Screens.top() instanceof EventCreation && Screens.top() != create);
        assertEquals("Harvest party", ((EditText) edit.findViewById(R.id.event_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.event_name)).setText("Harvest feast");
        Screens.tap(edit.getWindow().getDecorView(), "Save");
        Screens.run(edit::isFinishing);
        Screens.pull(all);
        assertTrue(Screens.texts(all).contains("Harvest feast \u2013 04 Oct 2030 @ 06:30 PM"));

        Screens.info(all, "Harvest feast \u2013 04 Oct 2030 @ 06:30 PM");
        Activity picker = Screens.run(() -> Screens.top() instanceof GroupChatList);
        Screens.pick(picker, "bob");
        Screens.tap(picker.getWindow().getDecorView(), "Start Chat");
        // Bob's list is read only after a stanza of type "event" reaches him, so the GET cannot
        // run before the invitation exists.
        Screens.run(() -> bob.received.stream().anyMatch(stanza -> "event".equals(stanza.get("type"))));
        // Index 0 takes the first event in bob's list, the only one this test gives him.
        JSONObject invited = bob.call("GET", "/v2/events/", null).getJSONArray("body").getJSONObject(0);
        assertEquals("Harvest feast", invited.getString("name"));
    }
}

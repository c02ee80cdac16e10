/*
 * Lets the user create an event, or view and edit one passed in as the "event" extra. onCreate
 * decides whether the screen is editable by comparing the event owner's ID with the session user.
 * Both the toolbar title and the field setup then branch on the event and that flag. The startTime
 * and endTime Calendars are shared by the pickers, the button labels and the save step. pickTime
 * replaces them only after both a date and a time are chosen, and saveEvent validates them,
 * converts them to microseconds, and either creates a new event or updates the existing one before
 * closing the screen.
 */
package com.belvivio.ui.primary;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.belvivio.api.collection.EventUpdate;
import com.belvivio.api.collection.NewEvent;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.LogManager;
import com.belvivio.models.ConclaveEvent;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.utilities.BaseConclaveActivity;
import com.belvivio.utilities.MiscUtils;
import com.belvivio.utilities.TimestampManager;
import com.sygnul.sygnul.R;

import java.util.Calendar;

/**
 * Creates an event (no extra) or shows and edits an existing one (extra "event", a ConclaveEvent):
 * name, start, optional end, location and description. Only the owner of an event can change it.
 */
public class EventCreation extends BaseConclaveActivity {

    private static final String TAG = "EventCreation";

    private ConclaveEvent event;
    /**
     * Stays true when no event was passed, so a new event is always editable; otherwise onCreate
     * sets it from the owner check.
     */
    private boolean editable = true;

    // Picked start and end of the event, null until picked (the end is optional)
    private Calendar startTime;
    private Calendar endTime;

    private EditText nameField;
    private EditText locationField;
    private EditText descriptionField;
    private Button startButton;
    private Button endButton;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_event_creation);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("event")) {
            event = (ConclaveEvent) extras.getSerializable("event");
            // The owner check runs before setupToolbar and setupFields because both of them read
            // editable.
            editable = event.getOwner().getUserID().equals(SessionManager.getUserIDBasedOnSession());
        }

        setupToolbar();
        setupFields();
    }

    private void setupToolbar() {
        if (event == null) {
            setupBackToolbar("New Event");
        } else if (editable) {
            setupBackToolbar("Edit Event");
        } else {
            setupBackToolbar(event.getEventName());
        }
    }

    /**
     * Makes the toolbar's up arrow behave like the back button; returning true marks the
     * navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void setupFields() {
        nameField = (EditText) findViewById(R.id.event_name);
        locationField = (EditText) findViewById(R.id.event_location);
        descriptionField = (EditText) findViewById(R.id.event_description);
        startButton = (Button) findViewById(R.id.event_start);
        endButton = (Button) findViewById(R.id.event_end);
        saveButton = (Button) findViewById(R.id.event_save);

        if (event != null) {
            nameField.setText(event.getEventName());
            locationField.setText(event.getEventLocation());
            descriptionField.setText(event.getEventDescription());
            // Copies the stored start, and the end if there is one, into Calendars so the pickers
            // open on them and saveEvent can compare them.
            startTime = Calendar.getInstance();
            startTime.setTime(event.getEventStartDate());
            if (event.getEventEndDate() != null) {
                endTime = Calendar.getInstance();
                endTime.setTime(event.getEventEndDate());
            }
            saveButton.setText("Save");
        }
        // Runs for new and existing events alike; an unset time shows the placeholder text instead
        // of a timestamp.
        showTime(startButton, startTime, "Start");
        showTime(endButton, endTime, "End (optional)");

        // For a non-owner, all inputs are disabled and the save button is hidden. Returning here
        // also skips attaching the click listeners, so nothing can be picked or saved.
        if (!editable) {
            nameField.setEnabled(false);
            locationField.setEnabled(false);
            descriptionField.setEnabled(false);
            startButton.setEnabled(false);
            endButton.setEnabled(false);
            saveButton.setVisibility(View.GONE);
            return;
        }

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(true);
            }
        });
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(false);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEvent();
            }
        });
    }

    /**
     * TimestampManager is given microseconds (milliseconds times 1000), the same unit saveEvent
     * sends; for example, 2,500 ms becomes 2,500,000.
     */
    private void showTime(Button timeButton, Calendar time, String unsetLabel) {
        if (time == null) {
            timeButton.setText(unsetLabel);
        } else {
            timeButton.setText(TimestampManager.getNormalTimestamp(time.getTimeInMillis() * 1000));
        }
    }

    /* ***
     * PICKS A DATE, THEN A TIME, FOR THE START OR THE END
     * ***/
    private void pickTime(final boolean isStart) {
        // Works on a fresh Calendar, so cancelling either dialog leaves startTime and endTime
        // unchanged; the field is replaced only in onTimeSet.
        final Calendar picked = Calendar.getInstance();
        Calendar current = isStart ? startTime : endTime;
        // With no end picked yet, the end picker opens on the start time; with neither time set,
        // it opens on the current time.
        if (current == null && !isStart && startTime != null) {
            current = startTime;
        }
        if (current != null) {
            picked.setTimeInMillis(current.getTimeInMillis());
        }

        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based like Calendar's, so the values pass through
                // unchanged in both directions.
                picked.set(year, month, dayOfMonth);
                // The time dialog opens only after a date is set, seeded with the picked hour and
                // minute and shown in 12-hour mode (the false argument).
                new TimePickerDialog(EventCreation.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        picked.set(Calendar.MINUTE, minute);
                        // Seconds and milliseconds are cleared so the picked times compare and
                        // display at whole minutes.
                        picked.set(Calendar.SECOND, 0);
                        picked.set(Calendar.MILLISECOND, 0);
                        if (isStart) {
                            startTime = picked;
                            showTime(startButton, startTime, "Start");
                        } else {
                            endTime = picked;
                            showTime(endButton, endTime, "End (optional)");
                        }
                    }
                }, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), false).show();
            }
        }, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH)).show();
    }

    /* ***
     * CREATES THE EVENT, OR UPDATES THE ONE ON SCREEN (TIMES IN MICROSECONDS)
     * ***/
    private void saveEvent() {
        final String name = nameField.getText().toString().trim();
        String location = locationField.getText().toString().trim();
        String description = descriptionField.getText().toString().trim();

        // The name is trimmed first, so a name made only of spaces counts as empty.
        if (name.isEmpty()) {
            nameField.setError("Please enter a name for the event");
            return;
        }
        if (startTime == null) {
            MiscUtils.simpleAlert(this, "Please pick when the event starts.");
            return;
        }
        // The end must be strictly later. An end equal to the start, for example both at 10:00,
        // fails after() and is rejected.
        if (endTime != null && !endTime.after(startTime)) {
            MiscUtils.simpleAlert(this, "The event must end after it starts.");
            return;
        }

        // Milliseconds times 1000 gives microseconds; when no end was picked, 0 is sent in its
        // place.
        long start = startTime.getTimeInMillis() * 1000;
        long end = endTime != null ? endTime.getTimeInMillis() * 1000 : 0;

        // Every success and error callback below closes this dialog before the screen finishes or
        // shows an alert.
        final ProgressDialogHandler progress = new ProgressDialogHandler(this, "Saving event...");
        progress.showDialog();

        if (event == null) {
            // NewEvent receives every field in its constructor, and nothing further is called on
            // it. EventUpdate takes only the event ID and gets the fields through updateEvent.
            // Both finish the screen only on success, so a failed save keeps the entered values
            // for another try.
            new NewEvent(name, description, location, start, end) {
                @Override
                public void success(String eventId) {
                    ProgressDialogHandler.dismissDialog();
                    LogManager.printDebug(TAG, "Created event " + eventId);
                    MiscUtils.genericShortToast("Created event " + name);
                    finish();
                }

                @Override
                public void error(String error) {
                    ProgressDialogHandler.dismissDialog();
                    LogManager.printError(TAG, "Unable to create event: " + error);
                    MiscUtils.simpleAlert(EventCreation.this, "Unable to create event: " + error);
                }
            };
        } else {
            new EventUpdate(event.getEventID()) {
                @Override
                public void success() {
                    ProgressDialogHandler.dismissDialog();
                    MiscUtils.genericShortToast("Updated event " + name);
                    finish();
                }

                @Override
                public void error(String error) {
                    ProgressDialogHandler.dismissDialog();
                    LogManager.printError(TAG, "Unable to update event " + event.getEventID() + ": " + error);
                    MiscUtils.simpleAlert(EventCreation.this, "Unable to update event: " + error);
                }
            }.updateEvent(name, location, description, start, end);
        }
    }
}

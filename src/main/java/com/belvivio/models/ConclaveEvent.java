/*
 * Carries one event. The ID, owner, name and start are given at construction. The end, location,
 * description, invitees and attendance are set afterwards and stay null, 0 or false until then.
 * The start and the end each keep both a Date and a separate long time, and nothing here keeps the
 * two in step. The class is Serializable, so the owner and invitees go with it as ConclaveUser
 * objects.
 */
package com.belvivio.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ConclaveEvent implements Serializable {

    private String eventID;
    private ConclaveUser owner;

    private String eventName;
    private Date eventStartDate;
    private long eventStartTime;

    private Date eventEndDate;
    private long eventEndTime;

    private String eventLocation;
    private String eventDescription;

    /**
     * attending and numberAttending are separate: setAttending does not change the count, so
     * callers update both.
     */
    private boolean attending = false;
    /**
     * Null until setInvitees is called; the list is stored by reference.
     */
    private List<ConclaveUser> invitees;
    private int numberAttending = 0;

    public ConclaveEvent(String eventID, ConclaveUser owner, String eventName, Date eventStartDate, long eventStartTime) {
        this.eventID = eventID;
        this.owner = owner;
        this.eventName = eventName;
        this.eventStartDate = eventStartDate;
        this.eventStartTime = eventStartTime;
    }

    public String getEventID() { return this.eventID; }
    public ConclaveUser getOwner() { return this.owner; }
    public String getEventName() { return this.eventName; }

    public Date getEventStartDate() { return this.eventStartDate; }
    public long getEventStartTime() { return this.eventStartTime; }

    public void setEventEndDate(Date endDate) { this.eventEndDate = endDate; }
    public Date getEventEndDate() { return this.eventEndDate; }

    public void setEventEndTime(long endTime) { this.eventEndTime = endTime; }
    public long getEventEndTime() { return this.eventEndTime; }

    public void setEventLocation(String location) { this.eventLocation = location; }
    public String getEventLocation() { return this.eventLocation; }

    public void setEventDescription(String desc) { this.eventDescription = desc; }
    public String getEventDescription() { return this.eventDescription; }

    public void setAttending(boolean attending) { this.attending = attending; }
    public boolean isAttending() { return this.attending; }

    public void setInvitees(List<ConclaveUser> invitees) { this.invitees = invitees; }
    public List<ConclaveUser> getInvitees() { return this.invitees; }

    public void setNumberAttending(int numberAttending) { this.numberAttending = numberAttending; }
    public int getNumberAttending() { return this.numberAttending; }

}

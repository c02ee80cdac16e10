/*
 * Represents a non-folder item in a collection listing. It hands its name, size, time, ownership
 * and sent data to ConclaveCollectionItem with the folder flag false. Alongside that it keeps the
 * MIME type, capture and unshare flags, and event details that callers fill in after construction.
 * Every added field starts as an empty string, false or zero, so an item whose setters are never
 * called reads as not captured, not unshared, not an event and not attended.
 */
package com.belvivio.models;

public class ConclaveContent extends ConclaveCollectionItem {

    private String mimetype = "";
    private boolean isCaptured = false;
    private boolean isCapturedByYou = false;
    private boolean isUnshared = false;
    private boolean isUnsharedEverywhere = false;
    /**
     * The event fields (isEvent, location, description, eventID, endTime, attending) are
     * independent of each other: setting eventID or endTime does not turn isEvent on, so callers
     * set each flag they need.
     */
    private boolean isEvent = false;
    private String location = "";
    private String description = "";
    private String eventID = "";
    /**
     * Stays 0 until setEndTime is called.
     */
    private long endTime = 0;
    private boolean attending = false;

    public ConclaveContent(String itemName, long size, String r_id, String r_displayName, long timeModified,
                           String rID, String mimetype, String ownerID, boolean isAPI, boolean isSent) {
        // Passes false as the folder flag, where ConclaveFolder passes true, and passes empty
        // strings for the collection key and owner media cert, so this type never carries either.
        super(itemName, size, r_id, r_displayName, timeModified, rID, false, isAPI, "", "", ownerID, isSent);
        this.mimetype = mimetype;
    }

    public String getMimetype() { return mimetype; }
    public void setIsCaptured(boolean isCaptured) { this.isCaptured = isCaptured; }
    public boolean isCaptured() {
        return isCaptured;
    }
    public void setCapturedByYou(boolean capturedByYou) { this.isCapturedByYou = capturedByYou; }
    public boolean isCapturedByYou() { return isCapturedByYou; }

    public void setIsUnshared(boolean isUnshared) { this.isUnshared = isUnshared; }
    public boolean isUnshared() { return isUnshared; }

    public void setIsUnsharedEverywhere(boolean isUnsharedEverywhere) { this.isUnsharedEverywhere = isUnsharedEverywhere; }
    public boolean isUnsharedEverywhere() { return isUnsharedEverywhere; }

    public void setIsEvent(boolean isEvent) { this.isEvent = isEvent; }
    public boolean isEvent() { return isEvent; }

    public void setEventID(String eventID) { this.eventID = eventID; }
    public String getEventID() { return eventID; }

    public void setLocation(String loc) { this.location = loc; }

    public void setDescription(String desc) { this.description = desc; }

    public void setEndTime(long endTime) { this.endTime = endTime; }

    public String getLocation() { return this.location; }
    public String getDescription() { return this.description; }
    public long getEndTime() { return endTime; }

    public void setAttending(boolean attending) { this.attending = attending; }
    public boolean isAttending() { return attending; }

}

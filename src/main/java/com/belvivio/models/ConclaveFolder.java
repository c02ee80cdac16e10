/*
 * Represents a folder in a collection listing. It hands its data to ConclaveCollectionItem with
 * the folder flag true, and adds the item count and whether it accepts content and is permanent.
 * It also keeps its own copies of the owner media cert, owner user ID and sent flag.
 */
package com.belvivio.models;

public class ConclaveFolder extends ConclaveCollectionItem {

    private int itemCount;
    private boolean acceptsContent;
    private boolean permanent;
    private String ownerMediaCert;
    private String ownerUserID;
    private boolean isSent;

    public ConclaveFolder(String folderName, long size, String r_id, String r_displayName, long timeModified,
                          String rID, int itemCount, boolean acceptsContent, boolean isPermanent, boolean isAPI,
                          String collKey, String ownerMediaCert, String ownerUserID, boolean isSent) {
        super(folderName, size, r_id, r_displayName, timeModified, rID, true, isAPI, collKey, ownerMediaCert, ownerUserID, isSent);
        this.itemCount = itemCount;
        this.acceptsContent = acceptsContent;
        this.permanent = isPermanent;
        // These three values also go to the superclass; the overrides below read these local
        // copies.
        this.ownerMediaCert = ownerMediaCert;
        this.ownerUserID = ownerUserID;
        this.isSent = isSent;
    }

    public int getItemCount() { return itemCount; }
    public boolean isAcceptsContent() { return acceptsContent; }
    public boolean isPermanent() { return permanent; }

    /**
     * Returns the value given to this folder's constructor, where ConclaveContent always gives the
     * superclass an empty string.
     */
    @Override
    public String getOwnerMediaCert() {
        return ownerMediaCert;
    }

    @Override
    public String getOwnerUserID() {
        return ownerUserID;
    }
}

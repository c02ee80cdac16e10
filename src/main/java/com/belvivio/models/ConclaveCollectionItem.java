/*
 * Holds one entry of a collection, either a folder or a content item, as a Serializable record of
 * names, IDs, size, modification time, key and owner fields. The constructor sets the core
 * identity fields. The creator details stay empty strings until setCreator supplies all six
 * together. The shared, thumbnail, secret, top-secret and captured flags start false and change
 * only through their setters. ConclaveCollection extends it and overrides the owner and sent
 * getters with its own copies.
 */
package com.belvivio.models;

import java.io.Serializable;

public class ConclaveCollectionItem implements Serializable
{
    /**
     * The six creator fields start as empty strings, so reading them before setCreator returns ""
     * rather than null.
     */
    private String creatorFirstName = "";
    private String creatorLastName = "";
    private String creatorUsername = "";
    private String creatorUserID = "";
    private String creatorOrgID = "";
    private String creatorOrgName = "";

    /**
     * The only core field with a public setter, so an item can be renamed while its ID stays
     * fixed.
     */
    private String itemName = "";

    private long size;
    private String parentID = "";
    private String parentName = "";
    private long timeModified;
    private String itemID = "";
    /**
     * Set once by the constructor with no setter; ConclaveCollection always passes true here.
     */
    private boolean isFolder;
    /**
     * Starts false and reflects only what setHasThumbnail was last given; nothing here checks
     * whether a thumbnail exists.
     */
    private boolean hasThumbnail = false;
    private boolean used;

    private String collKey = "";
    private String ownerMediaCert = "";
    private String ownerUserID = "";
    /**
     * Overridden in ConclaveCollection by a getter that reads the subclass's own copy of this
     * flag.
     */
    private boolean isSent = false;
    private boolean isSecret = false;
    private boolean isTopSecret = false;
    /**
     * Changes only through setYouCaptured and is read back by youCaptured(); the constructor never
     * sets it.
     */
    private boolean youCaptured = false;


    private boolean isShared = false;

    /**
     * Each argument is stored as given, with no null or range checks, so a null name or ID passes
     * through to the getters.
     */
    public ConclaveCollectionItem(String itemName,
                                  long size,
                                  String parentID,
                                  String parentName,
                                  long timeModified,
                                  String itemID,
                                  boolean isFolder,
                                  boolean used,
                                  String collKey,
                                  String ownerMediaCert,
                                  String ownerUserID,
                                  boolean isSent)
    {
        this.itemName = itemName;
        this.size = size;
        this.parentID = parentID;
        this.parentName = parentName;
        this.timeModified = timeModified;
        this.itemID = itemID;
        this.isFolder = isFolder;
        this.used = used;
        this.collKey = collKey;
        this.ownerMediaCert = ownerMediaCert;
        this.ownerUserID = ownerUserID;
        this.isSent = isSent;
    }

    public String getItemName()
    {
        return itemName;
    }

    public String getCreatorFirstName()
    {
        return creatorFirstName;
    }

    public String getCreatorLastName()
    {
        return creatorLastName;
    }

    public String getCreatorOrgID()
    {
        return creatorOrgID;
    }

    public String getCreatorOrgName()
    {
        return creatorOrgName;
    }

    public String getCreatorUsername()
    {
        return creatorUsername;
    }

    public String getCreatorUserID()
    {
        return creatorUserID;
    }

    public long getSize()
    {
        return size;
    }

    public String getParentID()
    {
        return parentID;
    }

    public String getParentName()
    {
        return parentName;
    }

    public long getTimeModified()
    {
        return timeModified;
    }

    /**
     * Returns the key string exactly as the constructor received it.
     */
    public String getCollKey()
    {
        return collKey;
    }

    public String getOwnerMediaCert()
    {
        return ownerMediaCert;
    }

    public String getOwnerUserID()
    {
        return ownerUserID;
    }

    public String getItemID()
    {
        return itemID;
    }

    public boolean isFolder()
    {
        return isFolder;
    }

    public boolean isUsed()
    {
        return used;
    }

    /**
     * Sets all six creator fields in one call; no separate setter exists for any one of them.
     */
    public void setCreator(String creatorFirstName,
                           String creatorLastName,
                           String creatorUsername,
                           String creatorUserID,
                           String creatorOrgID,
                           String creatorOrgName)
    {
        this.creatorFirstName = creatorFirstName;
        this.creatorLastName = creatorLastName;
        this.creatorUsername = creatorUsername;
        this.creatorUserID = creatorUserID;
        this.creatorOrgID = creatorOrgID;
        this.creatorOrgName = creatorOrgName;
    }

    /**
     * Only setIsShared changes this flag, so it reads false on a new item.
     */
    public void setIsShared(boolean isShared)
    {
        this.isShared = isShared;
    }

    public boolean getIsShared()
    {
        return this.isShared;
    }

    public void setItemName(String itemName)
    {
        this.itemName = itemName;
    }

    public boolean getThumbnailStatus()
    {
        return this.hasThumbnail;
    }

    public void setHasThumbnail(boolean value)
    {
        this.hasThumbnail = value;
    }

    /**
     * ConclaveCollection overrides this, so for a collection the result comes from the subclass
     * field.
     */
    public boolean getIsSent()
    {
        return this.isSent;
    }

    /**
     * The secret and top-secret flags are set separately, and nothing here keeps them consistent
     * with each other.
     */
    public void setIsSecret(boolean isSecret)
    {
        this.isSecret = isSecret;
    }

    public boolean isSecret()
    {
        return isSecret;
    }

    public void setIsTopSecret(boolean isTopSecret)
    {
        this.isTopSecret = isTopSecret;
    }

    public boolean isTopSecret()
    {
        return isTopSecret;
    }

    public void setYouCaptured(boolean youCaptured)
    {
        this.youCaptured = youCaptured;
    }

    public boolean youCaptured()
    {
        return youCaptured;
    }

}

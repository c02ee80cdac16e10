/*
 * Describes one stored media item: its media and version IDs, blob key, size and chunk layout,
 * file name and type, collection key and owner, plus the users it is shared with and sent to. All
 * of these are fixed by the constructor. Only the creator's names and IDs are added later through
 * setCreator, and getCreator rebuilds a ConclaveUser from them on each call. The list getters
 * return the stored lists themselves, so changes made through them show up in this object. The
 * class is Serializable, which works because ConclaveUser is Serializable too.
 */
package com.belvivio.models;

import java.io.Serializable;
import java.util.ArrayList;

public class ConclaveContentInfo implements Serializable {

    private String mediaID;
    private String blobKey;
    private long mediaSize;
    private String fileName;
    private String mimeType;

    private String versionID;
    /**
     * chunkSize and nChunks are stored as given; nothing here checks that they agree with
     * mediaSize.
     */
    private int chunkSize;
    private int nChunks;
    private long timeModified;

    private String creatorFirstName;
    private String creatorLastName;
    private String creatorUserID;
    private String creatorUsername;

    private ArrayList<ConclaveUser> userList;
    private ArrayList<ConclaveUser> sentList;
    private ArrayList<String> sentIDs;

    private String collKey;
    private String ownerID;

    /**
     * The parameter order differs from the field order: blobKey comes after versionID and before
     * chunkSize, so callers must match this order and not the field layout.
     */
    public ConclaveContentInfo(String mediaID, String versionID, String blobKey, int chunkSize, int nChunks,
                               long mediaSize, long timeModified, String fileName, String mimeType, String collKey, String ownerID,
                               ArrayList<ConclaveUser> userList, ArrayList<ConclaveUser> sentList, ArrayList<String> sentIDs) {
        this.mediaID = mediaID;
        this.versionID = versionID;
        this.chunkSize = chunkSize;
        this.nChunks = nChunks;
        this.blobKey = blobKey;
        this.mediaSize = mediaSize;
        this.timeModified = timeModified;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.userList = userList;
        this.sentList = sentList;
        this.sentIDs = sentIDs;
        this.collKey = collKey;
        this.ownerID = ownerID;
    }

    public String getMediaID() { return mediaID; }
    public String getVersionID() { return versionID; }
    public String getBlobKey() { return blobKey; }
    public String getOwnerID() { return ownerID; }
    public int getChunkSize() { return chunkSize; }
    public long getTimeModified() { return timeModified; }
    public int getNChunks() { return nChunks; }
    public long getMediaSize() { return mediaSize; }
    public String getFileName() { return fileName; }
    public String getMimeType() { return mimeType; }
    public ArrayList<ConclaveUser> getUserList() { return userList; }
    public ArrayList<ConclaveUser> getSentList() { return sentList; }
    public ArrayList<String> getSentIDs() { return sentIDs; }
    public String getCollKey() { return collKey; }

    public void setCreator(String cFirst, String cLast, String cUserID, String cUsername) {
        this.creatorFirstName = cFirst;
        this.creatorLastName = cLast;
        this.creatorUserID = cUserID;
        this.creatorUsername = cUsername;
    }

    /**
     * Returns a new ConclaveUser on every call, with isContact true and a null media cert, org ID
     * and org name. If setCreator was never called, its username, ID and names are all null.
     */
    public ConclaveUser getCreator() {
        return new ConclaveUser(creatorUsername, creatorUserID, creatorFirstName, creatorLastName,
                true, null, null, null);
    }

}

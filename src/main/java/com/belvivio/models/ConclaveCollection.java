/*
 * Models a collection: a folder-type item that holds child folders, content items and editors.
 * Each of the three is kept in an insertion-ordered map, keyed by item ID or user ID. It passes
 * its core fields up to ConclaveCollectionItem with isFolder fixed to true. It also keeps its own
 * copies of the owner fields and the sent flag, which its overriding getters return.
 */
package com.belvivio.models;

import java.util.LinkedHashMap;

public class ConclaveCollection extends ConclaveCollectionItem
{
    private String ownerMediaCert = "";
    private String ownerUserID = "";
    /**
     * Taken as given from the caller; it is not computed from, or kept in step with, the folder
     * and content maps.
     */
    private int itemCount;
    private boolean acceptsContent;
    private boolean permanent;
    private LinkedHashMap<String, ConclaveFolder> folders;
    private LinkedHashMap<String, ConclaveContent> content;
    private LinkedHashMap<String, ConclaveUser> editors;
    private String pagingResource = "";
    private boolean isSent;

    public ConclaveCollection(String itemName,
                            long size,
                            String parentID,
                            String parentName,
                            long timeModified,
                            String itemID,
                            int itemCount,
                            boolean acceptsContent,
                            boolean permanent,
                            boolean used,
                            String collKey,
                            String ownerMediaCert,
                            String ownerUserID,
                            boolean isSent)
    {
        // Passing true for isFolder makes every collection report isFolder() as true.
        super(itemName, size, parentID, parentName, timeModified, itemID, true, used, collKey, ownerMediaCert, ownerUserID, isSent);

        folders = new LinkedHashMap<>();
        content = new LinkedHashMap<>();
        editors = new LinkedHashMap<>();

        this.itemCount = itemCount;
        this.acceptsContent = acceptsContent;
        this.permanent = permanent;

        // These copy values already handed to super, and the overriding getters read these copies,
        // so the result matches the base-class values unless a subclass changes one side.
        this.ownerMediaCert = ownerMediaCert;
        this.ownerUserID = ownerUserID;
        this.isSent = isSent;
    }

    /**
     * Re-adding an ID replaces the stored folder but keeps its original position, since
     * LinkedHashMap ordering is not affected by reinsertion.
     */
    public void addFolder(ConclaveFolder sygnulFolder)
    {
        folders.put(sygnulFolder.getItemID(), sygnulFolder);
    }

    public void addContent(ConclaveContent sygnulContent)
    {
        content.put(sygnulContent.getItemID(), sygnulContent);
    }

    public void addEditor(ConclaveUser conclaveUser)
    {
        // Keyed by user ID, so adding the same user twice keeps one entry holding the latest
        // object.
        editors.put(conclaveUser.getUserID(), conclaveUser);
    }

    public int getItemCount()
    {
        return itemCount;
    }

    @Override
    public String getOwnerMediaCert()
    {
        return ownerMediaCert;
    }

    @Override
    public String getOwnerUserID()
    {
        return ownerUserID;
    }

    public boolean acceptsContent()
    {
        return acceptsContent;
    }

    public boolean isPermanent()
    {
        return permanent;
    }

    public LinkedHashMap<String, ConclaveFolder> getFolders()
    {
        return folders;
    }

    public LinkedHashMap<String, ConclaveContent> getContent()
    {
        return content;
    }

    public LinkedHashMap<String, ConclaveUser> getEditors()
    {
        return editors;
    }

    /**
     * An empty string until setPagingResource is called.
     */
    public String getPagingResource()
    {
        return pagingResource;
    }

    public void setPagingResource(String pagingResource)
    {
        this.pagingResource = pagingResource;
    }

    @Override
    public boolean getIsSent()
    {
        return this.isSent;
    }
}

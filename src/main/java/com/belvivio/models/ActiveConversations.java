/*
 * Collects conversations by conversation ID and keeps the paging link that arrived with them;
 * pagingLink is null until set.
 */
package com.belvivio.models;

import java.util.HashMap;

public class ActiveConversations
{
    private HashMap<String, ActiveConversation> activeConversations;
    private String pagingLink;

    public ActiveConversations()
    {
        activeConversations = new HashMap<>();
    }

    public void setPagingLink(String pagingLink)
    {
        this.pagingLink = pagingLink;
    }

    public String getPagingLink()
    {
        return pagingLink;
    }

    public void addConversation(ActiveConversation activeConversation)
    {
        // The first conversation added for an ID wins, and later ones with the same ID are
        // silently dropped, not replaced.
        if (!activeConversations.containsKey(activeConversation.getConversationID()))
        {
            activeConversations.put(activeConversation.getConversationID(), activeConversation);
        }
    }

    public HashMap<String, ActiveConversation> getActiveConversations()
    {
        return activeConversations;
    }

}

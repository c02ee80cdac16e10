/*
 * A chat message typed as outgoing; it adds nothing to ConclaveChatMessage and passes the sender
 * and conversation ID straight through.
 */
package com.belvivio.models;

public class ConclaveOutgoingChatMessage extends ConclaveChatMessage {

    public ConclaveOutgoingChatMessage(ConclaveUser from_user, String conversation_id) {
        super(from_user, conversation_id);
    }

}

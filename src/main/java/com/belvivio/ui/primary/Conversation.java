package com.belvivio.ui.primary;

import com.belvivio.utilities.BaseConclaveActivity;

public class Conversation extends BaseConclaveActivity {

    //The conversation (or channel) on screen, read by the XMPP client, notifications and file sharing ("" when none)
    private static String publicConversationID = "";
    //The decrypted key of the channel on screen (empty when the open conversation is not a channel)
    private static byte[] publicChannelKey = new byte[0];

    public static String getPublicConversationID() {
        return publicConversationID;
    }

    public static byte[] getPublicChannelKey() {
        return publicChannelKey;
    }
}

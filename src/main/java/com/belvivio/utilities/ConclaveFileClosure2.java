package com.belvivio.utilities;

import com.belvivio.api.media.SentContent;
import com.belvivio.callbacks.ObjectCallback;
import com.belvivio.messaging.OutgoingMessageManager;
import com.belvivio.ui.primary.ConclaveMainActivity;

import java.util.Map;

final class ConclaveFileClosure2 extends SentContent {

    final ObjectCallback[] callback;
    final String conversationID;

    ConclaveFileClosure2(
            String contentID, Map contentKeys, ObjectCallback[] callback, String conversationID
            ) {
        super(contentID, contentKeys);
        this.callback = callback;
        this.conversationID = conversationID;
    }

    @Override
    public void success(SentContentObject contentObject) {

        if (callback.length > 0) {
            callback[0].success(contentObject.getMessageJSON().toString());
        } else {
            OutgoingMessageManager.handleSendJingleFileSent(
                    conversationID,
                    contentObject.getMessageJSON().toString(),
                    MiscUtils.randomUUIDString());
        }
    }

    @Override
    public void error(String userDisplayableErrorMsg) {
        MiscUtils.simpleAlertWithTitle(
                ConclaveMainActivity.getAppContext(),
                "Error",
                "Unable to send attachment: " + userDisplayableErrorMsg);
    }
}

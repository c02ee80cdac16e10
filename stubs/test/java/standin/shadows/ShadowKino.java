/*
 * Stand-in for the native Kino XMPP client behind com.torvanix.library.Kino, which is not to be had: a Robolectric
 * shadow that logs in to the stand-in server's message relay (the server named by the system property conclave.server,
 * in place of the XMPP host), reports the engine's states through Kino.ConnectionStatus (errors through
 * Kino.GeneralError), hands the Send* calls to the relay, and delivers what the relay brings through
 * Kino.IncomingMessage. Argument positions follow the call sites in Kino.handleLogin and OutgoingMessageManager.
 * Natives nothing calls (Init, Ping, SendAudioMessage, RepublishPresence) are left out.
 */
package standin.shadows;

import com.torvanix.library.Kino;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

import standin.server.ConclaveServer;
import standin.server.MessageRelay;

@Implements(Kino.class)
public class ShadowKino {

    private static String userID;
    private static String serverDomain;
    private static String nickname;
    private static MessageRelay relay;

    @Resetter
    public static void reset() {
        userID = null;
        serverDomain = null;
        nickname = null;
        relay = null;
    }

    /** Called as (userID, relay token, server domain, XMPP port, account ID, "First Last"). */
    @Implementation
    protected static boolean Login(String username, String token, String servername, int port, String resource, String userCompleteName) {
        userID = username;
        serverDomain = servername;
        nickname = userCompleteName;
        return open(token);
    }

    @Implementation
    protected static boolean Reconnect(String token) {
        if (userID == null) {
            Kino.GeneralError(Kino.GeneralError_NOT_LOGGED_IN, "Reconnect before Login");
            return false;
        }
        if (relay != null) {
            relay.disconnect(userID);
        }
        return open(token);
    }

    @Implementation
    protected static boolean Logout() {
        if (relay == null || userID == null) {
            Kino.GeneralError(Kino.GeneralError_NOT_LOGGED_IN, "Logout while not logged in");
            return false;
        }
        relay.disconnect(userID);
        relay = null;
        Kino.ConnectionStatus(Kino.XMPP_ENGINE_CLOSED);
        return true;
    }

    /** Called as (room, messageID, base64 message). */
    @Implementation
    protected static boolean SendChatMessage(String room, String messageID, String message) {
        return send(room, "chat", message, messageID);
    }

    /** Called as (room, messageID, content ID). */
    @Implementation
    protected static boolean SendFileMessage(String room, String messageID, String contentID) {
        return send(room, "file", contentID, messageID);
    }

    @Implementation
    protected static boolean SendFileSentMessage(String room, String messageID, String contentID) {
        return send(room, "sent", contentID, messageID);
    }

    /** Called as (room, messageID, folder ID). */
    @Implementation
    protected static boolean SendFolderMessage(String room, String messageID, String folderID) {
        return send(room, "folder", folderID, messageID);
    }

    // ---- engine ----

    private static boolean open(String token) {
        Kino.ConnectionStatus(Kino.XMPP_ENGINE_START);
        MessageRelay serverRelay = ConclaveServer.runningRelay();
        if (serverRelay == null) {
            Kino.GeneralError(Kino.GeneralError_CONNECTION, "No message server at " + System.getProperty(ConclaveServer.ADDRESS_PROPERTY));
            Kino.ConnectionStatus(Kino.XMPP_ENGINE_CLOSED);
            return false;
        }
        Kino.ConnectionStatus(Kino.XMPP_ENGINE_OPENING);
        if (!serverRelay.connect(userID, token, ShadowKino::deliver)) {
            relay = null;
            Kino.GeneralError(Kino.GeneralError_AUTHENTICATION_FAILURE, "Authentication failed for " + userID);
            Kino.ConnectionStatus(Kino.XMPP_ENGINE_CLOSED);
            return false;
        }
        relay = serverRelay;
        Kino.ConnectionStatus(Kino.XMPP_ENGINE_OPEN);
        return true;
    }

    private static boolean send(String room, String type, String body, String messageID) {
        if (relay == null || userID == null) {
            Kino.GeneralError(Kino.GeneralError_NOT_LOGGED_IN, "Send while not logged in");
            return false;
        }
        Map<String, String> stanza = new HashMap<>();
        stanza.put("type", type);
        stanza.put("body", body);
        stanza.put("id", messageID == null ? "" : messageID);
        stanza.put("nickname", nickname == null ? "" : nickname);
        return relay.send(userID, room, stanza) != null;
    }

    /** What the relay brings, as Kino.IncomingMessage(type, conversation, sender JID, nickname, message ID, time, time, data, file, folder). */
    private static void deliver(String conversationID, String fromUserID, Map<String, String> stanza) {
        String jid = fromUserID + "@" + serverDomain;
        String body = stanza.get("body");
        String senderNickname = stanza.getOrDefault("nickname", "");
        String messageID = stanza.get("messageId");
        String timestamp = stanza.get("timestamp");
        switch (stanza.get("type")) {
            case "chat":
                Kino.IncomingMessage(Kino.MESSAGE_TYPE_CHAT, conversationID, jid, senderNickname, messageID, timestamp, timestamp, body, "", "");
                break;
            case "file":
                Kino.IncomingMessage(Kino.MESSAGE_TYPE_FILE, conversationID, jid, senderNickname, messageID, timestamp, timestamp, "", body, "");
                break;
            case "sent":
                Kino.IncomingMessage(Kino.MESSAGE_TYPE_FILE_SENT, conversationID, jid, senderNickname, messageID, timestamp, timestamp, "", body, "");
                break;
            case "folder":
                Kino.IncomingMessage(Kino.MESSAGE_TYPE_FOLDER, conversationID, jid, senderNickname, messageID, timestamp, timestamp, "", "", body);
                break;
            default:
                break;
        }
    }
}

/*
 * Stand-in for the native XMPP/Jingle engine (libraries "jingle" and "forge-chat") behind
 * com.torvanix.library.NativeJingleClient, which is not to be had: a Robolectric shadow that logs in to the stand-in
 * server's message relay (the server named by the system property conclave.server, in place of the XMPP host
 * SessionManager.getServerDomain()), reports the engine's states through NativeJingleClient.statusUpdate, hands the
 * Send/Forward/Secret calls to the relay, and delivers what the relay brings through the static incoming* callbacks.
 * Argument positions follow the call sites in OutgoingMessageManager and NativeJingleClient. Natives nothing calls
 * (ManualPing, SendIsComposing, SendIsPaused) are left out.
 */
package standin.shadows;

import com.torvanix.library.NativeJingleClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

import standin.server.ConclaveServer;
import standin.server.MessageRelay;

@Implements(NativeJingleClient.class)
public class ShadowNativeJingleClient {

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

    @Implementation
    protected static boolean Init() {
        if (relay != null && userID != null) {
            relay.disconnect(userID);
        }
        reset();
        return true;
    }

    /** Called as (userID, relay token, server domain, account ID, capabilities, "First Last", XMPP port). */
    @Implementation
    protected static boolean Login(String username, String password, String servername, String resource, boolean[] capabs,
                                   String nickname, int port) {
        userID = username;
        serverDomain = servername;
        ShadowNativeJingleClient.nickname = nickname;
        return open(password);
    }

    /** Called with a new relay token (or "empty" when none could be had) for the user of the last Login. */
    @Implementation
    protected static boolean Reconnect(String password) {
        if (userID == null) {
            NativeJingleClient.statusUpdate(NativeJingleClient.XMPP_ERROR_EVENT, NativeJingleClient.XMPP_ERROR_AUTH, "", "");
            return false;
        }
        if (relay != null) {
            relay.disconnect(userID);
        }
        return open(password);
    }

    @Implementation
    protected static boolean Logout() {
        if (relay != null && userID != null) {
            relay.disconnect(userID);
        }
        relay = null;
        NativeJingleClient.statusUpdate(NativeJingleClient.XMPP_ENGINE_EVENT, NativeJingleClient.XMPP_ENGINE_CLOSED, ownJID(), "");
        return true;
    }

    @Implementation
    protected static boolean SendGroupMessage(String room, String message, String messageID) {
        return send(room, "chat", message, messageID, null, null);
    }

    /** Called as (room, message, messageID, "isSecret" or "", "isTopSecret" or ""). */
    @Implementation
    protected static boolean SecretGroupMessage(String room, String message, String messageID, String isSecret, String isTopSecret) {
        Map<String, String> flags = new HashMap<>();
        flags.put("secret", Boolean.toString("isSecret".equals(isSecret)));
        flags.put("topSecret", Boolean.toString("isTopSecret".equals(isTopSecret)));
        return send(room, "chat", message, messageID, null, flags);
    }

    /** Called as (room, message, messageID, forwarded user, ""). */
    @Implementation
    protected static boolean ForwardGroupMessage(String room, String message, String messageID, String forwardUser, String unused) {
        return send(room, "chat", message, messageID, forwardUser, null);
    }

    /** Called as (room, content ID, messageID). */
    @Implementation
    protected static boolean SendGroupFileShare(String room, String contentID, String messageID) {
        return send(room, "file", contentID, messageID, null, null);
    }

    @Implementation
    protected static boolean ForwardGroupFileShare(String room, String contentID, String messageID, String forwardUser, String unused) {
        return send(room, "file", contentID, messageID, forwardUser, null);
    }

    /** Called as (room, JSON list of [{user_id, media_id}], messageID). */
    @Implementation
    protected static boolean SendGroupFileSent(String room, String sentFiles, String messageID) {
        return send(room, "sent", sentFiles, messageID, null, null);
    }

    @Implementation
    protected static boolean ForwardGroupFileSent(String room, String sentFiles, String messageID, String forwardUser, String unused) {
        return send(room, "sent", sentFiles, messageID, forwardUser, null);
    }

    @Implementation
    protected static boolean SendGroupFolderShare(String room, String folderID, String messageID) {
        return send(room, "folder", folderID, messageID, null, null);
    }

    @Implementation
    protected static boolean ForwardGroupFolderShare(String room, String folderID, String messageID, String forwardUser, String unused) {
        return send(room, "folder", folderID, messageID, forwardUser, null);
    }

    @Implementation
    protected static boolean SendGroupEvent(String room, String eventID, String messageID) {
        return send(room, "event", eventID, messageID, null, null);
    }

    // ---- engine ----

    /** Connects to the relay as userID with a token: START, OPENING, then OPEN, or an error and CLOSED. */
    private static boolean open(String token) {
        NativeJingleClient.statusUpdate(NativeJingleClient.XMPP_ENGINE_EVENT, NativeJingleClient.XMPP_ENGINE_START, ownJID(), "");
        MessageRelay serverRelay = ConclaveServer.runningRelay();
        if (serverRelay == null) {
            NativeJingleClient.statusUpdate(NativeJingleClient.XMPP_ERROR_EVENT, NativeJingleClient.XMPP_ERROR_SOCK_ERR, ownJID(), "");
            NativeJingleClient.statusUpdate(NativeJingleClient.XMPP_ENGINE_EVENT, NativeJingleClient.XMPP_ENGINE_CLOSED, ownJID(), "");
            return false;
        }
        NativeJingleClient.statusUpdate(NativeJingleClient.XMPP_ENGINE_EVENT, NativeJingleClient.XMPP_ENGINE_OPENING, ownJID(), "");
        if (!serverRelay.connect(userID, token, ShadowNativeJingleClient::deliver)) {
            relay = null;
            NativeJingleClient.statusUpdate(NativeJingleClient.XMPP_ERROR_EVENT, NativeJingleClient.XMPP_ERROR_UNAUTH, ownJID(), "");
            NativeJingleClient.statusUpdate(NativeJingleClient.XMPP_ENGINE_EVENT, NativeJingleClient.XMPP_ENGINE_CLOSED, ownJID(), "");
            return false;
        }
        relay = serverRelay;
        NativeJingleClient.statusUpdate(NativeJingleClient.XMPP_ENGINE_EVENT, NativeJingleClient.XMPP_ENGINE_OPEN, ownJID(), "");
        return true;
    }

    private static boolean send(String room, String type, String body, String messageID, String forwardUser, Map<String, String> flags) {
        if (relay == null || userID == null) {
            NativeJingleClient.statusUpdate(NativeJingleClient.XMPP_ERROR_EVENT, NativeJingleClient.XMPP_ERROR_CONN_CLOSED, ownJID(), "");
            return false;
        }
        Map<String, String> stanza = new HashMap<>();
        stanza.put("type", type);
        stanza.put("body", body);
        stanza.put("id", messageID == null ? "" : messageID);
        stanza.put("nickname", nickname == null ? "" : nickname);
        if (forwardUser != null && !forwardUser.isEmpty()) {
            stanza.put("forwardedFrom", forwardUser);
        }
        if (flags != null) {
            stanza.putAll(flags);
        }
        return relay.send(userID, room, stanza) != null;
    }

    /** What the relay brings for this user, handed to the callback the engine uses for its kind. */
    private static void deliver(String conversationID, String fromUserID, Map<String, String> stanza) {
        String jid = fromUserID + "@" + serverDomain;
        String body = stanza.get("body");
        String senderNickname = stanza.getOrDefault("nickname", "");
        String messageID = stanza.get("messageId");
        String deliveryID = stanza.get("id");
        String timestamp = stanza.get("timestamp");
        String forwardedFrom = stanza.getOrDefault("forwardedFrom", "");
        String forwardedFromJID = forwardedFrom.isEmpty() || forwardedFrom.contains("@") ? forwardedFrom : forwardedFrom + "@" + serverDomain;
        boolean forceRead = Boolean.parseBoolean(stanza.get("forceRead"));
        boolean isSecret = Boolean.parseBoolean(stanza.get("secret"));
        boolean isTopSecret = Boolean.parseBoolean(stanza.get("topSecret"));
        boolean extended = stanza.containsKey("forceRead") || stanza.containsKey("secret") || stanza.containsKey("topSecret");

        switch (stanza.get("type")) {
            case "chat":
                if (!forwardedFrom.isEmpty()) {
                    NativeJingleClient.incomingGroupForwardMessage(conversationID, jid, body, senderNickname, messageID, deliveryID, timestamp,
                            forwardedFromJID, "", isSecret, isTopSecret);
                } else if (extended) {
                    NativeJingleClient.incomingConclaveMessage(conversationID, jid, body, senderNickname, messageID, deliveryID, timestamp,
                            forceRead, isSecret, isTopSecret);
                } else {
                    NativeJingleClient.incomingGroupMessage(conversationID, jid, body, senderNickname, messageID, deliveryID, timestamp);
                }
                break;
            case "file":
                if (!forwardedFrom.isEmpty()) {
                    NativeJingleClient.incomingGroupForwardFile(conversationID, jid, body, senderNickname, messageID, deliveryID, timestamp,
                            forwardedFromJID, "", isSecret, isTopSecret);
                } else {
                    NativeJingleClient.incomingGroupFileShare(conversationID, jid, body, senderNickname, messageID, deliveryID, timestamp,
                            forceRead, isSecret, isTopSecret);
                }
                break;
            case "sent":
                NativeJingleClient.incomingGroupFileSent(conversationID, jid, body, senderNickname, messageID, deliveryID, timestamp,
                        forceRead, isSecret, isTopSecret);
                break;
            case "folder":
                if (!forwardedFrom.isEmpty()) {
                    NativeJingleClient.incomingGroupForwardFolder(conversationID, jid, body, senderNickname, messageID, deliveryID, timestamp,
                            forwardedFromJID, "", forceRead, isSecret, isTopSecret);
                } else {
                    NativeJingleClient.incomingGroupFolderShare(conversationID, jid, body, senderNickname, messageID, deliveryID, timestamp);
                }
                break;
            case "event":
                NativeJingleClient.incomingGroupEventShare(conversationID, jid, body, senderNickname, messageID, deliveryID, timestamp,
                        forceRead, isSecret, isTopSecret);
                break;
            default:
                break;
        }
    }

    private static String ownJID() {
        return userID == null ? "" : userID + "@" + serverDomain;
    }
}

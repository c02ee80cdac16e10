/*
 * Connects Java code to a native XMPP engine: static native methods log in, log out, reconnect,
 * ping and send group traffic, while the public static incoming* methods and statusUpdate receive
 * the engine's events. Each incoming group callback rewrites '+' to '@' in the sender jid, takes
 * the user part, skips senders whose user part matches the conversation ID, and hands the content
 * to IncomingMessageManager. statusUpdate updates a shared static connectionStatus, publishes it
 * through ObservableConnectionStatus, and drives two Timer slots: a connection timeout armed when
 * the engine starts and a reconnect timer whose delay grows. handleLogin and handleReconnect first
 * obtain a token through OpenfireAuthToken, then pass it to the native Login or Reconnect.
 */
package com.torvanix.library;

import android.os.Looper;
import android.util.Base64;

import com.belvivio.api.auth_token.OpenfireAuthToken;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.LogManager;
import com.belvivio.messaging.IncomingMessageManager;
import com.belvivio.ui.primary.Conversation;
import com.belvivio.utilities.MiscUtils;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All state and members are static, so there is one engine session and one set of timers per
 * process.
 */
public class NativeJingleClient {
    /**
     * Values of the data argument when statusUpdate receives XMPP_ENGINE_EVENT; these are the only
     * codes that change connectionStatus and notify observers.
     */
    public static final int XMPP_ENGINE_CLOSED = 0;
    public static final int XMPP_ENGINE_OPEN = 1;
    public static final int XMPP_ENGINE_OPENING = 2;
    public static final int XMPP_ENGINE_START = 3;
    public static final int XMPP_RECONNECT_NEEDED = 4;
    public static final int XMPP_PING_SUCCESS = 5;

    /**
     * Values of data for CALL_STATE_EVENT; statusUpdate only logs them, and codes with no case,
     * such as 9 and 11, pass without any output.
     */
    public static final int CALL_CALLING = 0;
    public static final int CALL_ANSWERED = 1;
    public static final int CALL_REJECTED = 2;
    public static final int CALL_INPROGRESS = 3;
    public static final int CALL_RECEIVEDTERMINATE = 4;
    public static final int CALL_INCOMING_VIDEO = 5;
    public static final int CALL_INCOMING_VOICE = 6;
    public static final int CALL_INCOMING_VIDEONOAUDIO = 7;
    public static final int CALL_SENTREJECT = 8;
    public static final int CALL_SENTINITIATE = 9;
    public static final int CALL_SENTTERMINATE = 10;
    public static final int CALL_ANOTHER_VOICE = 11;
    public static final int CALL_ANOTHER_VIDEO = 12;

    /**
     * Values of data for XMPP_ERROR_EVENT; only UNAUTH and DOC_CLOSED do more than log.
     */
    public static final int XMPP_ERROR_NONE = 0;
    public static final int XMPP_ERROR_XML = 1;
    public static final int XMPP_ERROR_STREAM = 2;
    public static final int XMPP_ERROR_VERSION = 3;
    public static final int XMPP_ERROR_UNAUTH = 4;
    public static final int XMPP_ERROR_TLS = 5;
    public static final int XMPP_ERROR_AUTH = 6;
    public static final int XMPP_ERROR_BIND = 7;
    public static final int XMPP_ERROR_CONN_CLOSED = 8;
    public static final int XMPP_ERROR_DOC_CLOSED = 9;
    public static final int XMPP_ERROR_SOCK_ERR = 10;
    public static final int XMPP_ERROR_UNKNOWN = 11;

    /**
     * Values of data for MUC_STATE_EVENT; statusUpdate accepts them and takes no action.
     */
    public static final int MUC_JOINING = 0;
    public static final int MUC_JOINED = 1;
    public static final int MUC_JOIN_FAILED = 2;
    public static final int MUC_LEAVING = 3;
    public static final int MUC_KICKED = 4;

    /**
     * Operation codes for deviceStatus.
     */
    public static final int DEVICE_GET_STATUS = 0;
    public static final int DEVICE_SET_STATUS = 1;

    /**
     * Values of statusUpdate's first argument, selecting which group of codes data belongs to.
     */
    public static final int CALL_STATE_EVENT = 0;
    public static final int XMPP_ENGINE_EVENT = 1;
    public static final int XMPP_ERROR_EVENT = 2;
    public static final int MUC_STATE_EVENT = 3;

    /**
     * Reconnect task held by the timer field; jingleTimer is the connection-timeout task held by
     * timeoutTimer.
     */
    private static JingleReconnectTimer reconnectTimer;
    private static JingleReconnectTimer jingleTimer;

    /**
     * Reconnect delay in ms, starting at 50000; setReconnectTimer multiplies it by 1.2 after every
     * three schedules, and cancelReconnectTimer(true) puts it back to 50000.
     */
    private static long sleepTimer = 50000;
    /**
     * Short-delay schedules continue while totalAttempts is below this; totalAttempts starts at 1,
     * so 24 schedules use sleepTimer before the long-term delay takes over.
     */
    private static int maxAttempts = 25;
    private static int totalAttempts = 1;
    /**
     * Schedules made since the last 1.2 increase; reset to 0 at each increase.
     */
    private static int attempts = 0;
    /**
     * Holds the pending reconnect timer; setReconnectTimer schedules nothing while it is non-null.
     */
    private static Timer timer = null;
    /**
     * 600000 ms, used once totalAttempts reaches maxAttempts.
     */
    private static int longTermSleep = (1000 * 60) * 10; // 10 mins
    private static Timer timeoutTimer = null;
    /**
     * Time allowed after XMPP_ENGINE_START before the timeout task falls back to the reconnect
     * schedule.
     */
    private static int timeoutms = 10000;
    
    /**
     * Written by statusUpdate, the handleLogin thread, the token callbacks and handleReconnect, so
     * it may change from several threads.
     */
    private static ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
    public static ObservableConnectionStatus observableConnectionStatus = new ObservableConnectionStatus();

    /**
     * Called only by handleLogin, which passes the token as the password.
     */
    private static native boolean Login(String username, String password, String servername, String resource, boolean[] capabs, String nickname, int port);
    private static native boolean Logout();
    /**
     * Called only by handleReconnect with the fresh token, or with a fixed placeholder when
     * fetching the token fails.
     */
    private static native boolean Reconnect(String password);

    public static native boolean Init();
    public static native boolean ManualPing();
    public static native boolean SendGroupMessage(String conversationID, String message, String messageID);
    public static native boolean SecretGroupMessage(String conversationID, String jid, String message, String nickname, String messageID);
    public static native boolean SendIsComposing(String conversationID, String jid);
    public static native boolean SendIsPaused(String conversationID, String jid);
    public static native boolean ForwardGroupMessage(String conversationID, String jid, String message, String nickname, String messageID);
    public static native boolean SendGroupFileShare(String conversationID, String fileID, String nickname);
    public static native boolean ForwardGroupFileShare(String conversationID, String jid, String fileID, String nickname, String messageID);
    public static native boolean SendGroupFileSent(String conversationID, String fileID, String nickname);
    public static native boolean ForwardGroupFileSent(String conversationID, String jid, String fileID, String nickname, String messageID);
    public static native boolean SendGroupFolderShare(String conversationID, String fileID, String nickname);
    public static native boolean ForwardGroupFolderShare(String conversationID, String jid, String fileID, String nickname, String messageID);
    public static native boolean SendGroupEvent(String conversationID, String eventID, String nickname);

    /**
     * Only logs the message; it is not delivered anywhere.
     */
    public static void incomingChatMessage(String jid, String message, String nickname) {
        LogManager.printDebug("incomingChatMessage", "incomingChatMessage from jid: " + jid + "\n" + message);
    }

    /**
     * Example: jid "alice+host/res" becomes "alice@host/res", and its user part "alice" is the
     * sender ID. The message is Base64 text decoded with NO_WRAP and the timestamp must be a
     * decimal long. A null jid, bad Base64 or a non-numeric timestamp throws, and the catch prints
     * the stack trace and drops the message.
     */
    public static void incomingGroupMessage(String conversationID, String jid, String message, String nickname,
                                            String fullMessageID, String forwardedJID, String timestamp) {
        try {
            jid = jid.replaceAll("\\+", "@");
            LogManager.printDebug("incomingGroupMessage", "incomingGroupMessage from jid: " + jid + "\n" + message);
            String userID = jid.split("@")[0];

            // Same value as userID; split on a jid without '@' yields the whole string.
            String jidUserID = jid.split("@")[0];
            // A sender whose user part equals the conversation ID, ignoring case, is skipped, so
            // such messages never reach IncomingMessageManager.
            if (!jidUserID.equalsIgnoreCase(conversationID)) {
                IncomingMessageManager.handleIncomingChat(conversationID, userID, Base64.decode(message, Base64.NO_WRAP), nickname,
                        fullMessageID, forwardedJID, Long.parseLong(timestamp));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same normalise, filter and decode steps as incomingGroupMessage, also passing the forceRead,
     * isSecret and isTopSecret flags through to handleIncomingConclaveChat.
     */
    public static void incomingConclaveMessage(String conversationID, String jid, String message, String nickname,
                                               String fullMessageID, String forwardedJID, String timestamp, boolean forceRead,
                                               boolean isSecret, boolean isTopSecret) {
        try {
            jid = jid.replaceAll("\\+", "@");
            LogManager.printDebug("incomingConclaveMessage", "incomingConclaveMessage from jid: " + jid + "\n" + message);
            String userID = jid.split("@")[0];

            String jidUserID = jid.split("@")[0];
            if (!jidUserID.equalsIgnoreCase(conversationID)) {
                IncomingMessageManager.handleIncomingConclaveChat(conversationID, userID, Base64.decode(message, Base64.NO_WRAP),
                        nickname, fullMessageID, forwardedJID, Long.parseLong(timestamp), forceRead, isSecret, isTopSecret);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The eventID is passed on undecoded to handleIncomingEvent, as is done for
     * incomingGroupEventShare; the debug text reuses the file-share tag.
     */
    public static void incomingGroupEvent(String conversationID, String jid, String eventID, String nickname,
                                          String fullMessageID, String forwardedJID, String timestamp, boolean forceRead,
                                          boolean isSecret, boolean isTopSecret) {
        try {
            jid = jid.replaceAll("\\+", "@");
            LogManager.printDebug("incomingGroupFileShare", "incomingGroupFileShare from jid: " + jid + "\nEvent ID: " + eventID);
            String userID = jid.split("@")[0];

            String jidUserID = jid.split("@")[0];
            if (!jidUserID.equalsIgnoreCase(conversationID)) {
                IncomingMessageManager.handleIncomingEvent(conversationID, userID, eventID, nickname,
                        fullMessageID, forwardedJID, Long.parseLong(timestamp), forceRead, isSecret, isTopSecret);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file ID is passed undecoded to handleIncomingFile; only the jid and timestamp are
     * transformed.
     */
    public static void incomingGroupFileShare(String conversationID, String jid, String fileID, String nickname,
                                              String fullMessageID, String forwardedJID, String timestamp, boolean forceRead,
                                              boolean isSecret, boolean isTopSecret) {
        try {
            jid = jid.replaceAll("\\+", "@");
            LogManager.printDebug("incomingGroupFileShare", "incomingGroupFileShare from jid: " + jid + "\nFILEID: " + fileID);
            String userID = jid.split("@")[0];

            String jidUserID = jid.split("@")[0];
            if (!jidUserID.equalsIgnoreCase(conversationID)) {
                IncomingMessageManager.handleIncomingFile(conversationID, userID, fileID, nickname,
                        fullMessageID, forwardedJID, Long.parseLong(timestamp), forceRead, isSecret, isTopSecret);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same delivery path as incomingGroupEvent, differing only in the log tag.
     */
    public static void incomingGroupEventShare(String conversationID, String jid, String eventID, String nickname,
                                               String fullMessageID, String forwardedJID, String timestamp, boolean forceRead,
                                               boolean isSecret, boolean isTopSecret) {
        try {
            jid = jid.replaceAll("\\+", "@");
            LogManager.printDebug("incomingGroupEventShare", "incomingGroupEventShare from jid: " + jid + "\nEVENT ID: " + eventID);
            String userID = jid.split("@")[0];

            String jidUserID = jid.split("@")[0];
            if (!jidUserID.equalsIgnoreCase(conversationID)) {
                IncomingMessageManager.handleIncomingEvent(conversationID, userID, eventID, nickname,
                        fullMessageID, forwardedJID, Long.parseLong(timestamp), forceRead, isSecret, isTopSecret);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivered through handleIncomingSentFile, otherwise following the same steps as
     * incomingGroupFileShare.
     */
    public static void incomingGroupFileSent(String conversationID, String jid, String fileID, String nickname,
                                             String fullMessageID, String forwardedJID, String timestamp, boolean forceRead,
                                             boolean isSecret, boolean isTopSecret) {
        try {
            jid = jid.replaceAll("\\+", "@");
            LogManager.printDebug("incomingGroupFileSent", "incomingGroupFileSent from jid: " + jid + "\nFILEID: " + fileID);
            String userID = jid.split("@")[0];

            String jidUserID = jid.split("@")[0];
            if (!jidUserID.equalsIgnoreCase(conversationID)) {
                IncomingMessageManager.handleIncomingSentFile(conversationID, userID, fileID, nickname,
                        fullMessageID, forwardedJID, Long.parseLong(timestamp), forceRead, isSecret, isTopSecret);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives audio content and does nothing with it.
     */
    public static void incomingGroupAudio(String conversationID, String jid, String audioContent, String nickname,
                                          String fullMessageID, String forwardedJID, String timestamp) {
    }

    /**
     * Has no forceRead argument; the original sender's jid and nickname are passed to
     * handleIncomingForwardedFile unchanged, without the '+' rewrite.
     */
    public static void incomingGroupForwardFile(String conversationID, String jid, String fileID, String nickname,
                                                String fullMessageID, String forwardedJID, String timestamp, String forwardedFromJID,
                                                String forwardedFromNickname, boolean isSecret, boolean isTopSecret) {
        try {
            jid = jid.replaceAll("\\+", "@");
            LogManager.printDebug("incomingGroupFileForwarded", "incomingGroupFileForwarded from jid: " + jid + "\nFILEID: " + fileID);
            String userID = jid.split("@")[0];

            String jidUserID = jid.split("@")[0];
            if (!jidUserID.equalsIgnoreCase(conversationID)) {
                IncomingMessageManager.handleIncomingForwardedFile(conversationID, userID, fileID, nickname,
                        fullMessageID, forwardedJID, Long.parseLong(timestamp), forwardedFromJID, forwardedFromNickname, isSecret, isTopSecret);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivered through handleIncomingFile like a plain file share, so forwardedFromJID and
     * forwardedFromNickname are not passed on.
     */
    public static void incomingGroupForwardFolder(String conversationID, String jid, String fileID, String nickname,
                                                  String fullMessageID, String forwardedJID, String timestamp, String forwardedFromJID,
                                                  String forwardedFromNickname, boolean forceRead, boolean isSecret, boolean isTopSecret) {
        try {
            jid = jid.replaceAll("\\+", "@");
            LogManager.printDebug("incomingGroupFileForwarded", "incomingGroupFileForwarded from jid: " + jid + "\nFILEID: " + fileID);
            String userID = jid.split("@")[0];

            String jidUserID = jid.split("@")[0];
            if (!jidUserID.equalsIgnoreCase(conversationID)) {
                IncomingMessageManager.handleIncomingFile(conversationID, userID, fileID, nickname,
                        fullMessageID, forwardedJID, Long.parseLong(timestamp), forceRead, isSecret, isTopSecret);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the Base64 message body like incomingGroupMessage and passes the forwarding details
     * to handleIncomingForward.
     */
    public static void incomingGroupForwardMessage(String conversationID, String jid, String message, String nickname,
                                                   String fullMessageID, String forwardedJID, String timestamp, String forwardedFromJID,
                                                   String forwardedFromNickname, boolean isSecret, boolean isTopSecret) {
        try {
            jid = jid.replaceAll("\\+", "@");
            LogManager.printDebug("incomingGroupForwardMessage", "incomingGroupForwardMessage from jid: " + jid + "\n" + message);
            String userID = jid.split("@")[0];

            String jidUserID = jid.split("@")[0];
            if (!jidUserID.equalsIgnoreCase(conversationID)) {
                IncomingMessageManager.handleIncomingForward(conversationID, userID, Base64.decode(message, Base64.NO_WRAP),
                        nickname, fullMessageID, forwardedJID, Long.parseLong(timestamp), forwardedFromJID, forwardedFromNickname, isSecret, isTopSecret);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Normalises and logs the sender, but the folder share is not passed to
     * IncomingMessageManager.
     */
    public static void incomingGroupFolderShare(String conversationID, String jid, String folderID, String nickname,
                                                String fullMessageID, String forwardedJID, String timestamp) {
        try {
            jid = jid.replaceAll("\\+", "@");
            LogManager.printDebug("incomingGroupFolderShare", "incomingGroupFolderShare from jid: " + jid + "\nFOLDERID: " + folderID);
            String userID = jid.split("@")[0];

            String jidUserID = jid.split("@")[0];
            if (!jidUserID.equalsIgnoreCase(conversationID)) {
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deviceStatus(int operation, String fromJID, String status) {
    }

    /**
     * Only logs presence and subscription; the capability array and both nick/subscribed flags are
     * not used.
     */
    public static void updateContact(boolean status, boolean[] capabs, String from, boolean subscribe, String toNick, boolean subscribed) {
        LogManager.printDebug("updateContact", "updateContact called on "+from+" they are online? "+status + " are they a contact?: "+subscribe);

    }

    /**
     * Dispatches on status, then on data. Only the XMPP_ENGINE_EVENT branch notifies observers, so
     * changes made in the error branch reach them at the next engine event.
     */
    public static void statusUpdate(int status, int data, String from, String toNick) {
        switch(status) {
            case CALL_STATE_EVENT:
                switch(data) {
                    case CALL_CALLING: LogManager.printDebug("STATE_EVENT", "CALL_CALLING | to: "+from); break;
                    case CALL_ANSWERED: LogManager.printDebug("STATE_EVENT", "CALL_ANSWERED | from: "+from); break;
                    case CALL_REJECTED: LogManager.printDebug("STATE_EVENT", "CALL_REJECTED | to: "+from); break;
                    case CALL_INPROGRESS: LogManager.printDebug("STATE_EVENT", "CALL_INPROGRESS | with: "+from); break;
                    case CALL_RECEIVEDTERMINATE: LogManager.printDebug("STATE_EVENT", "CALL_RECEIVEDTERMINATE | from: "+from); break;
                    case CALL_INCOMING_VIDEO: LogManager.printDebug("STATE_EVENT", "CALL_INCOMING_VIDEO | from: "+from); break;
                    case CALL_INCOMING_VOICE: LogManager.printDebug("STATE_EVENT", "CALL_INCOMING_VOICE | from: "+from); break;
                    case CALL_INCOMING_VIDEONOAUDIO: LogManager.printDebug("STATE_EVENT", "CALL_INCOMING_VIDEONOAUDIO | from: "+from); break;
                    case CALL_SENTREJECT: LogManager.printDebug("STATE_EVENT", "CALL_SENTREJECT | to: "+from); break;
                    case CALL_SENTTERMINATE: LogManager.printDebug("STATE_EVENT", "CALL_SENTTERMINATE | to: "+from); break;
                    case CALL_ANOTHER_VIDEO: LogManager.printDebug("STATE_EVENT", "CALL_ANOTHER_VIDEO | from: "+from); break;
                }
                break;
            case XMPP_ENGINE_EVENT:
                switch(data) {
                    case XMPP_ENGINE_CLOSED:
                        LogManager.printDebug("XMPP_ENGINE_EVENT", "XMPP_ENGINE_CLOSED (Logged OUT)");
                        connectionStatus = ConnectionStatus.DISCONNECTED;
                        break;
                    // Login succeeded: backoff counters are reset and both timers cleared, which
                    // leaves timer null so setReconnectTimer can then schedule a fresh task at
                    // 50000 ms.
                    case XMPP_ENGINE_OPEN:
                        LogManager.printDebug("XMPP_ENGINE_EVENT", "XMPP_ENGINE_OPEN (Logged IN)");
                        connectionStatus = ConnectionStatus.CONNECTED;
                        cancelReconnectTimer(true);
                        cancelConnectionTimeout();
                        setReconnectTimer();
                        break;
                    case XMPP_ENGINE_OPENING:
                        LogManager.printDebug("XMPP_ENGINE_EVENT", "XMPP_ENGINE_OPENING (Logging in)");
                        connectionStatus = ConnectionStatus.CONNECTING;
                        break;
                    // Arms the 10000 ms timeout; setConnectionTimeout also cancels a pending
                    // reconnect timer, keeping its backoff counters.
                    case XMPP_ENGINE_START:
                        LogManager.printDebug("XMPP_ENGINE_EVENT", "XMPP_ENGINE_START (Connecting)");
                        connectionStatus = ConnectionStatus.CONNECTING;
                        setConnectionTimeout();
                        break;
                    // Waits a random 0 to 3000 ms before reconnecting; handleReconnect sleeps on
                    // the calling thread unless that is the main thread.
                    case XMPP_RECONNECT_NEEDED:
                        LogManager.printDebug("XMPP_ENGINE_EVENT", "XMPP_RECONNECT_NEEDED");
                        connectionStatus = ConnectionStatus.DISCONNECTED;
                        handleReconnect((long)(3000 * Math.random()));
                        break;
                    case XMPP_PING_SUCCESS:
                        LogManager.printDebug("XMPP_ENGINE_EVENT", "XMPP_PING_SUCCESS");
                        break;
                }
                // Runs for every engine code, including PING_SUCCESS and unknown values, so
                // observers are notified even when the status did not change.
                observableConnectionStatus.setConnectionStatus(connectionStatus);
                break;
            case XMPP_ERROR_EVENT:
                switch(data) {
                    case XMPP_ERROR_NONE: LogManager.printDebug("XMPP_ERROR_EVENT", "XMPP_ERROR_NONE: "+from); break;
                    case XMPP_ERROR_XML: LogManager.printDebug("XMPP_ERROR_EVENT", "XMPP_ERROR_XML: "+from); break;
                    case XMPP_ERROR_STREAM: LogManager.printDebug("XMPP_ERROR_EVENT", "XMPP_ERROR_STREAM: "+from); break;
                    case XMPP_ERROR_VERSION: LogManager.printDebug("XMPP_ERROR_EVENT", "XMPP_ERROR_VERSION: "+from); break;
                    // Clears both timers and resets backoff without scheduling anything, so no
                    // retry follows an UNAUTH error from this branch.
                    case XMPP_ERROR_UNAUTH: LogManager.printDebug("XMPP_ERROR_EVENT", "XMPP_ERROR_UNAUTH: "+from);
                        cancelReconnectTimer(true);
                        cancelConnectionTimeout();
                        break;
                    case XMPP_ERROR_TLS: LogManager.printDebug("XMPP_ERROR_EVENT", "XMPP_ERROR_TLS: "+from); break;
                    case XMPP_ERROR_AUTH: LogManager.printDebug("XMPP_ERROR_EVENT", "XMPP_ERROR_AUTH: "+from); break;
                    case XMPP_ERROR_BIND: LogManager.printDebug("XMPP_ERROR_EVENT", "XMPP_ERROR_BIND: "+from); break;
                    case XMPP_ERROR_CONN_CLOSED: LogManager.printDebug("XMPP_ERROR_EVENT", "XMPP_ERROR_CONN_CLOSED: "+from); break;
                    // Marks the connection lost and schedules a reconnect, which happens only if
                    // no reconnect timer is already pending.
                    case XMPP_ERROR_DOC_CLOSED:
                        LogManager.printDebug("XMPP_ERROR_EVENT", "XMPP_ERROR_DOC_CLOSED: "+from);
                        connectionStatus = ConnectionStatus.DISCONNECTED;
                        setReconnectTimer();
                        break;
                    case XMPP_ERROR_SOCK_ERR:
                        LogManager.printDebug("XMPP_ERROR_EVENT", "XMPP_ERROR_SOCK_ERR: "+from); break;
                    case XMPP_ERROR_UNKNOWN: LogManager.printDebug("XMPP_ERROR_EVENT", "XMPP_ERROR_UNKNOWN: "+from); break;
                }
                break;
            case MUC_STATE_EVENT:
                switch(data) {
                    case MUC_JOINING: break;
                    case MUC_JOINED: break;
                    case MUC_JOIN_FAILED: break;
                    case MUC_LEAVING: break;
                    case MUC_KICKED: break;
                }
        }

    }

    /**
     * Does nothing if KeyManager has no keys or a reconnect timer is still held, so repeated calls
     * never stack timers.
     */
    private static void setReconnectTimer() {
        LogManager.printDebug("setReconnectTimer", "METHOD CALLED");
        if (KeyManager.getKeys() != null && timer == null) {
            // Trace from a reset: three schedules at 50000 ms, then attempts is 3, so the fourth
            // raises the delay to 60000 and the next ones go to 72000, 86400, 103680; the long
            // cast drops any fraction.
            if (attempts > 2) {
                sleepTimer = (long)((double)sleepTimer * 1.2);
                attempts = 0;
            }
            // Example: totalAttempts goes 1 to 24 across the short schedules; at 25 every later
            // schedule uses the 10 minute delay until a cancel with reset.
            if (totalAttempts < maxAttempts) {
                reconnectTimer = new JingleReconnectTimer(false);
                // A new Timer and task are needed each time because a cancelled java.util.Timer
                // cannot schedule again and a TimerTask cannot be scheduled twice.
                timer = new Timer();
                LogManager.printDebug("setReconnectTimer", "Scheduling reconnect timer for: " + sleepTimer + " ms from now");
                timer.schedule(reconnectTimer, sleepTimer);
            } else {
                reconnectTimer = new JingleReconnectTimer(false);
                timer = new Timer();
                LogManager.printDebug("setReconnectTimer","Scheduling LONGTERM reconnect timer for: " + longTermSleep + " ms from now");
                timer.schedule(reconnectTimer, longTermSleep);
            }
            // Both counters advance on either branch, including long-term schedules.
            attempts++;
            totalAttempts++;
        }
    }

    /**
     * Replaces any earlier timeout and drops a pending reconnect timer so only the timeout is
     * running; when it fires after timeoutms, its task calls setReconnectTimer, which can proceed
     * because timer is now null.
     */
    private static void setConnectionTimeout() {
        LogManager.printDebug("setConnectionTimeout", "Attempting connection for "+timeoutms + "ms");
        cancelConnectionTimeout();
        cancelReconnectTimer(false);
        jingleTimer = new JingleReconnectTimer(true);
        timeoutTimer = new Timer();
        timeoutTimer.schedule(jingleTimer, timeoutms);
    }

    /**
     * Does nothing when no timeout is pending; it is called before arming a new one and on
     * successful login.
     */
    private static void cancelConnectionTimeout() {
        LogManager.printDebug("cancelConnectionTimeout", "Canceling connection timeout");
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * With logut true the backoff state returns to its start values; with false only the pending
     * timer is dropped and the delay and counters keep growing.
     */
    private static void cancelReconnectTimer(boolean logut) {
        LogManager.printDebug("cancelReconnectTimer", "Canceling reconnect timeout");
        if (logut) {
            // Prints the delay in use before it is reset.
            LogManager.printDebug("cancelReconnectTimer", "RESETTING CONNECTION TIMER BACK TO: "+sleepTimer+"ms");
            sleepTimer = 50000;
            totalAttempts = 1;
            attempts = 0;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * One task type with two roles chosen by the constructor flag: true for the connection
     * timeout, false for the reconnect attempt.
     */
    private static class JingleReconnectTimer extends TimerTask {
        private boolean attemptTimeout = false;
        public JingleReconnectTimer(boolean type) {
            this.attemptTimeout = type;
        }
        @Override
        public void run() {
            LogManager.printDebug("JingleReconnectTimer", "Timer reconnect task running");
            // Timeout role: login did not complete in time, so it chains into the normal reconnect
            // schedule.
            if (attemptTimeout) {
                setReconnectTimer();
                return;
            }
            // Reconnect role: logs in again only when a public conversation ID is set. This task
            // does not clear the timer field, so setReconnectTimer stays inactive until a cancel
            // clears it, as setConnectionTimeout and the login error path do.
            if (!MiscUtils.isEmpty(Conversation.getPublicConversationID())) {
                handleLogin();
            }
        }
    }

    /**
     * ACQUIRING_TOKEN is set while a token is being fetched, before the native engine reports any
     * state.
     */
    public enum ConnectionStatus {
        DISCONNECTED,CONNECTING,CONNECTED,ACQUIRING_TOKEN;
    }

    public static ObservableConnectionStatus getObservableConnectionStatus() {
        return observableConnectionStatus;
    }

    /**
     * Wraps the status for java.util.Observable listeners; setChanged must come before
     * notifyObservers or no observer is called. Observers run on the thread that calls the setter.
     */
    public static class ObservableConnectionStatus extends Observable {
        private ConnectionStatus connectionStatus;
        public void setConnectionStatus(ConnectionStatus newStatus) {
            connectionStatus = newStatus;
            setChanged();
            notifyObservers();
        }
        public ConnectionStatus getConnectionStatus() {
            return connectionStatus;
        }
    }

    /**
     * Runs on a new thread. It reports ACQUIRING_TOKEN, then creates an OpenfireAuthToken whose
     * success callback calls the native Login and whose error callback falls back to the reconnect
     * schedule.
     */
    public static void handleLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectionStatus = ConnectionStatus.ACQUIRING_TOKEN;
                observableConnectionStatus.setConnectionStatus(connectionStatus);
                new OpenfireAuthToken(){

                    @Override
                    public void success(String uniqueOFToken) {
                        LogManager.printDebug("TAG", "Logging into openfire on domain : " + SessionManager.getServerDomain()+":"+SessionManager.getXMPPPort());
                        LogManager.printDebug("TAG", "Openfire username: "+SessionManager.getUserIDBasedOnSession() + " and resource: " + SessionManager.getAccountIDBasedOnSession());
                        // Arguments: session user ID, token as password, server domain, account ID
                        // as resource, a 12-element capability array with every entry false,
                        // "First Last" as nickname, and the XMPP port.
                        Login(SessionManager.getUserIDBasedOnSession(), uniqueOFToken, SessionManager.getServerDomain()
                                , SessionManager.getAccountIDBasedOnSession(), new boolean[12], SessionManager.getFirstName()+" " + SessionManager.getLastName(), SessionManager.getXMPPPort());
                    }

                    @Override
                    public void error(String title) {
                        // Drops a pending reconnect timer without resetting backoff and schedules
                        // the next one, so repeated token failures keep the delay growing.
                        connectionStatus = ConnectionStatus.DISCONNECTED;
                        observableConnectionStatus.setConnectionStatus(connectionStatus);
                        cancelReconnectTimer(false);
                        setReconnectTimer();
                    }
                };
            }
        }).start();
    }

    /**
     * Timers and connectionStatus are not changed here; they change through statusUpdate.
     */
    public static void handleLogout() {
        Logout();
    }

    /**
     * On the main thread the delay is forced to 0 so the UI thread is never put to sleep;
     * elsewhere the caller's thread blocks for delay ms, and an interrupt cuts the wait short and
     * continues.
     */
    public static void handleReconnect(long delay) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            delay = 0;
        }
        if (delay > 0) {
            try {
                LogManager.printDebug("handleReconnect", "sleeping for " + delay + " ms");
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Observers see ACQUIRING_TOKEN until the engine reports a new state through statusUpdate.
        connectionStatus = ConnectionStatus.ACQUIRING_TOKEN;
        observableConnectionStatus.setConnectionStatus(connectionStatus);
        new OpenfireAuthToken(){

            @Override
            public void success(String uniqueOFToken) {

                Reconnect(uniqueOFToken);
            }

            @Override
            public void error(String title) {
                // Reconnect is still called when the token cannot be fetched, with a placeholder
                // string in place of the token.
                Reconnect("empty");
            }
        };
    }

}

/*
 * Bridges a native messaging engine, declared by the native methods here, to the app's message
 * handling and connection-state tracking. Static callback methods take incoming events: chat and
 * file messages go to IncomingMessageManager, and engine state changes update the shared
 * connectionStatus field, which is pushed into observableConnectionStatus for observers. Login and
 * reconnect first fetch a token through OpenfireAuthToken and then pass it to the native Login or
 * Reconnect. Connection attempts are watched by a java.util.Timer timeout, and the timer fields
 * and counters are shared static state that the cancel methods reset.
 */
package com.torvanix.library;

import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.belvivio.api.auth_token.OpenfireAuthToken;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.LogManager;
import com.belvivio.messaging.IncomingMessageManager;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class Kino {

    public final static int SIGNAL_SEGV = 0;
    public final static int SIGNAL_ABORT = 1;
    public final static int SIGNAL_INT = 2;
    public final static int SIGNAL_ILL = 3;
    public final static int SIGNAL_TERM = 4;

    public final static int XMPP_ENGINE_NONE = 0;
    public final static int XMPP_ENGINE_START = 1;
    public final static int XMPP_ENGINE_OPENING = 2;
    public final static int XMPP_ENGINE_OPEN = 3;
    public final static int XMPP_ENGINE_CLOSED = 4;

    public final static int MESSAGE_TYPE_CHAT = 0;
    public final static int MESSAGE_TYPE_FILE = 1;
    public final static int MESSAGE_TYPE_FILE_SENT = 2;
    public final static int MESSAGE_TYPE_AUDIO = 3;
    public final static int MESSAGE_TYPE_FOLDER = 4;

    public final static int GeneralError_NONE = 0;
    public final static int GeneralError_INIT_FAILURE = 1;
    public final static int GeneralError_AUTHENTICATION_FAILURE = 2;
    public final static int GeneralError_NOT_LOGGED_IN = 3;
    public final static int GeneralError_ALREADY_LOGGED_IN = 4;
    public final static int GeneralError_INCOMPLETE_DATA = 5;
    public final static int GeneralError_FEATURE_NOT_AVAILABLE = 6;
    public final static int GeneralError_CONNECTION = 7;

    /**
     * Starting value for sleepTimer; cancelReconnectTimer(true) puts sleepTimer back to this after
     * a successful login.
     */
    private final static long BASE_RECONNECT_WAIT = 3000; //millis
    private final static long RESET_RECONNECT_SEC = 25;
    private static long sleepTimer = BASE_RECONNECT_WAIT;
    private static int maxAttempts = (int) RESET_RECONNECT_SEC;
    private static int totalAttempts = 1;
    private static int attempts = 0;
    private static Timer timer = null;
    private static JingleReconnectTimer jingleTimer;
    private static JingleReconnectTimer reconnectTimer;
    private static int longTermSleep = 60000 * 10;

    /**
     * Holds at most one pending connection timeout; setConnectionTimeout cancels the old one
     * before scheduling a new one.
     */
    private static Timer timeoutTimer = null;
    /**
     * Delay in milliseconds before the timeout task fires after XMPP_ENGINE_START.
     */
    private static int timeoutms = 10000;

    /**
     * Last state seen by this class; every change is copied into observableConnectionStatus so
     * observers can read it.
     */
    private static ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;

    public static ObservableConnectionStatus observableConnectionStatus = new ObservableConnectionStatus();

    public static void incomingChatMessage(String jid, String message, String nickname) {
        LogManager.printDebug("incomingChatMessage", "incomingChatMessage from jid: " + jid + "\n" + message);
    }

    /**
     * Handles only the chat, file and file-sent types; audio, folder and unknown types fall
     * through the switch and are dropped. Any exception, such as a null jid, bad Base64 in data or
     * a non-numeric displayTime, is caught and printed, so the message is lost without reaching
     * the caller.
     */
    public static void IncomingMessage(int messageType, String fullJID, String jid, String nickname, String messageID, String timeStamp, String displayTime,
                               String data, String fileID, String dirID) {

        try {
            switch (messageType) {
                case MESSAGE_TYPE_CHAT: {
                    // Turns the '+' separator into '@' before splitting, e.g. "u1+srv" becomes
                    // "u1@srv" and the sender ID is "u1"; a jid without '+' or '@' yields the
                    // whole string as sender ID.
                    jid = jid.replaceAll("\\+", "@");
                    LogManager.printDebug("incomingGroupChatMessage", "incomingGroupChatMessage from jid: " + jid + "\nmessage: " + data);
                    String senderID = jid.split("@")[0];
                    // Chat payloads arrive as Base64 text and are decoded to bytes here; NO_WRAP
                    // means the decoder is not told to expect line breaks.
                    IncomingMessageManager.handleIncomingChat(fullJID, senderID, Base64.decode(data, Base64.NO_WRAP), nickname, messageID, timeStamp, Long.parseLong(displayTime));
                    break;
                }
                case MESSAGE_TYPE_FILE: {
                    jid = jid.replaceAll("\\+", "@");
                    LogManager.printDebug("incomingGroupFileShare", "incomingGroupFileShare from jid: " + jid + "\nFILEID: " + fileID);
                    String senderID = jid.split("@")[0];
                    // The file handler is skipped when the sender part equals fullJID, compared
                    // without regard to case.
                    if (!jid.split("@")[0].equalsIgnoreCase(fullJID)) {
                        IncomingMessageManager.handleIncomingFile(fullJID, senderID, fileID, nickname, messageID, timeStamp, Long.parseLong(displayTime), false, false, false);
                    }
                    break;
                }
                case MESSAGE_TYPE_FILE_SENT: {
                    jid = jid.replaceAll("\\+", "@");
                    LogManager.printDebug("incomingGroupFileSent", "incomingGroupFileSent from jid: " + jid + "\nFILEID: " + fileID);
                    String senderID = jid.split("@")[0];
                    if (!jid.split("@")[0].equalsIgnoreCase(fullJID)) {
                        Log.d("Sent File", "Incoming sent file id field: " + fileID);
                        IncomingMessageManager.handleIncomingSentFile(fullJID, senderID, fileID, nickname, messageID, timeStamp, Long.parseLong(displayTime), false, false, false);
                    }
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void PresenceUpdate(boolean isOnline, String jid, String role) {
        LogManager.printDebug("updateContact", "updateContact called on " + jid + " they are online? " + isOnline);
    }

    /**
     * Unknown status values leave connectionStatus unchanged, but observers are still notified
     * with the current value after the switch.
     */
    public static void ConnectionStatus(int status) {
        switch (status) {
            case XMPP_ENGINE_START:
                LogManager.printDebug("XMPP_ENGINE_EVENT", "XMPP_ENGINE_START (Connecting)");
                connectionStatus = ConnectionStatus.CONNECTING;
                // Starts the timeout only when the engine begins connecting, so a connection that
                // never reaches XMPP_ENGINE_OPEN is caught by the timer task.
                setConnectionTimeout();
                break;
            case XMPP_ENGINE_OPENING:
                LogManager.printDebug("XMPP_ENGINE_EVENT", "XMPP_ENGINE_OPENING (Logging in)");
                connectionStatus = ConnectionStatus.CONNECTING;
                break;
            case XMPP_ENGINE_OPEN:
                LogManager.printDebug("XMPP_ENGINE_EVENT", "XMPP_ENGINE_OPEN (Logged IN)");
                connectionStatus = ConnectionStatus.CONNECTED;
                // Passing true also resets the reconnect counters and sleepTimer, so the next
                // disconnect starts from the base wait.
                cancelReconnectTimer(true);
                cancelConnectionTimeout();
                break;
            case XMPP_ENGINE_CLOSED:
                LogManager.printDebug("XMPP_ENGINE_EVENT", "XMPP_ENGINE_CLOSED (Logged OUT)");
                connectionStatus = ConnectionStatus.DISCONNECTED;
                break;
            case XMPP_ENGINE_NONE:
                LogManager.printDebug("XMPP_ENGINE_EVENT", "XMPP_ENGINE_NONE (Logged OUT)");
                connectionStatus = ConnectionStatus.DISCONNECTED;
                break;
        }
        observableConnectionStatus.setConnectionStatus(connectionStatus);
    }

    /**
     * Every listed code logs the message under the same tag; GeneralError_NONE and unknown codes
     * are not logged.
     */
    public static void GeneralError(int error, String message) {
        switch (error) {
            case GeneralError_INIT_FAILURE:
                LogManager.printDebug("XMPP General Error", message);
                break;
            case GeneralError_AUTHENTICATION_FAILURE:
                LogManager.printDebug("XMPP General Error", message);
                break;
            case GeneralError_NOT_LOGGED_IN:
                LogManager.printDebug("XMPP General Error", message);
                break;
            case GeneralError_ALREADY_LOGGED_IN:
                LogManager.printDebug("XMPP General Error", message);
                break;
            case GeneralError_INCOMPLETE_DATA:
                LogManager.printDebug("XMPP General Error", message);
                break;
            case GeneralError_FEATURE_NOT_AVAILABLE:
                LogManager.printDebug("XMPP General Error", message);
                break;
            case GeneralError_CONNECTION:
                LogManager.printDebug("XMPP General Error", message);
                break;
        }
    }

    /**
     * Each of the five signal codes is logged and then rethrown as a RuntimeException whose
     * message is the numeric code, e.g. "1" for SIGNAL_ABORT; other codes return normally.
     */
    public static void SignalError(int error) {
        switch (error) {
            case SIGNAL_SEGV:
                LogManager.printDebug("WebSocket SignalError", "websocket error: SIGNAL_SEGV, reloading kino library");
                throw new RuntimeException("" + error);
            case SIGNAL_ABORT:
                LogManager.printDebug("WebSocket SignalError", "websocket error: SIGNAL_ABORT, reloading kino library");
                throw new RuntimeException("" + error);
            case SIGNAL_INT:
                LogManager.printDebug("WebSocket SignalError", "websocket error: SIGNAL_INT, reloading kino library");
                throw new RuntimeException("" + error);
            case SIGNAL_ILL:
                LogManager.printDebug("WebSocket SignalError", "websocket error: SIGNAL_ILL, reloading kino library");
                throw new RuntimeException("" + error);
            case SIGNAL_TERM:
                LogManager.printDebug("WebSocket SignalError", "websocket error: SIGNAL_TERM, reloading kino library");
                throw new RuntimeException("" + error);
        }
    }

    public static native boolean Init(String filename);

    private static native boolean Login(String username, String DPAuth, String xmppAuth, int port, String role, String userCompleteName);

    private static native boolean Logout();

    public static native boolean Ping();

    private static native boolean Reconnect(String xmppAuth);

    public static native boolean SendChatMessage(String to, String from, String message);

    public static native boolean SendFileMessage(String to, String from, String fileID);

    public static native boolean SendFileSentMessage(String to, String user, String fileID);

    public static native boolean SendAudioMessage(String to, String user, String fileID);

    public static native boolean SendFolderMessage(String msgID, String projectUUID, String targetIDs);

    public static native boolean RepublishPresence();

    private static void setReconnectTimer() {
    }

    /**
     * Cancels first so that repeated XMPP_ENGINE_START events never leave two timeout timers
     * alive; the reconnect timer is cancelled with false, so the counters are kept.
     */
    private static void setConnectionTimeout() {
        LogManager.printDebug("setConnectionTimeout", "Attempting connection for " + timeoutms + "ms");
        cancelConnectionTimeout();
        cancelReconnectTimer(false);
        jingleTimer = new JingleReconnectTimer(true);
        timeoutTimer = new Timer();
        // Each new Timer runs its own background thread, so the task runs off the caller's thread
        // after timeoutms, 10000 ms by default.
        timeoutTimer.schedule(jingleTimer, timeoutms);
    }

    private static void cancelConnectionTimeout() {
        LogManager.printDebug("cancelConnectionTimeout", "Canceling connection timeout");
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * With isComplete false only the timer stops; with true the counters go back to sleepTimer =
     * 3000, totalAttempts = 1 and attempts = 0. The log line is written before the reset, so it
     * shows the value being replaced.
     */
    private static void cancelReconnectTimer(boolean isComplete) {
        LogManager.printDebug("cancelReconnectTimer", "Canceling reconnect timeout");
        if (isComplete) {
            LogManager.printDebug("cancelReconnectTimer", "RESETTING CONNECTION TIMER BACK TO: " + sleepTimer + "ms");
            sleepTimer = BASE_RECONNECT_WAIT;
            totalAttempts = 1;
            attempts = 0;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Observers see ACQUIRING_TOKEN before any token request, then either the engine's own status
     * events after Login or DISCONNECTED if the token fetch fails.
     */
    public static void handleLogin() {
        connectionStatus = ConnectionStatus.ACQUIRING_TOKEN;
        observableConnectionStatus.setConnectionStatus(connectionStatus);
        new OpenfireAuthToken() {

            @Override
            public void success(String token) {
                LogManager.printDebug("TAG", "Logging into openfire on domain : " + SessionManager.getServerDomain() + ":" + SessionManager.getXMPPPort());
                LogManager.printDebug("TAG", "Openfire username: " + SessionManager.getUserIDBasedOnSession() + " and resource: " + SessionManager.getAccountIDBasedOnSession());
                // Arguments go in order: user ID as username, the token as DPAuth, the server
                // domain in the xmppAuth position, the XMPP port, the account ID as role, and
                // "First Last" as the display name. The boolean result is not checked.
                Login(SessionManager.getUserIDBasedOnSession(), token, SessionManager.getServerDomain(),
                        SessionManager.getXMPPPort(), SessionManager.getAccountIDBasedOnSession(), SessionManager.getFirstName() + " " + SessionManager.getLastName());

            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                Log.e("Failure", "Failed to get auth token: " + userDisplayableErrorMsg);
                connectionStatus = ConnectionStatus.DISCONNECTED;
                observableConnectionStatus.setConnectionStatus(connectionStatus);
            }

        };
    }

    public static void handleLogout() {
        Logout();
    }

    /**
     * Blocks the calling thread for time milliseconds before fetching a token, so it must be
     * called from a worker thread such as the Timer thread.
     */
    private static void handleReconnect(long time) {
        // never sleep on the main thread
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // Forcing zero on the main looper's thread keeps Thread.sleep from freezing the UI;
            // the reconnect still goes ahead at once.
            time = 0;
        }

        if (time > 0) {
            try {
                LogManager.printDebug("handleReconnect", "sleeping for " + time + " ms");
                Thread.sleep(time);
            } catch (InterruptedException e) {
                // An interrupt only cuts the wait short; the method then goes on to reconnect.
                e.printStackTrace();
            }
        }

        connectionStatus = ConnectionStatus.ACQUIRING_TOKEN;
        observableConnectionStatus.setConnectionStatus(connectionStatus);
        // Unlike handleLogin, the error path here only logs and leaves the status at
        // ACQUIRING_TOKEN.
        new OpenfireAuthToken() {

            @Override
            public void success(String token) {
                Reconnect(token);
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                Log.e("Failure", "Failed to get auth token: " + userDisplayableErrorMsg);
            }

        };
    }

    public static ObservableConnectionStatus getObservableConnectionStatus() {
        return observableConnectionStatus;
    }

    /**
     * ACQUIRING_TOKEN is set only by this class before token requests; the other three values
     * follow the engine status codes.
     */
    public enum ConnectionStatus {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        ACQUIRING_TOKEN
    }

    /**
     * A single task type covers both uses: true runs the timeout path through setReconnectTimer,
     * false reconnects at once. It runs on the Timer's own thread, never the main thread.
     */
    private static class JingleReconnectTimer extends TimerTask {

        private boolean attemptTimeout;

        public JingleReconnectTimer(boolean isTimeoutTimer) {
            attemptTimeout = isTimeoutTimer;
        }

        @Override
        public void run() {
            LogManager.printDebug("JingleReconnectTimer", "Timer reconnect task running");

            if (attemptTimeout) {
                setReconnectTimer();
            } else {
                // Passes zero because any delay has already been applied by the Timer schedule.
                handleReconnect(0);
            }
        }

    }

    /**
     * Notification runs on the thread that set the status, which may be a Timer thread or a native
     * callback thread, so observers that touch UI must switch threads themselves.
     */
    public static class ObservableConnectionStatus extends Observable {
        private ConnectionStatus connectionStatus;

        public void setConnectionStatus(ConnectionStatus connectionStatus) {
            this.connectionStatus = connectionStatus;

            // Observable ignores notifyObservers unless setChanged was called first, so this pair
            // must stay together and in this order.
            setChanged();
            // No argument is passed, so observers receive null and must read the new value through
            // getConnectionStatus.
            notifyObservers();
        }

        public ConnectionStatus getConnectionStatus() {
            return connectionStatus;
        }
    }
}

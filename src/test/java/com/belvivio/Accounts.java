package com.belvivio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belvivio.api.auth.Challenge;
import com.belvivio.api.auth_token.OpenfireAuthToken;
import com.belvivio.api.org_account.GetDevice;
import com.belvivio.api.signup.PostRegistration;
import com.belvivio.api.user.KeyBundle;
import com.belvivio.api.user.PasswordBackup;
import com.belvivio.callbacks.AuthenticationCallback;
import com.belvivio.callbacks.CreateUserCallback;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.AuthenticateUser;
import com.belvivio.key_operations.CreateNewUser;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.KeyRecovery;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.notifications.NotificationGenerator;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.belvivio.ui.primary.RecentConversations;
import com.torvanix.library.CCC;
import com.torvanix.library.NativeJingleClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.server.ConclaveServer;
import standin.shadows.ShadowCurl;

/**
 * The accounts the job tests start from: made and logged in through the app's own CreateNewUser and AuthenticateUser
 * against the stand-in server, or made on the device only with CCC; and the checks on their keys.
 */
public final class Accounts {
    /**
     * register, storeKeys, key, open, approveDevice and backUp all unlock keys with this one
     * password. An account made with another password cannot be used through these helpers.
     */
    public static final String PASSWORD = "correct horse battery";

    private Accounts() {
    }

    /** Registers the user (email username@example.com, password PASSWORD) as Signup does; returns the new keys. */
    public static CreateNewUser.UserRegistrationCryptoReturn register(String username) throws Exception {
        return register(username, "");
    }

    /** Registers the user as Signup does, by phone when a phone number is given; returns the new keys. */
    public static CreateNewUser.UserRegistrationCryptoReturn register(String username, String phone) throws Exception {
        // Holds whichever comes first: the error text or the keys. Screens.await waits until it is
        // non-null, so an error callback with a null message would leave it unset until await's 20
        // s limit.
        final AtomicReference<Object> answer = new AtomicReference<>();
        new CreateNewUser(username, PASSWORD, username, "Example", username + "@example.com", phone, "", new CreateUserCallback() {
            @Override
            public void updateProgress(String msg) {
            }

            @Override
            public void error(String errMsg, PostRegistration.PostRegistrationResponse regResponse) {
                answer.set(errMsg);
            }

            @Override
            public void userCreated(CreateNewUser.UserRegistrationCryptoReturn keys) {
                answer.set(keys);
            }
        }, null);
        Object created = Screens.await(answer);
        // Anything other than keys is the error text, and the assertion carries it.
        if (!(created instanceof CreateNewUser.UserRegistrationCryptoReturn)) {
            throw new AssertionError(created);
        }
        return (CreateNewUser.UserRegistrationCryptoReturn) created;
    }

    /** The user's keys become this device's keys, unlocked with the password. */
    public static void storeKeys(CreateNewUser.UserRegistrationCryptoReturn keys, String username) throws IOException {
        // Both password keys are also passed already decrypted with PASSWORD, so the device keys
        // are stored unlocked, as after a login. The argument order must follow setDeviceKeys.
        KeyManager.setDeviceKeys(RuntimeEnvironment.getApplication(), keys.getEncryptedRootKey(), keys.getEncryptedSigningKey(),
                keys.getEncryptedMediaKey(), keys.getEncryptedDeviceKey(), keys.getEncryptedPasswordKey(), keys.getNormalPasswordKey(),
                CCC.ccc_decrypt_passwordkey(keys.getEncryptedPasswordKey(), PASSWORD), CCC.ccc_decrypt_passwordkey(keys.getNormalPasswordKey(), PASSWORD),
                keys.getRootCertificate(), keys.getSigningCertificate(), keys.getMediaCertificate(), keys.getDeviceCertificate(), username);
    }

    /** Stores the user's keys on this device and logs in through AuthenticateUser, keeping the session details as Login does. */
    public static Challenge.ChallengeResponse logIn(CreateNewUser.UserRegistrationCryptoReturn keys, String username) throws Exception {
        // The keys go onto the device first, because AuthenticateUser is given only the username
        // and the context.
        storeKeys(keys, username);
        final Context context = RuntimeEnvironment.getApplication();
        final AtomicReference<Object> answer = new AtomicReference<>();
        new AuthenticateUser(username, new AuthenticationCallback() {
            @Override
            public void updateProgress(String msg) {
            }

            @Override
            public void userLoggedIn(Challenge.ChallengeResponse response) {
                // The session is stored and then loaded back. Reads made right after (Member's
                // cookie, backUp's username) then see this user.
                SessionManager.setSessionDetails(context, response.getUsername(), response.getUserID(), response.getResourceID(),
                        response.getFirstname(), response.getLastname(), response.getEmail());
                SessionManager.loadSessionDetails(context);
                answer.set(response);
            }

            @Override
            public void orgKeysFetched(GetDevice.GetDeviceResponse getDeviceResponse) {
            }

            @Override
            public void error(String errMsg, int statusCode) {
                // Keeps the status with the message so the failure shows both. Being a String, it
                // fails the instanceof check below.
                answer.set(statusCode + " " + errMsg);
            }
        }, context);
        Object loggedIn = Screens.await(answer);
        if (!(loggedIn instanceof Challenge.ChallengeResponse)) {
            throw new AssertionError(loggedIn);
        }
        return (Challenge.ChallengeResponse) loggedIn;
    }

    /** Registers the user on this device (keys stored and backed up as Signup does), then logs out (endSession). */
    public static void registerHere(String username) throws Exception {
        // Keys are stored before the backup, because systemKeyBackup reads them back through
        // KeyManager.getKeys(). endSession comes last, so the next launch shows Login.
        storeKeys(register(username), username);
        KeyRecovery.systemKeyBackup(KeyManager.getKeys(), username, true);
        endSession();
    }

    /** Logged out: no session is left on this device; its keys stay. */
    public static void endSession() {
        Context app = RuntimeEnvironment.getApplication();
        // Empty strings, not nulls, mark "no session". The keys in KeyManager are left alone.
        SessionManager.setSessionCookie(app, "");
        SessionManager.setSessionDetails(app, "", "", "", "", "", "");
    }

    /**
     * Registers the user on this device (registerHere), then starts the app anew and logs in through the launcher and the
     * Login screen; returns the home screen once its list has loaded.
     */
    public static RecentConversations home(String username) throws Exception {
        registerHere(username);
        // Drops the in-memory keys and session, so the launcher and Login must read them back from
        // preferences and files, as after a real start.
        restartProcess();
        Screens.logIn(Screens.launchLogin(), username, PASSWORD);
        return Screens.home();
    }

    /**
     * Another user on another device, played through the stand-in server: its own session cookie for HTTP, and its own
     * connection to the message relay.
     */
    public static final class Member {
        public final String id;
        private final String username;
        private final CreateNewUser.UserRegistrationCryptoReturn keys;
        private final String cookie;
        /** The stanzas the relay brought this member. */
        public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();

        /** Registers and logs in the user, then connects it to the relay; this device's own login comes after. */
        public Member(String username) throws Exception {
            this(username, "");
        }

        /** A member registered by phone (when one is given), as phone contacts who use Conclave are. */
        public Member(String username, String phone) throws Exception {
            this.username = username;
            keys = register(username, phone);
            id = logIn(keys, username).getUserID();
            // Read right away: logIn changed the device's one session, and the next Member or the
            // device's own login replaces it again.
            cookie = SessionManager.getSessionCookie();
            // relayToken asks for the token of the session logged in now, so this must run before
            // any other login.
            ConclaveServer.runningRelay().connect(id, relayToken(), (conversation, from, stanza) -> received.add(stanza));
        }

        /** Starts (or finds) the conversation with the users as the app does: its key made and wrapped for each member. */
        public String chatWith(String... userIDs) throws Exception {
            // The member's own id leads the list, so the conversation always includes this member.
            JSONObject history = call("GET", "/v2/messages/" + id + "," + String.join(",", userIDs) + "/history/", null);
            String conversationID = history.getString("conversation_id");
            // Only a new conversation gets a key. A second chatWith with the same users finds it
            // initialized and keeps the key that was posted first.
            if (!history.getBoolean("conversation_initialized")) {
                byte[] key = CCC.ccc_generate_blobkey();
                JSONObject entities = new JSONObject();
                JSONArray participants = history.getJSONArray("participants");
                for (int i = 0; i < participants.length(); i++) {
                    JSONObject user = participants.getJSONObject(i);
                    // The one key is wrapped separately for each participant's media certificate,
                    // this member included. The map is keyed by uid.
                    byte[] wrapped = CCC.ccc_encrypt_blobkey(key, user.getString("media_cert").getBytes(), new byte[0]);
                    entities.put(user.getString("uid"), Base64.getEncoder().encodeToString(wrapped));
                }
                call("POST", "/v2/messages/" + conversationID + "/updatekeys/", new JSONObject().put("entities", entities));
            }
            return conversationID;
        }

        /** Sends a chat message through the relay. */
        public void say(String conversationID, String text) throws Exception {
            say(conversationID, text, false);
        }

        /** Sends a chat message through the relay, a secret one if asked. */
        public void say(String conversationID, String text, boolean secret) throws Exception {
            Map<String, String> stanza = new HashMap<>();
            // Sent as the text "true" or "false".
            stanza.put("secret", String.valueOf(secret));
            // The key is fetched from the server again on every message (see key).
            stanza.put("body", Base64.getEncoder().encodeToString(CCC.ccc_encrypt_message(key(conversationID), text)));
            // A fresh id per stanza, so two equal texts are still two stanzas.
            stanza.put("id", UUID.randomUUID().toString());
            ConclaveServer.runningRelay().send(id, conversationID, stanza);
        }

        /** Opens a request to add a device to this account, as Devices does; returns the PIN the new device enters. */
        public String openDeviceRequest() throws Exception {
            // The first four characters of a UUID string are hex digits. For example, a UUID
            // starting "3f9a0c12" gives secpad "3f9a", and the PIN is the root certificate's hash
            // followed by "3f9a".
            String secpad = UUID.randomUUID().toString().substring(0, 4);
            call("POST", "/v2/user/" + username + "/sudo-newaccount/", new JSONObject().put("secpad", secpad));
            return CCC.ccc_hash_cert(keys.getRootCertificate().getBytes()) + secpad;
        }

        /**
         * Approves the device that entered the PIN, as AddDevice does: a certificate for its key request, and this account's
         * keys wrapped for it; false while no device has asked.
         */
        public boolean approveDevice() {
            try {
                JSONObject request;
                try {
                    // call fails with AssertionError on a non-2xx answer. The outer catch takes
                    // only Exceptions, so this catch alone turns "no request yet" into false, and
                    // callers can poll.
                    request = call("GET", "/v2/user/" + username + "/sudo-exnewcerts/", null);
                } catch (AssertionError notYet) {
                    return false;
                }
                final JSONObject approval = new JSONObject();
                // The POST below sends whatever the callback put into approval, so it relies on
                // the callback having run before ccc_sudo_device_reg_process returns.
                CCC.ccc_sudo_device_reg_process(PASSWORD, keys.getSigningCertificate().getBytes(), keys.getEncryptedPasswordKey(),
                        keys.getNormalPasswordKey(), keys.getEncryptedRootKey(), keys.getEncryptedSigningKey(), keys.getEncryptedMediaKey(),
                        Base64.getDecoder().decode(request.getString("devi")), new CCC.SudoDeviceRegistrationProcessReturn() {
                            @Override
                            public void callback(byte[] cert, byte[] rootKey, byte[] signingKey, byte[] mediaKey) {
                                Base64.Encoder b64 = Base64.getEncoder();
                                try {
                                    approval.put("devi", new String(cert)).put("sec_rkey", b64.encodeToString(rootKey))
                                            .put("sec_skey", b64.encodeToString(signingKey)).put("sec_mkey", b64.encodeToString(mediaKey));
                                } catch (JSONException e) {
                                    throw new AssertionError(e);
                                }
                            }
                        });
                call("POST", "/v2/user/" + username + "/sudo-excertskey/", approval);
                return true;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /** The texts of the chat messages the relay brought this member, in the order they came. */
        public List<String> heard() {
            List<String> texts = new ArrayList<>();
            try {
                for (Map<String, String> stanza : received) {
                    // Stanzas of other types are skipped. Each chat body costs one history GET for
                    // the key.
                    if ("chat".equals(stanza.get("type"))) {
                        byte[] message = Base64.getDecoder().decode(stanza.get("body"));
                        texts.add(new String(CCC.ccc_decrypt_message(key(stanza.get("conversationId")), message), StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return texts;
        }

        /** The conversation's key, unwrapped with this member's media key. */
        private byte[] key(String conversationID) throws Exception {
            byte[] wrapped = Base64.getDecoder().decode(call("GET", "/v2/messages/" + conversationID + "/history/", null).getString("convo_key"));
            // npk is the normal password key, unlocked with PASSWORD. Together with the encrypted
            // media key it unwraps the conversation key.
            byte[] npk = CCC.ccc_decrypt_passwordkey(keys.getNormalPasswordKey(), PASSWORD);
            return ReflectionHelpers.callStaticMethod(CCC.class, "ccc_decrypt_blobkey", from(byte[].class, keys.getEncryptedMediaKey()),
                    from(byte[].class, npk), from(byte[].class, wrapped), from(byte[].class, new byte[0]), from(byte[].class, new byte[0]));
        }

        /** The file as this member opens it from the vault: its info, then its chunks, decrypted with this member's media key. */
        public byte[] open(String contentID) throws Exception {
            JSONObject file = call("GET", "/v2/media/" + contentID + "/contentinfo/", null).getJSONObject("file");
            byte[] npk = CCC.ccc_decrypt_passwordkey(keys.getNormalPasswordKey(), PASSWORD);
            ByteArrayOutputStream opened = new ByteArrayOutputStream();
            // Chunks are fetched in index order 0 to n_chunks-1 and appended, so the bytes come
            // out in file order. An n_chunks of 0 gives an empty array.
            for (int n = 0; n < file.getInt("n_chunks"); n++) {
                String link = call("GET", "/v2/media/" + contentID + "/version/" + file.getString("version_id") + "/chunk/" + n + "/", null)
                        .getJSONObject("_links").getJSONObject("chunk").getString("href");
                // The chunk link is a full URL and is fetched without this member's cookie.
                byte[] chunk = new URL(link).openStream().readAllBytes();
                opened.write(ReflectionHelpers.<byte[]>callStaticMethod(CCC.class, "ccc_decrypt_blob", from(byte[].class, chunk),
                        from(byte[].class, Base64.getDecoder().decode(file.getString("blob_key"))), from(byte[].class, npk),
                        from(byte[].class, keys.getEncryptedMediaKey()), from(byte[].class, new byte[0]), from(byte[].class, new byte[0])));
            }
            return opened.toByteArray();
        }

        /** A request to the stand-in server in this member's session; the JSON answer (an error answer fails). */
        public JSONObject call(String method, String path, JSONObject body) throws Exception {
            JSONObject answer = callServer(method, path, cookie, body);
            // Integer division keeps the class of the status: 201 gives 2 and passes, while 302
            // gives 3 and 404 gives 4, and both fail.
            if (answer.getInt("status") / 100 != 2) {
                throw new AssertionError(method + " " + path + ": " + answer);
            }
            return answer;
        }
    }

    /** The relay token the server gives the session logged in now (OpenfireAuthToken). */
    public static String relayToken() throws InterruptedException {
        final AtomicReference<String> token = new AtomicReference<>();
        // The request starts when the object is made, since nothing else calls it. The error
        // callback leaves the token null, so await then fails after its 20 s limit.
        new OpenfireAuthToken() {
            @Override
            public void success(String relayToken) {
                token.set(relayToken);
            }

            @Override
            public void error(String title) {
            }
        };
        return Screens.await(token);
    }

    /** A new process: the keys, session and cookie jar in memory are gone, only the preferences and files are left. */
    public static void restartProcess() {
        // Static fields are reset by name. If the app renames one, ReflectionHelpers fails here.
        ReflectionHelpers.setStaticField(KeyManager.class, "keys", null);
        ReflectionHelpers.setStaticField(KeyManager.class, "orgKeys", null);
        ReflectionHelpers.setStaticField(SessionManager.class, "currentUser", null);
        // Reset to "" rather than null, as the app's idle value.
        ReflectionHelpers.setStaticField(SessionManager.class, "viewingState", "");
        NotificationGenerator.observableNotificationStatus.deleteObservers(); // the screens that watched it are gone
        ReflectionHelpers.setStaticField(NativeJingleClient.class, "connectionStatus", NativeJingleClient.ConnectionStatus.DISCONNECTED);
        ConclaveMainActivity.setAppContext(null);
        // Clears the cookie jar held in memory.
        ShadowCurl.reset();
    }

    /** A new install: the preferences and the app's files are gone too. */
    public static void freshInstall() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // commit() is synchronous, so the preferences are gone before anything reads them again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        // Empties the files directory but keeps the directory itself.
        FileUtils.cleanDirectory(context.getFilesDir());
        // Run last, so nothing in memory still holds what the install just lost.
        restartProcess();
    }

    /**
     * Backs up the logged-in user's keys and password to the server as BackupQA does, with these questions and answers.
     */
    public static void backUp(String[] questions, String[] answers) throws Exception {
        final AtomicReference<Object> keys = new AtomicReference<>();
        Map<String, String> questionsAndAnswers = new HashMap<>();
        // Questions and answers are paired by index, so answers needs at least questions.length
        // entries. A repeated question keeps only its last answer in the map, while the password
        // backup below still gets the full list.
        for (int i = 0; i < questions.length; i++) {
            questionsAndAnswers.put(questions[i], answers[i]);
        }
        // The username comes from the current session, so a user must be logged in.
        new KeyBundle(questionsAndAnswers, "POST", true, SessionManager.getUsername(), null) {
            @Override
            public void success(ArrayList<String> backedUp) {
                keys.set("backed up");
            }

            @Override
            public void error(CurlHTTPResponseObject response) {
                keys.set(response.getServerProvidedErrorMsg());
            }
        };
        // The keys must be backed up before the password backup is attempted.
        assertEquals("backed up", Screens.await(keys));
        final AtomicReference<Object> password = new AtomicReference<>();
        // The password is locked with a string made from all the questions and answers.
        byte[] locked = CCC.ccc_secure_password(CCC.ccc_gen_security_str(questions, answers), PASSWORD);
        new PasswordBackup("POST", Arrays.asList(questions), Base64.getEncoder().encodeToString(locked), null, null, null) {
            @Override
            public void success(PasswordBackupResponse response) {
                password.set("backed up");
            }

            @Override
            public void error(String errorMsg) {
                password.set(errorMsg);
            }
        };
        assertEquals("backed up", Screens.await(password));
    }

    /** Calls the stand-in server as a browser would (cookie: "session=..." or null); the answer's JSON, with "status" added. */
    public static JSONObject callServer(String method, String path, String cookie, JSONObject body) throws Exception {
        // ConclaveServer publishes its host and port in this system property.
        HttpURLConnection call = (HttpURLConnection) new URL("http://" + System.getProperty(ConclaveServer.ADDRESS_PROPERTY) + path).openConnection();
        call.setRequestMethod(method);
        if (cookie != null) {
            call.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            call.setDoOutput(true);
            // The body is sent as UTF-8 JSON text with no Content-Type header.
            call.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = call.getResponseCode();
        // For codes of 400 and up, HttpURLConnection.getInputStream throws, and the body is only
        // in the error stream. Either way the body must be JSON.
        InputStream answer = status < 400 ? call.getInputStream() : call.getErrorStream();
        // Overwrites any "status" field the server put in the body.
        return new JSONObject(new String(answer.readAllBytes(), StandardCharsets.UTF_8)).put("status", status);
    }

    /** The server's whoami answer for the session of the cookie (its "status" is 401 for none). */
    public static JSONObject whoami(String cookie) throws Exception {
        return callServer("GET", "/v2/whoami/", cookie, null);
    }

    /**
     * Keys of a new account made on the device only (CCC's registration with the password):
     * rootCert, signingCert, deviceCert, mediaCert, encRoot, encSigning, encDevice, encMedia, PPK, NPK.
     */
    public static byte[][] offlineKeys(String password) throws IOException {
        // Ten slots, in the callback's argument order. A slot stays null if the callback did not
        // run before ccc_sudo_user_registration returned.
        final byte[][] keys = new byte[10][];
        CCC.ccc_sudo_user_registration("Alice", "Liddell", "alice", "u1", "r1", "s1", "d1", "m1", password,
                new CCC.SudoUserRegistrationReturn() {
                    @Override
                    public void callback(byte[] rootCert, byte[] signingCert, byte[] deviceCert, byte[] mediaCert, byte[] encRoot,
                                         byte[] encSigning, byte[] encDevice, byte[] encMedia, byte[] ppk, byte[] npk) {
                        byte[][] results = {rootCert, signingCert, deviceCert, mediaCert, encRoot, encSigning, encDevice, encMedia, ppk, npk};
                        System.arraycopy(results, 0, keys, 0, results.length);
                    }
                });
        return keys;
    }
}

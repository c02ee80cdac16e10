/*
 * Stand-in for the Conclave server's database: the in-memory state of standin.server.ConclaveServer.
 * Every read and write holds the Store's monitor (ConclaveServer runs each endpoint inside synchronized (store)).
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import standin.shadows.CryptoCore;

final class Store {

    /** Storage quota of every account, in bytes. */
    static final long TOTAL_STORAGE = 5L * 1024 * 1024 * 1024;

    final Map<String, User> usersById = new LinkedHashMap<>();
    /** Registration secrets (6 digits) by address key (see {@link #addressKey}). */
    final Map<String, String> registrationSecrets = new HashMap<>();
    /** Registrations between POST and PUT /v2/registration/{uname}/, by lower-case username. */
    final Map<String, PendingRegistration> pendingRegistrations = new HashMap<>();
    /** Login challenges by user id + "\n" + suid. */
    final Map<String, byte[]> loginChallenges = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    /** What the server sends by SMS or email (it has no way to): {address, text}. */
    final List<String[]> outbox = new ArrayList<>();

    private long lastMicros;

    /** Server time in microseconds since the epoch (the app's unit for message times), strictly increasing. */
    synchronized long nowMicros() {
        lastMicros = Math.max(lastMicros + 1, System.currentTimeMillis() * 1000);
        return lastMicros;
    }

    static String addressKey(String kind, String value) {
        return kind + ":" + (kind.equals("email") ? value.trim().toLowerCase(Locale.ROOT) : value.trim());
    }

    User userByName(String username) {
        for (User u : usersById.values()) if (u.orgId == null && u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    User userByAddress(String kind, String value) {
        String key = addressKey(kind, value);
        for (User u : usersById.values()) {
            if (u.email != null && key.equals(addressKey("email", u.email))) return u;
            if (u.phone != null && key.equals(addressKey("phone", u.phone))) return u;
        }
        return null;
    }

    Conversation conversationOf(Set<String> members) {
        for (Conversation c : conversations.values()) if (c.members.equals(members)) return c;
        return null;
    }

    static final class User {
        String id, username, firstname, lastname, email, phone, mediaCert;
        long usedStorage;
        /** Root and signing certificates; for an organization account also its organization and personal user id. */
        String rootCert, signingCert, orgId, baseUserId;
        /** Devices (accounts) by account id. */
        final Map<String, Device> devices = new LinkedHashMap<>();

        Device deviceBySuid(String suid) {
            for (Device d : devices.values()) if (d.suid.equals(suid)) return d;
            return null;
        }

        /** A new device of the user with its certificate; its suid (the app's login id) is the certificate's base64 SHA-256. */
        Device addDevice(String accountId, String name, String cert) {
            Device d = new Device();
            d.accountId = accountId;
            d.name = name;
            d.cert = cert;
            d.suid = ConclaveServer.base64(CryptoCore.sha256(cert.getBytes(StandardCharsets.UTF_8)));
            devices.put(accountId, d);
            return d;
        }
    }

    static final class Device {
        String accountId, name, cert, suid;
        /** The push token of the app on this device, and the key its notifications are encrypted with. */
        String pushToken;
        byte[] pushKey;
        /** An organization device: the personal device it belongs to, and its certs_keys (keys wrapped for that device). */
        String baseAccountId;
        JSONObject certsKeys;
    }

    static final class Session {
        User user;
        Device device;
        String viewingState = "";
    }

    static final class PendingRegistration {
        String username, addressKey, userId, rootId, signId, deviceId, mediaId;
        byte[] rootChallenge, signChallenge, deviceChallenge, mediaChallenge;
    }

    static final class Conversation {
        String id;
        long timeCreated;
        final Set<String> members = new LinkedHashSet<>();
        /** Each member's wrapped conversation key (base64), as the clients uploaded them. */
        final Map<String, String> keys = new HashMap<>();
        /** Time of the newest message each member has read. */
        final Map<String, Long> lastRead = new HashMap<>();
        final List<Message> messages = new ArrayList<>();
    }

    static final class Message {
        String id, deliveryId, fromUserId, type, body, forwardFromUserId;
        boolean forceRead, secret, topSecret;
        long time;
    }

    // ---- the home list and chat (HomeApi, ChatApi)

    /** Each member's own settings of a conversation (important, mute, name, ...) by conversation id + "\n" + user id. */
    final Map<String, JSONObject> memberSettings = new HashMap<>();
    /** When each member deleted a conversation from their list, by conversation id + "\n" + user id. */
    final Map<String, Long> deletedAt = new HashMap<>();
    /** Ids of the messages their senders unsent. */
    final Set<String> unsent = new HashSet<>();
    /** Each user's contacts (user ids, in the order added) by user id. */
    final Map<String, Set<String>> contacts = new HashMap<>();
    /** Profile pictures by user id. */
    final Map<String, byte[]> avatars = new HashMap<>();
    /** The conversation each session has on screen. */
    final Map<Session, String> onScreen = new HashMap<>();
    /** Conversation id + "\n" + user id of each member who is typing. */
    final Set<String> composing = new HashSet<>();
    final Map<String, Channel> channels = new LinkedHashMap<>();

    JSONObject settings(String conversationId, String userId) {
        return memberSettings.computeIfAbsent(conversationId + "\n" + userId, k -> new JSONObject());
    }

    Set<String> contactsOf(String userId) {
        return contacts.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    static final class Channel {
        String id, name, ownerId;
        boolean broadcast, searchable;
        final Set<String> members = new LinkedHashSet<>();
        /** Each member's wrapped channel key (base64). */
        final Map<String, String> keys = new HashMap<>();
        /** The key itself (base64), as its creator sent it: handed to whoever joins a searchable channel. */
        String plainKey;
    }

    // ---- contacts, profiles and organizations (ContactApi, OrganizationApi)

    /** The verifier's signature (base64) of a user's root certificate, by verifier id + "\n" + user id. */
    final Map<String, String> verifications = new HashMap<>();
    final Map<String, Organization> organizations = new LinkedHashMap<>();

    static final class Organization {
        String id, name, description, rootCert, signingCert, escrowCert, creatorId;
        /** Pending creation (POST initialorganization until neworganization): its session and challenges root, sign, escr. */
        String tsession;
        final Map<String, byte[]> challenges = new HashMap<>();
        /** Organization account ids by personal user id. */
        final Map<String, String> members = new LinkedHashMap<>();
        final Set<String> admins = new HashSet<>();
        /** Invitations: email by hash, and invited personal user ids. */
        final Map<String, String> invites = new HashMap<>();
        final Set<String> invitedUsers = new HashSet<>();
        /** Joins in progress by session id. */
        final Map<String, PendingRegistration> joins = new HashMap<>();
    }

    // ---- backups, recovery and profile settings (BackupApi, SettingsApi)

    /** What each user keeps on the server besides the account: backups, recovery codes, profile extras; by user id. */
    final Map<String, Safekeeping> safekeeping = new HashMap<>();
    /** Unanswered challenges of the challenge-response (sudo) endpoints: challenge (base64) to the user id it was issued to. */
    final Map<String, String> sudoChallenges = new HashMap<>();
    /** Devices reserved by a key retrieval until the recovered device registers: device id to {user id, challenge (base64)}. */
    final Map<String, String[]> recoveryDevices = new HashMap<>();

    Safekeeping safekeepingOf(User user) {
        return safekeeping.computeIfAbsent(user.id, id -> new Safekeeping());
    }

    static final class Safekeeping {
        /** The backed-up key file (JSON text) and its security questions with their answers (trimmed, lower case). */
        String keyBundle;
        final Map<String, String> keyAnswers = new LinkedHashMap<>();
        /** The password locked with the security answers (base64) and its questions. */
        String securePassword;
        final List<String> passwordQuestions = new ArrayList<>();
        /** Recovery codes sent by email or SMS, by what they recover ("keys", "password"). */
        final Map<String, String> recoverySecrets = new HashMap<>();
        String alternateEmail, pendingPhone, phoneSecret;
        boolean localKeyBackup;
    }

    // ---- the vault (VaultApi) and events (EventApi): keys and chunks are kept as the clients upload them

    /** Folders by id, each user's root and trash among them. */
    final Map<String, Folder> folders = new LinkedHashMap<>();
    final Map<String, Content> contents = new LinkedHashMap<>();
    final Map<String, Event> events = new LinkedHashMap<>();

    static final class Folder {
        /** kind: "root", "trash" or null for a folder the user made. */
        String id, name, ownerId, parentId, kind;
        long time;
        /** Each member's wrapped folder key once the folder is shared (the owner's too). */
        final Map<String, String> keys = new LinkedHashMap<>();
        /** Blob keys of the files in it, wrapped under the folder key, by content id. */
        final Map<String, String> blobKeys = new HashMap<>();
    }

    static final class Content {
        String id, ownerId, folderId, name, mime;
        long time;
        boolean secret, topSecret;
        /** Each user's wrapped blob key: the owner's, and those of the users it was shared with or sent to. */
        final Map<String, String> keys = new LinkedHashMap<>();
        /** The blob key wrapped under each channel's key, by channel id. */
        final Map<String, String> channelKeys = new HashMap<>();
        final Set<String> sharedWith = new LinkedHashSet<>();
        final Set<String> sentTo = new LinkedHashSet<>();
        final Set<String> capturedBy = new HashSet<>();
        final List<Version> versions = new ArrayList<>();
        /** What was done with it: {time, verb, subject, object?} with user ids. */
        final List<JSONObject> actions = new ArrayList<>();
    }

    static final class Version {
        /** token: what the storage links of its chunks carry in place of a session. */
        String id, token;
        long time, size;
        /** The encrypted chunks of the file and of its thumbnail (null until received). */
        byte[][] chunks, thumb;
    }

    static final class Event {
        String id, ownerId, name, description, location;
        long startTime, endTime;
        final Set<String> attending = new HashSet<>();
    }

    // ---- devices, adding a device, push (DeviceApi, PushApi)

    /** Each user's open request to add a device (sudo-newaccount), by user id. */
    final Map<String, DeviceAdd> deviceAdds = new HashMap<>();
    /** Until when (ms) each user's device registration notifications are suppressed, by user id. */
    final Map<String, Long> registrationPushOffUntil = new HashMap<>();
    /** What the server has sent by push: {push token, base64 payload encrypted with the device's push key}. */
    final List<String[]> pushes = new ArrayList<>();

    static final class DeviceAdd {
        String secpad, tsessionid, accountId, nickname, request, deviceCert;
        long openUntil;
        JSONObject certsKeys;
        byte[] challenge;
    }

    // ---- organization access for more of a member's devices (OrganizationApi, sudo-device POST and PUT)

    /** Organization devices being added, by their device id, from the POST that challenges them until the PUT. */
    final Map<String, OrgDeviceAdd> orgDeviceAdds = new HashMap<>();

    static final class OrgDeviceAdd {
        /** The organization account, its device to be (no cert yet; baseAccountId is the personal device), its challenge. */
        String userId;
        Device device;
        byte[] challenge;
    }
}

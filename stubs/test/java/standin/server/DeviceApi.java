/*
 * Stand-in Conclave server, a user's devices (Devices, AddDevice, NewDeviceCreate): the list of the
 * caller's devices, renaming one, deleting one (challenge-response), the request of a new device to be added
 * (registration notification by push, and its suppression), and adding a device: the approving device opens a request
 * (sudo-newaccount, with the second half of the PIN), the new device checks in with it, posts its key request, the
 * approving device fetches it and posts the account's keys wrapped for it, the new device fetches them and signs a
 * challenge with its new device key, which makes it one of the user's devices.
 */
package standin.server;

import standin.server.ConclaveServer.ApiError;
import standin.server.ConclaveServer.Call;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.shadows.CryptoCore;

final class DeviceApi {

    /** How long a request to add a device stays open, in seconds. */
    static final int OPEN_SECONDS = 120;
    /** How long "Suppress" silences the registration notifications, in ms. */
    static final long SUPPRESS_MS = 24L * 3600 * 1000;

    static void register(ConclaveServer server) {
        server.route("GET", "/v2/users/{me}/devices/", DeviceApi::devices);
        server.route("PUT", "/v2/device/{id}/", DeviceApi::rename);
        server.route("DELETE", "/v2/device/{id}/", DeviceApi::delete);
        server.route("POST", "/v2/device-registration-push/", DeviceApi::registrationPush);
        server.route("PUT", "/v2/device-registration-push/", DeviceApi::suppressRegistrationPush);
        server.route("POST", "/v2/user/{uname}/sudo-newaccount/", DeviceApi::newAccount);
        server.route("POST", "/v2/user/{uname}/sudo-checkin/", DeviceApi::checkIn);
        server.route("POST", "/v2/user/{uname}/sudo-exnewcerts/", DeviceApi::postRequest);
        server.route("GET", "/v2/user/{uname}/sudo-exnewcerts/", DeviceApi::getRequest);
        server.route("POST", "/v2/user/{uname}/sudo-excertskey/", DeviceApi::postKeys);
        server.route("GET", "/v2/user/{uname}/sudo-excertskey/", DeviceApi::getKeys);
        server.route("POST", "/v2/user/{uname}/sudo-clearedcertkey/", DeviceApi::clearedCertKey);
        server.route("POST", "/v2/user/{uname}/sudo-challenges/", DeviceApi::challenges);
    }

    /** GET: the caller's devices {name, id, can_be_added_to_org}; in an organization also the personal ones without access. */
    private static void devices(Call call) throws Exception {
        Store.User me = call.self();
        JSONArray body = new JSONArray();
        for (Store.Device d : me.devices.values()) {
            body.put(new JSONObject().put("name", d.name).put("id", d.accountId).put("can_be_added_to_org", false));
        }
        if (me.orgId != null) {
            for (Store.Device d : call.store.usersById.get(me.baseUserId).devices.values()) {
                if (!OrganizationApi.hasAccess(me, d.accountId)) body.put(new JSONObject().put("name", d.name).put("id", d.accountId).put("can_be_added_to_org", true));
            }
        }
        call.answer(new JSONObject().put("body", body));
    }

    private static Store.Device ownDevice(Call call, Store.User me) throws ApiError {
        Store.Device device = me.devices.get(call.param("id"));
        if (device == null) throw new ApiError(404, "No such device");
        return device;
    }

    /** PUT {name}: renames one of the caller's devices. */
    private static void rename(Call call) throws Exception {
        Store.Device device = ownDevice(call, call.requireSession().user);
        device.name = call.required("name").trim();
        call.answer(new JSONObject().put("id", device.accountId).put("name", device.name));
    }

    /** DELETE (challenge-response): the device is no longer the user's; its sessions end. */
    private static void delete(Call call) throws Exception {
        Store.User me = call.sudo();
        Store.Device device = ownDevice(call, me);
        me.devices.remove(device.accountId);
        call.store.sessions.values().removeIf(s -> s.device == device);
        call.answer(new JSONObject().put("id", device.accountId));
    }

    /** POST {username, device_name}: a new device asks to be added; the user's devices are told by push. */
    private static void registrationPush(Call call) throws Exception {
        Store.User user = call.userNamed(call.required("username"));
        boolean sent = System.currentTimeMillis() >= call.store.registrationPushOffUntil.getOrDefault(user.id, 0L);
        if (sent) {
            JSONObject subject = new JSONObject().put("device_name", call.json().optString("device_name", ""));
            PushApi.push(call.store, user, new JSONObject().put("type", "device").put("subject", subject));
        }
        call.answer(new JSONObject().put("notified", sent));
    }

    /** PUT: the caller's devices are not told of new devices' requests for a day. */
    private static void suppressRegistrationPush(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        long until = System.currentTimeMillis() + SUPPRESS_MS;
        call.store.registrationPushOffUntil.put(me.id, until);
        call.answer(new JSONObject().put("suppressedUntil", until));
    }

    /** The logged-in user, who must be the one the path names. */
    private static Store.User self(Call call) throws ApiError {
        Store.User me = call.requireSession().user;
        if (!me.username.equalsIgnoreCase(call.param("uname"))) throw new ApiError(403, "This is another user's");
        return me;
    }

    /** The open request to add a device to the user the path names, with that tsessionid (the new device's calls). */
    private static Store.DeviceAdd checkedIn(Call call, String tsessionid) throws ApiError {
        Store.User user = call.store.userByName(call.param("uname"));
        Store.DeviceAdd add = user == null ? null : call.store.deviceAdds.get(user.id);
        if (add == null || add.tsessionid == null || !add.tsessionid.equals(tsessionid) || System.currentTimeMillis() > add.openUntil) {
            throw new ApiError(403, "No request to add a device is open for this session");
        }
        return add;
    }

    /** POST {secpad} (approving device): opens a request to add a device; answers for how many seconds. */
    private static void newAccount(Call call) throws Exception {
        Store.User me = self(call);
        Store.DeviceAdd add = new Store.DeviceAdd();
        add.secpad = call.required("secpad");
        add.openUntil = System.currentTimeMillis() + OPEN_SECONDS * 1000L;
        call.store.deviceAdds.put(me.id, add);
        call.answer(new JSONObject().put("opentime", OPEN_SECONDS));
    }

    /** POST {secpad, nickname, uniq} (new device): joins the open request with its PIN half; the account's certificates. */
    private static void checkIn(Call call) throws Exception {
        Store.User user = call.store.userByName(call.param("uname"));
        Store.DeviceAdd add = user == null ? null : call.store.deviceAdds.get(user.id);
        if (add == null || add.tsessionid != null || System.currentTimeMillis() > add.openUntil
                || !add.secpad.equalsIgnoreCase(call.required("secpad"))) {
            throw new ApiError(403, "The verification code does not match a request to add a device");
        }
        add.tsessionid = ConclaveServer.randomId();
        add.accountId = ConclaveServer.randomId();
        add.nickname = call.json().optString("nickname", "").trim();
        call.answer(new JSONObject().put("tsessionid", add.tsessionid).put("root", user.rootCert).put("sign", user.signingCert)
                .put("media", user.mediaCert).put("accountid", add.accountId).put("firstname", user.firstname)
                .put("lastname", user.lastname).put("userid", user.id));
    }

    /** POST {tsessionid, devi: base64 key request} (new device). */
    private static void postRequest(Call call) throws Exception {
        Store.DeviceAdd add = checkedIn(call, call.required("tsessionid"));
        byte[] request = ConclaveServer.decodeBase64(call.required("devi"));
        CryptoCore.publicKey(request); // a certificate request: its public key
        add.request = ConclaveServer.base64(request);
        call.answer(new JSONObject().put("tsessionid", add.tsessionid));
    }

    /** GET (approving device): the new device's key request; 404 until it has posted one. */
    private static void getRequest(Call call) throws Exception {
        Store.DeviceAdd add = call.store.deviceAdds.get(self(call).id);
        if (add == null || add.request == null) throw new ApiError(404, "No device has asked yet");
        call.answer(new JSONObject().put("devi", add.request));
    }

    /** POST {sec_mkey, sec_skey, sec_rkey, devi} (approving device): the new device's cert and the keys wrapped for it. */
    private static void postKeys(Call call) throws Exception {
        Store.DeviceAdd add = call.store.deviceAdds.get(self(call).id);
        if (add == null || add.request == null) throw new ApiError(404, "No device has asked to be added");
        String cert = call.required("devi");
        byte[] request = ConclaveServer.decodeBase64(add.request);
        if (!CryptoCore.publicKey(cert.getBytes(StandardCharsets.UTF_8)).equals(CryptoCore.publicKey(request))) {
            throw new ApiError(400, "The certificate is not for the key the new device asked with");
        }
        add.deviceCert = cert;
        add.certsKeys = new JSONObject().put("devi", cert).put("sec_skey", call.required("sec_skey"))
                .put("sec_mkey", call.required("sec_mkey")).put("sec_rkey", call.required("sec_rkey"));
        call.answer(new JSONObject().put("devi", cert));
    }

    /** GET ?tsessionid= (new device): its cert and keys; 404 until the approving device has posted them. */
    private static void getKeys(Call call) throws Exception {
        Store.DeviceAdd add = checkedIn(call, call.query.get("tsessionid"));
        if (add.certsKeys == null) throw new ApiError(404, "The other device has not approved this device yet");
        call.answer(add.certsKeys);
    }

    /** POST {devi: cert, tsessionid} (new device): a challenge for the new device key. */
    private static void clearedCertKey(Call call) throws Exception {
        Store.DeviceAdd add = checkedIn(call, call.required("tsessionid"));
        if (add.deviceCert == null || !add.deviceCert.equals(call.required("devi"))) {
            throw new ApiError(403, "This is not the certificate issued to the new device");
        }
        add.challenge = CryptoCore.randomBytes(32);
        call.answer(new JSONObject().put("devi", ConclaveServer.base64(add.challenge)));
    }

    /** POST {devi: base64 signature, tsessionid} (new device): the signed challenge makes it one of the user's devices. */
    private static void challenges(Call call) throws Exception {
        Store.DeviceAdd add = checkedIn(call, call.required("tsessionid"));
        byte[] signature = ConclaveServer.decodeBase64(call.required("devi"));
        if (add.challenge == null || signature == null || !ConclaveServer.verify(add.deviceCert, add.challenge, signature)) {
            throw new ApiError(403, "The challenge signature does not verify");
        }
        Store.User user = call.store.userByName(call.param("uname"));
        Store.Device device = user.addDevice(add.accountId, add.nickname.isEmpty() ? "Device " + (user.devices.size() + 1) : add.nickname, add.deviceCert);
        call.store.deviceAdds.remove(user.id);
        call.answer(new JSONObject().put("id", device.accountId).put("name", device.name));
    }
}

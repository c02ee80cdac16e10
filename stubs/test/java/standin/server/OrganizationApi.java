/*
 * Stand-in Conclave server, organizations (CreateOrganization, JoinOrganization, UserManager.switchToOrg, OrgManager,
 * TabOrganization, TabExtendedOrgs): an organization is created in two steps (ids and challenges, then its root,
 * signing and escrow certificates with their signatures); its creator, an invited email (with the link's hash) or an
 * invited user joins it in two steps too, becoming an organization account of their own (a user with the organization's
 * id, certificates and one organization device whose keys are kept wrapped for their personal device, handed back by
 * sudo-device for the login to the organization); a member grants more of their personal devices access (sudo-device POST
 * and PUT: each gets an organization device of its own, with the member's keys wrapped for it). Admins rename it and invite; peers are the other organizations that
 * share a member.
 */
package standin.server;

import standin.server.ConclaveServer.ApiError;
import standin.server.ConclaveServer.Call;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.shadows.CryptoCore;

final class OrganizationApi {

    /** The link of an emailed invitation: the launcher's address with the organization, hash and email. */
    static final String INVITE_LINK = "https://app.server.example/join?orgid=%s&ehash=%s&email=%s";

    static void register(ConclaveServer server) {
        server.route("POST", "/v2/initialorganization/", OrganizationApi::initial);
        server.route("POST", "/v2/neworganization/", OrganizationApi::create);
        server.route("POST", "/v2/organization/{org}/initmember/", OrganizationApi::initMember);
        server.route("POST", "/v2/organization/{org}/member/", OrganizationApi::member);
        server.route("GET", "/v2/organization/{org}/sudo-device/", OrganizationApi::device);
        server.route("POST", "/v2/organization/{org}/sudo-device/", OrganizationApi::addDevices);
        server.route("PUT", "/v2/organization/{org}/sudo-device/", OrganizationApi::grantDevices);
        server.route("GET", "/v2/organization/{org}/members/", OrganizationApi::members);
        server.route("PUT", "/v2/organization/{org}/", OrganizationApi::rename);
        server.route("POST", "/v2/organization/{org}/invites/", OrganizationApi::invite);
        server.route("GET", "/v2/organization/peers/", OrganizationApi::peers);
    }

    /** The personal user of a session's user (itself, or the one an organization account belongs to). */
    static String baseId(Store.User u) {
        return u.baseUserId == null ? u.id : u.baseUserId;
    }

    /** The organization account of the user named uname in the organization (the login to an organization). */
    static Store.User account(Call call, String orgId, String uname) throws ApiError {
        Store.Organization org = call.store.organizations.get(orgId);
        Store.User base = call.store.userByName(uname);
        String id = org == null || base == null ? null : org.members.get(base.id);
        if (id == null) throw new ApiError(404, uname + " has no account in this organization");
        return call.store.usersById.get(id);
    }

    private static Store.Organization org(Call call) throws ApiError {
        Store.Organization org = call.store.organizations.get(call.param("org"));
        if (org == null || org.rootCert == null) throw new ApiError(404, "No such organization");
        return org;
    }

    private static Store.User personal(Call call) throws ApiError {
        Store.User me = call.requireSession().user;
        if (me.orgId != null) throw new ApiError(403, "Switch to your personal account first");
        return me;
    }

    private static Store.User admin(Call call, Store.Organization org) throws ApiError {
        Store.User me = call.requireSession().user;
        if (!org.admins.contains(me.id)) throw new ApiError(403, "Only an administrator of " + org.name + " can do this");
        return me;
    }

    /** The name rules: at least 4 characters, not another organization's. */
    private static String name(Call call, Store.Organization self) throws ApiError {
        String name = call.json().optString("name", "").trim();
        if (name.length() < 4) throw new ApiError(400, "An organization name needs at least 4 characters");
        for (Store.Organization o : call.store.organizations.values()) {
            if (o != self && name.equalsIgnoreCase(o.name)) throw new ApiError(409, "The name " + name + " is taken");
        }
        return name;
    }

    /** POST {name, description, is_public}: a new organization's ids and challenges for its root, signing and escrow keys. */
    private static void initial(Call call) throws Exception {
        Store.User me = personal(call);
        Store.Organization org = new Store.Organization();
        org.name = name(call, null);
        org.description = call.json().optString("description", "");
        org.id = ConclaveServer.randomId();
        org.creatorId = me.id;
        org.tsession = ConclaveServer.randomId();
        JSONObject challenges = new JSONObject();
        for (String key : new String[]{"root", "sign", "escr"}) {
            org.challenges.put(key, CryptoCore.randomBytes(32));
            challenges.put(key, ConclaveServer.base64(org.challenges.get(key)));
        }
        call.store.organizations.put(org.id, org);
        call.answer(new JSONObject().put("orgid", org.id).put("tsessionid", org.tsession).put("name", org.name)
                .put("challenges", challenges).put("ids", new JSONObject().put("rootid", ConclaveServer.randomId())
                        .put("signid", ConclaveServer.randomId()).put("escrid", ConclaveServer.randomId())));
    }

    /** POST {orgid, tsessionid, root/sign/escr _cert and _sig}: the creator's signed certificates create the organization. */
    private static void create(Call call) throws Exception {
        Store.User me = personal(call);
        Store.Organization org = call.store.organizations.get(call.required("orgid"));
        if (org == null || !me.id.equals(org.creatorId) || !call.required("tsessionid").equals(org.tsession)) {
            throw new ApiError(404, "No organization of yours is being created");
        }
        org.rootCert = SignupApi.signedCert(call, "root", org.challenges.get("root"));
        org.signingCert = SignupApi.signedCert(call, "sign", org.challenges.get("sign"));
        org.escrowCert = SignupApi.signedCert(call, "escr", org.challenges.get("escr"));
        org.tsession = null;
        call.answer(new JSONObject().put("orgid", org.id));
    }

    /** POST {ehash, email} or {}: the creator, an invited email or an invited user gets ids and challenges for its member keys. */
    private static void initMember(Call call) throws Exception {
        Store.User me = personal(call);
        Store.Organization org = org(call);
        if (org.members.containsKey(me.id)) throw new ApiError(409, "You are already a member of " + org.name);
        String ehash = call.json().optString("ehash", "");
        boolean invited = ehash.isEmpty() ? org.invitedUsers.contains(me.id) || me.id.equals(org.creatorId) && org.members.isEmpty()
                : call.json().optString("email", "").equalsIgnoreCase(org.invites.get(ehash));
        if (!invited) throw new ApiError(403, "You have not been invited to " + org.name);
        Store.PendingRegistration p = SignupApi.pending(me.id, ehash); // the personal user who joins, and the invitation
        String tsession = ConclaveServer.randomId();
        org.joins.put(tsession, p);
        call.answer(new JSONObject().put("orgid", org.id).put("tsessionid", tsession).put("orgname", org.name).put("usrorgid", p.userId)
                .put("escr_cert", org.escrowCert)
                .put("challenges", new JSONObject().put("root", ConclaveServer.base64(p.rootChallenge))
                        .put("sign", ConclaveServer.base64(p.signChallenge)).put("medi", ConclaveServer.base64(p.mediaChallenge))
                        .put("devi", ConclaveServer.base64(p.deviceChallenge)))
                .put("ids", new JSONObject().put("rootid", p.rootId).put("signid", p.signId).put("mediid", p.mediaId).put("deviid", p.deviceId)));
    }

    /**
     * POST {tsessionid, root/sign/medi/devi _cert, _key and _sig, escrow_medi_key?, org_root/sign/escr_key? (the creator)}:
     * the member's organization account, with its device for the caller's personal device.
     */
    private static void member(Call call) throws Exception {
        Store.User me = personal(call);
        Store.Organization org = org(call);
        Store.PendingRegistration p = org.joins.get(call.required("tsessionid"));
        if (p == null || !p.username.equals(me.id)) throw new ApiError(404, "No join of yours is in progress");
        boolean admin = call.json().has("org_root_key");
        if (admin && !me.id.equals(org.creatorId)) throw new ApiError(403, "Only the creator hands over the organization keys");
        Store.User account = new Store.User();
        account.id = p.userId;
        account.username = me.username;
        account.firstname = me.firstname;
        account.lastname = me.lastname;
        account.rootCert = SignupApi.signedCert(call, "root", p.rootChallenge);
        account.signingCert = SignupApi.signedCert(call, "sign", p.signChallenge);
        account.mediaCert = SignupApi.signedCert(call, "medi", p.mediaChallenge);
        account.orgId = org.id;
        account.baseUserId = me.id;
        Store.Device device = account.addDevice(p.deviceId, call.session.device.name, SignupApi.signedCert(call, "devi", p.deviceChallenge));
        device.baseAccountId = call.session.device.accountId;
        device.certsKeys = new JSONObject();
        for (String key : new String[]{"root_cert", "root_key", "sign_cert", "sign_key", "medi_cert", "medi_key", "devi_cert", "devi_key",
                "org_root_key", "org_sign_key", "org_escr_key"}) {
            if (call.json().has(key)) device.certsKeys.put(key, call.json().getString(key));
        }
        call.store.usersById.put(account.id, account);
        org.members.put(me.id, account.id);
        if (admin) org.admins.add(account.id);
        org.joins.remove(call.required("tsessionid"));
        org.invites.remove(p.addressKey);
        org.invitedUsers.remove(me.id);
        call.answer(new JSONObject().put("orgid", org.id).put("id", account.id));
    }

    /** GET ?account_id: the certs_keys of the caller's organization device for that (personal or organization) device. */
    private static void device(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Organization org = org(call);
        Store.User account = call.store.usersById.get(org.members.get(baseId(me)));
        if (account == null) throw new ApiError(404, "You are not a member of " + org.name);
        String personalDevice = call.query.getOrDefault("account_id", "");
        for (Store.User u : call.store.usersById.values()) {
            Store.Device d = baseId(u).equals(baseId(me)) ? u.devices.get(personalDevice) : null;
            if (d != null && d.baseAccountId != null) personalDevice = d.baseAccountId;
        }
        for (Store.Device d : account.devices.values()) {
            if (personalDevice.equals(d.baseAccountId)) {
                call.answer(new JSONObject().put("certs_keys", d.certsKeys));
                return;
            }
        }
        throw new ApiError(404, "This device has no access to " + org.name);
    }

    /** Whether the organization account has a device for that personal device. */
    static boolean hasAccess(Store.User account, String personalDevice) {
        for (Store.Device d : account.devices.values()) if (personalDevice.equals(d.baseAccountId)) return true;
        return false;
    }

    /**
     * POST {account_ids} (challenge-response, in the organization): for each of the member's personal devices that has no
     * access yet, the id and challenge of its organization device to be, with its personal certificate to wrap the keys for.
     */
    private static void addDevices(Call call) throws Exception {
        Store.User me = call.sudo();
        Store.Organization org = org(call);
        if (!org.id.equals(me.orgId)) throw new ApiError(403, "Switch to " + org.name + " first");
        Store.User base = call.store.usersById.get(me.baseUserId);
        JSONArray ids = call.json().getJSONArray("account_ids");
        JSONArray devices = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            Store.Device personal = base.devices.get(ids.getString(i));
            if (personal == null || hasAccess(me, personal.accountId)) throw new ApiError(404, "No device of yours to add: " + ids.getString(i));
            Store.OrgDeviceAdd add = new Store.OrgDeviceAdd();
            add.userId = me.id;
            add.challenge = CryptoCore.randomBytes(32);
            add.device = new Store.Device();
            add.device.accountId = ConclaveServer.randomId();
            add.device.name = personal.name;
            add.device.baseAccountId = personal.accountId;
            call.store.orgDeviceAdds.put(add.device.accountId, add);
            devices.put(new JSONObject().put("devi_id", add.device.accountId).put("base_devi_cert", personal.cert)
                    .put("base_account_id", personal.accountId).put("devi_chal", ConclaveServer.base64(add.challenge)).put("user_id", me.id));
        }
        call.answer(new JSONObject().put("devices", devices));
    }

    /**
     * PUT {devices: [{devi_id, devi_cert, devi_sig, root_key, sign_key, medi_key, devi_key}]} (challenge-response): each
     * device's challenge signed with its new key gives it access, with the keys wrapped for its personal device.
     */
    private static void grantDevices(Call call) throws Exception {
        Store.User me = call.sudo();
        JSONArray devices = call.json().getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject keys = devices.getJSONObject(i);
            Store.OrgDeviceAdd add = call.store.orgDeviceAdds.get(keys.optString("devi_id"));
            if (add == null || !add.userId.equals(me.id)) throw new ApiError(404, "No device of yours is being added");
            String cert = keys.getString("devi_cert");
            if (!ConclaveServer.verify(cert, add.challenge, ConclaveServer.decodeBase64(keys.optString("devi_sig")))) {
                throw new ApiError(403, "The device challenge signature does not verify");
            }
            JSONObject certsKeys = new JSONObject().put("root_cert", me.rootCert).put("sign_cert", me.signingCert)
                    .put("medi_cert", me.mediaCert).put("devi_cert", cert);
            for (String key : new String[]{"root_key", "sign_key", "medi_key", "devi_key"}) certsKeys.put(key, keys.getString(key));
            Store.Device device = me.addDevice(add.device.accountId, add.device.name, cert);
            device.baseAccountId = add.device.baseAccountId;
            device.certsKeys = certsKeys;
            call.store.orgDeviceAdds.remove(device.accountId);
        }
        call.answer(new JSONObject().put("devices", devices.length()));
    }

    /** GET: the members (of the caller's organization or of a peer): names, admin, personal and account ids, is_contact. */
    private static void members(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Organization org = org(call);
        if (!org.members.containsKey(baseId(me)) && !peersOf(call, me.orgId).contains(org)) {
            throw new ApiError(403, "You are not a member of " + org.name);
        }
        JSONArray body = new JSONArray();
        for (String id : org.members.values()) {
            Store.User u = call.store.usersById.get(id);
            body.put(new JSONObject().put("username", u.username).put("firstname", u.firstname).put("lastname", u.lastname)
                    .put("admin", org.admins.contains(id)).put("baseuserid", u.baseUserId).put("id", id)
                    .put("is_contact", call.store.contactsOf(me.id).contains(id)));
        }
        call.answer(new JSONObject().put("org_name", org.name).put("org_description", org.description).put("body", body));
    }

    /** PUT {name}: an admin renames the organization. */
    private static void rename(Call call) throws Exception {
        Store.Organization org = org(call);
        admin(call, org);
        org.name = name(call, org);
        call.answer(new JSONObject().put("orgid", org.id).put("name", org.name));
    }

    /** POST {email} or {user_id}: an admin invites; the invitation (with its link) lands in the outbox. */
    private static void invite(Call call) throws Exception {
        Store.Organization org = org(call);
        Store.User me = admin(call, org);
        String email = call.json().optString("email", "").trim().toLowerCase(Locale.ROOT);
        String ehash = "";
        Store.User invitee = email.isEmpty() ? call.store.usersById.get(call.required("user_id")) : call.store.userByAddress("email", email);
        if (invitee != null && org.members.containsKey(invitee.id)) throw new ApiError(409, invitee.username + " is already a member of " + org.name);
        if (email.isEmpty()) {
            if (invitee == null || invitee.orgId != null) throw new ApiError(404, "No such user");
            org.invitedUsers.add(invitee.id);
            email = invitee.email == null ? invitee.phone : invitee.email;
        } else {
            ehash = CryptoCore.hex(CryptoCore.randomBytes(16));
            org.invites.put(ehash, email);
        }
        call.store.outbox.add(new String[]{email, me.firstname + " " + me.lastname + " invites you to join " + org.name + ": "
                + String.format(INVITE_LINK, org.id, ehash, email)});
        call.answer(new JSONObject().put("sent_to", email));
    }

    /** The other organizations that share a member with the organization. */
    static Set<Store.Organization> peersOf(Call call, String orgId) {
        Set<Store.Organization> peers = new LinkedHashSet<>();
        Store.Organization own = orgId == null ? null : call.store.organizations.get(orgId);
        for (Store.Organization o : call.store.organizations.values()) {
            for (String member : o.members.keySet()) if (own != null && o != own && own.members.containsKey(member)) peers.add(o);
        }
        return peers;
    }

    /** GET: the peers of the caller's organization: [{orgName, orgId}]. */
    private static void peers(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        JSONArray peers = new JSONArray();
        for (Store.Organization o : peersOf(call, me.orgId)) peers.put(new JSONObject().put("orgName", o.name).put("orgId", o.id));
        call.answer(new JSONObject().put("peers", peers));
    }

    /** The caller's organization accounts added to the accounts list: name, id, whether this device has access, unread count. */
    static JSONArray accounts(Call call, JSONArray accounts) throws Exception {
        Store.Device device = call.session.device;
        String personalDevice = device.baseAccountId == null ? device.accountId : device.baseAccountId;
        for (Store.Organization org : call.store.organizations.values()) {
            Store.User account = call.store.usersById.get(org.members.get(baseId(call.session.user)));
            if (account == null) continue;
            accounts.put(new JSONObject().put("org_name", org.name).put("org_id", org.id)
                    .put("account_in_org", hasAccess(account, personalDevice)).put("org_count", HomeApi.unread(call.store, account.id)));
        }
        return accounts;
    }
}

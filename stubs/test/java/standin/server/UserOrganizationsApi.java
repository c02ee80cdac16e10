/*
 * Stand-in Conclave server, the organizations of a user (api/user/GetOrganizations), which the home screen and the
 * password change ask for. This server keeps no organizations, so every user's list is empty.
 */
package standin.server;

import standin.server.ConclaveServer.ApiError;
import standin.server.ConclaveServer.Call;

import org.json.JSONArray;
import org.json.JSONObject;

final class UserOrganizationsApi {

    static void register(ConclaveServer server) {
        server.route("GET", "/v2/users/{uid}/organizations/", UserOrganizationsApi::organizations);
    }

    /** GET: {organizations: [{org_name, org_id, account_in_org}]} of the session's user. */
    private static void organizations(Call call) throws Exception {
        if (!call.requireSession().user.id.equals(call.param("uid"))) throw new ApiError(403, "These are not your organizations");
        call.answer(new JSONObject().put("organizations", new JSONArray()));
    }
}

/*
 * Stand-in Conclave server, events (the events tabs of TabActivity/CollectionsTab, EventCreation, events shared
 * into chats): an event belongs to its owner; sharing it into a conversation (an "event" message through the relay)
 * invites that conversation's members, who see it in their events and may say whether they attend; only the owner
 * changes or deletes it. Times are microseconds since the epoch, as the app sends them.
 */
package standin.server;

import standin.server.ConclaveServer.ApiError;
import standin.server.ConclaveServer.Call;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class EventApi {

    static void register(ConclaveServer server) {
        server.route("POST", "/v2/event/", EventApi::create);
        server.route("GET", "/v2/event/{id}/", EventApi::event);
        server.route("PUT", "/v2/event/{id}/", EventApi::update);
        server.route("DELETE", "/v2/event/{id}/", EventApi::delete);
        server.route("GET", "/v2/events/", EventApi::events);
        server.route("GET", "/v2/conversation/{id}/events/", EventApi::conversationEvents);
        server.route("GET", "/v2/conversation/{id}/channel-content/", EventApi::conversationEvents);
    }

    /** The members of the conversations the event was shared into, the owner left out. */
    static Set<String> invited(Store store, Store.Event e) {
        Set<String> invited = new LinkedHashSet<>();
        for (Store.Conversation c : store.conversations.values()) {
            for (Store.Message m : c.messages) if (m.type.equals("event") && m.body.equals(e.id)) invited.addAll(c.members);
        }
        invited.remove(e.ownerId);
        return invited;
    }

    static Store.Event event(Call call, Store.User me) throws ApiError {
        Store.Event e = call.store.events.get(call.param("id"));
        if (e == null || !e.ownerId.equals(me.id) && !invited(call.store, e).contains(me.id)) throw new ApiError(404, "No such event");
        return e;
    }

    /** {name, startTime, description?, location?, endTime?} with its checks: a name, a start, an end after the start. */
    static void fill(Call call, Store.Event e) throws Exception {
        JSONObject request = call.json();
        String name = request.optString("name").trim();
        long start = request.optLong("startTime"), end = request.optLong("endTime");
        if (name.isEmpty()) throw new ApiError(400, "An event needs a name");
        if (start <= 0) throw new ApiError(400, "An event needs its start time");
        if (request.has("endTime") && end <= start) throw new ApiError(400, "An event must end after it starts");
        e.name = name;
        e.startTime = start;
        e.endTime = request.has("endTime") ? end : 0;
        e.description = request.optString("description");
        e.location = request.optString("location");
    }

    /** The event as the lists show it, with the owner under ownerKey. */
    static JSONObject json(Call call, Store.Event e, String me, String ownerKey) throws Exception {
        JSONObject o = new JSONObject().put("eventId", e.id).put("name", e.name).put("startTime", e.startTime)
                .put("description", e.description).put("location", e.location).put("attending", e.attending.contains(me))
                .put(ownerKey, HomeApi.participant(call, e.ownerId));
        if (e.endTime > 0) o.put("endTime", e.endTime);
        return o;
    }

    /** POST: a new event of the caller's; answers its id. */
    private static void create(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Event e = new Store.Event();
        fill(call, e);
        e.id = ConclaveServer.randomId();
        e.ownerId = me.id;
        call.store.events.put(e.id, e);
        call.answer(new JSONObject().put("eventId", e.id));
    }

    /** GET: the event with who is invited and who attends. */
    private static void event(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Event e = event(call, me);
        JSONArray attending = new JSONArray(), invitedUsers = new JSONArray();
        for (String id : e.attending) attending.put(new JSONObject().put("userId", id));
        for (String id : invited(call.store, e)) invitedUsers.put(HomeApi.participant(call, id));
        call.answer(json(call, e, me.id, "owner").put("attendingUsers", attending).put("invitedUsers", invitedUsers));
    }

    /** PUT {attending} from the owner or an invitee; or the owner's new {name, startTime, ...}. */
    private static void update(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Event e = event(call, me);
        if (call.json().has("attending")) {
            if (call.json().getBoolean("attending")) e.attending.add(me.id);
            else e.attending.remove(me.id);
        } else {
            if (!e.ownerId.equals(me.id)) throw new ApiError(403, "Only its owner can change this event");
            fill(call, e);
        }
        call.answer(new JSONObject().put("eventId", e.id));
    }

    private static void delete(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Event e = event(call, me);
        if (!e.ownerId.equals(me.id)) throw new ApiError(403, "Only its owner can delete this event");
        call.store.events.remove(e.id);
        call.answer(new JSONObject().put("eventId", e.id));
    }

    /** GET [?desc=true][&owned=true]: the caller's events and those they are invited to (owned: their own), by start. */
    private static void events(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        boolean owned = "true".equals(call.query.get("owned"));
        List<Store.Event> shown = new ArrayList<>();
        for (Store.Event e : call.store.events.values()) {
            if (e.ownerId.equals(me.id) || !owned && invited(call.store, e).contains(me.id)) shown.add(e);
        }
        Comparator<Store.Event> order = Comparator.comparingLong(e -> e.startTime);
        shown.sort("true".equals(call.query.get("desc")) ? order.reversed() : order);
        JSONArray body = new JSONArray();
        for (Store.Event e : shown) body.put(json(call, e, me.id, "owner"));
        call.answer(new JSONObject().put("body", body).put("paging", new JSONObject().put("resource", "")));
    }

    /** GET: the events shared into the conversation, newest share first (none go into channels). */
    private static void conversationEvents(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Set<Store.Event> shared = new LinkedHashSet<>();
        if (!call.store.channels.containsKey(call.param("id"))) {
            List<Store.Message> messages = MessageApi.memberConversation(call, call.param("id"), me).messages;
            for (int i = messages.size() - 1; i >= 0; i--) {
                Store.Event e = call.store.events.get(messages.get(i).body);
                if (messages.get(i).type.equals("event") && e != null) shared.add(e);
            }
        }
        JSONArray body = new JSONArray();
        for (Store.Event e : shared) body.put(json(call, e, me.id, "ownerUser"));
        call.answer(new JSONObject().put("body", body));
    }
}

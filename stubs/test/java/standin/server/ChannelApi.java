/*
 * Stand-in Conclave server, channels (ChannelCreation, TabChannelsOwned, TabChannelsFollowed, ConversationInfo): a
 * channel is created by its owner with its key wrapped for each subscriber, renamed, made searchable, joined (its key
 * handed to the joiner), its subscribers added or removed (one removes oneself to leave), handed to another owner and
 * deleted. Its messages go through the relay and the history like a conversation's: each channel has a conversation of
 * the same id, kept to the channel's subscribers and keys, whose history also names it a channel.
 */
package standin.server;

import standin.server.ConclaveServer.ApiError;
import standin.server.ConclaveServer.Call;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChannelApi {

    static void register(ConclaveServer server) {
        server.route("POST", "/v2/channel/", ChannelApi::create);
        server.route("GET", "/v2/channel/{id}/", ChannelApi::info);
        server.route("PUT", "/v2/channel/{id}/", ChannelApi::update);
        server.route("DELETE", "/v2/channel/{id}/", ChannelApi::delete);
        server.route("GET", "/v2/channel-key/{id}/", ChannelApi::key);
        server.route("POST", "/v2/android-current-channel/{id}/", ChatApi::onScreen);
        server.route("DELETE", "/v2/android-current-channel/{id}/", ChatApi::onScreen);
        server.route("PUT", "/v2/channel/{id}/message/{message}/", ChatApi::updateMessage);
    }

    /** The history of a channel's conversation also names the channel: channelId, name, ownerId, broadcast, searchable. */
    static void describe(Store store, String id, JSONObject history) throws Exception {
        Store.Channel ch = store.channels.get(id);
        if (ch != null) {
            history.put("channelId", ch.id).put("name", ch.name).put("ownerId", ch.ownerId).put("broadcast", ch.broadcast)
                    .put("searchable", ch.searchable);
        }
    }

    /** A channel's row of the home list names it a channel, with its name. */
    static void row(Store store, String id, JSONObject row) throws Exception {
        Store.Channel ch = store.channels.get(id);
        if (ch != null) {
            row.remove("conversationId");
            row.put("channelId", ch.id).put("name", ch.name);
        }
    }

    private static Store.Channel channel(Call call) throws ApiError {
        Store.Channel ch = call.store.channels.get(call.param("id"));
        if (ch == null) throw new ApiError(404, "No such channel");
        return ch;
    }

    private static Store.Channel owned(Call call, Store.User me) throws ApiError {
        Store.Channel ch = channel(call);
        if (!ch.ownerId.equals(me.id)) throw new ApiError(403, "Only the owner of " + ch.name + " can do this");
        return ch;
    }

    /** The channel's conversation takes its subscribers and keys. */
    private static void sync(Store store, Store.Channel ch) {
        Store.Conversation c = store.conversations.get(ch.id);
        c.members.clear();
        c.members.addAll(ch.members);
        c.keys.clear();
        c.keys.putAll(ch.keys);
    }

    /** POST {name, broadcast, channelKey, channelKeys: [{userId, channelKey}]}: a channel owned by the caller. */
    private static void create(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Channel ch = new Store.Channel();
        ch.id = ConclaveServer.randomId();
        ch.name = call.required("name").trim();
        ch.ownerId = me.id;
        ch.broadcast = call.json().optBoolean("broadcast");
        ch.plainKey = call.required("channelKey");
        JSONArray keys = call.json().getJSONArray("channelKeys");
        for (int i = 0; i < keys.length(); i++) {
            String userId = keys.getJSONObject(i).getString("userId");
            ch.members.add(call.user(userId).id);
            ch.keys.put(userId, keys.getJSONObject(i).getString("channelKey"));
        }
        if (!ch.members.contains(me.id)) throw new ApiError(400, "The owner must subscribe to the channel");
        Store.Conversation c = new Store.Conversation();
        c.id = ch.id;
        c.timeCreated = call.store.nowMicros();
        call.store.conversations.put(c.id, c);
        call.store.channels.put(ch.id, ch);
        sync(call.store, ch);
        call.answer(new JSONObject().put("channelId", ch.id));
    }

    /** GET: the channel, its size and the caller's key. */
    private static void info(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Channel ch = channel(call);
        if (!ch.members.contains(me.id) && !ch.searchable) throw new ApiError(403, "You do not follow " + ch.name);
        JSONObject o = new JSONObject().put("channelId", ch.id).put("name", ch.name).put("ownerId", ch.ownerId)
                .put("size", ch.members.size()).put("channelKey", ch.keys.getOrDefault(me.id, ""));
        Store.User owner = call.store.usersById.get(ch.ownerId);
        if (owner.orgId != null) o.put("organizationId", owner.orgId);
        call.answer(o);
    }

    /**
     * PUT one of {name}, {searchable}, {ownerId} (the owner), {addSubscriberId, channelKey} (the owner, or oneself to a
     * searchable channel), {removeSubscriber} (the owner, or oneself: leaving), {mute} (the caller's own setting).
     */
    private static void update(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Channel ch = channel(call);
        JSONObject request = call.json();
        if (request.has("mute")) {
            if (!ch.members.contains(me.id)) throw new ApiError(403, "You do not follow " + ch.name);
            call.store.settings(ch.id, me.id).put("mute", request.getBoolean("mute"));
        } else if (request.has("addSubscriberId")) {
            String userId = request.getString("addSubscriberId");
            if (!(userId.equals(me.id) && ch.searchable)) owned(call, me);
            ch.members.add(call.user(userId).id);
            ch.keys.put(userId, call.required("channelKey"));
        } else if (request.has("removeSubscriber")) {
            String userId = request.getString("removeSubscriber");
            if (!userId.equals(me.id)) owned(call, me);
            if (userId.equals(ch.ownerId)) throw new ApiError(400, "The owner cannot leave " + ch.name + ": transfer or delete it");
            if (!ch.members.remove(userId)) throw new ApiError(404, "Not a subscriber of " + ch.name);
            ch.keys.remove(userId);
        } else {
            owned(call, me);
            if (request.has("name")) {
                String name = call.required("name").trim();
                if (name.length() < 4) throw new ApiError(400, "Channel names need at least 4 characters");
                ch.name = name;
            } else if (request.has("searchable")) {
                ch.searchable = request.getBoolean("searchable");
            } else if (request.has("ownerId")) {
                String owner = request.getString("ownerId");
                if (!ch.members.contains(owner)) throw new ApiError(400, "The new owner must subscribe to " + ch.name);
                ch.ownerId = owner;
            } else {
                throw new ApiError(400, "Nothing to update");
            }
        }
        sync(call.store, ch);
        call.answer(new JSONObject().put("channelId", ch.id));
    }

    /** DELETE: the owner deletes the channel and its messages. */
    private static void delete(Call call) throws Exception {
        Store.Channel ch = owned(call, call.requireSession().user);
        call.store.channels.remove(ch.id);
        call.store.conversations.remove(ch.id);
        call.answer(new JSONObject().put("channelId", ch.id));
    }

    /** GET: the channel's key itself, for a subscriber or one who joins a searchable channel. */
    private static void key(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Channel ch = channel(call);
        if (!ch.members.contains(me.id) && !ch.searchable) throw new ApiError(403, ch.name + " is private");
        call.answer(new JSONObject().put("channelKey", ch.plainKey));
    }
}

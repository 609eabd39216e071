/*
 * Fetches friends through CachedListRequest, asking for first and last names in hints order, and
 * turns each JSON item into a Friend.
 */
package me.ads.info;

import lombok.SneakyThrows;

import me.belratro.model.Friend;
import me.ads.user.MediaItem;
import me.belratro.request.CachedListRequest;

import org.json.JSONObject;

public class FriendsGetRequest extends CachedListRequest {

    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";

    @Override
    protected MediaItem parseItem(JSONObject item) {
        return parseFriend(item);
    }

    public FriendsGetRequest() {
        super("friends.get");
        params.addParam("fields", FIRST_NAME + "," + LAST_NAME);
        params.addParam("order", "hints");
    }

    /**
     * SneakyThrows lets the checked JSONException from a missing id or name escape without being
     * declared.
     */
    @SneakyThrows
    protected Friend parseFriend(JSONObject item) {
        return new Friend(item.getLong("id"), item.getString(FIRST_NAME), item.getString(LAST_NAME));
    }
}

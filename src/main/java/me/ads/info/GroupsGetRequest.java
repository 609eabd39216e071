/*
 * Fetches groups with extended=1 through CachedListRequest and turns each JSON item into a Group
 * of id and name.
 */
package me.ads.info;

import lombok.SneakyThrows;

import me.belratro.model.Group;
import me.ads.user.MediaItem;
import me.belratro.request.CachedListRequest;

import org.json.JSONObject;

public class GroupsGetRequest extends CachedListRequest {

    @Override
    protected MediaItem parseItem(JSONObject item) {
        return parseGroup(item);
    }

    public GroupsGetRequest() {
        super("groups.get");
        params.addParam("extended", 1);
    }

    /**
     * A missing id or name raises JSONException, rethrown undeclared by SneakyThrows.
     */
    @SneakyThrows
    protected Group parseGroup(JSONObject item) {
        return new Group(item.getLong("id"), item.getString("name"));
    }
}

/*
 * Fetches an owner's playlists. The constructor puts paging and owner into the request parameters,
 * and each answered item becomes a Playlist of its id and title.
 */
package me.belratro.request;

import me.ads.user.Playlist;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The albums of an owner or a group; without either, the user's own.
 */
public class OwnerListTask extends CachedListRequest<Playlist> {

    public OwnerListTask(Integer offset, Integer uid, Integer gid, Integer count, String apiMethod, String siteMethod) {
        super(apiMethod, siteMethod);
        params.addParam("offset", offset);
        // A user id wins over a group id. A group id is negated, so gid 5 is sent as owner -5, and
        // with neither, null goes to addParam.
        params.addParam(OWNER_ID, uid != null ? uid : gid != null ? -gid : null);
        params.addParam("count", count);
    }

    @Override
    protected Playlist parseItem(JSONObject item) throws JSONException {
        return new Playlist(item.getLong("id"), item.getString("title"));
    }
}

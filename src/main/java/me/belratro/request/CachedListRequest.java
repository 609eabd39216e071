package me.belratro.request;

import java.io.IOException;

import me.ads.user.AudioFile;
import me.ads.user.MediaFile;
import me.ads.user.MediaItem;
import me.ads.user.MediaList;
import me.ads.user.VideoFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An API list: the answer's items, each read by parseItem, in a MediaList whose id is the answer's
 * total count.
 */
public class CachedListRequest<K extends MediaItem> extends ApiRequest<MediaList<K>> {

    public CachedListRequest(String methodName) {
        super(methodName);
    }

    CachedListRequest(String apiMethod, String siteMethod) {
        super(apiMethod, siteMethod);
    }

    @Override
    protected void performRequest() throws IOException, JSONException {
        super.performRequest();
        // Lists answer {count, items}; users.get and audio.getById answer a plain array.
        Object answer = response.get("response");
        JSONArray items = answer instanceof JSONArray ? (JSONArray) answer : ((JSONObject) answer).getJSONArray("items");
        MediaList<K> list = new MediaList<>(answer instanceof JSONArray ? items.length() : ((JSONObject) answer).getInt("count"));
        for (int i = 0; i < items.length(); i++)
            list.add(parseItem(items.getJSONObject(i)));
        result = list;
    }

    boolean isVideo() {
        return method.startsWith("video");
    }

    /**
     * An audio or a video with its owner as parent id; a downloaded one gets its file.
     */
    @SuppressWarnings("unchecked")
    protected K parseItem(JSONObject item) throws JSONException {
        MediaFile media;
        if (isVideo())
            media = new VideoFile(item.getLong("id"), item.getLong(OWNER_ID), item.getString("title"), null,
                    item.getInt("duration"), item.optString("photo_130", null), item.optString("player", null));
        else
            media = new AudioFile(item.getLong("id"), item.getLong(OWNER_ID), item.getString("artist"),
                    item.getString("title"), item.getInt("duration"), item.optString("url", null), 0L);
        media.setFile(media.buildOutputFile());
        resolveFile(media);
        return (K) media;
    }
}

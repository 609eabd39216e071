/*
 * Fetches one audio by its cache key, without failing on a missing session, and copies the first
 * returned item's uri string onto the AudioFile given at construction.
 */
package me.belratro.request;

import java.io.IOException;

import me.ads.task.UpdateCheck;
import me.ads.user.AudioFile;
import me.ads.user.MediaList;

import org.json.JSONException;

/**
 * Reloads a single audio by id and stores the returned url on it.
 */
class AudioByIdRequest extends CachedListRequest<AudioFile> {
    private AudioFile audio;

    AudioByIdRequest(AudioFile audio) {
        super("audio.getById");
        this.audio = audio;

        params.put("audios", audio.getCacheKey());
        failOnEmpty = false;
    }

    @Override
    public void performRequest() throws IOException, LoginTask.NoAccountException, UpdateCheck
            .UpdateRequiredException, JSONException {
        super.performRequest();
        // Assumes the base request left a media list with at least one item.
        audio.setUriString(((MediaList<AudioFile>) result).get(0).getUriString());
    }
}

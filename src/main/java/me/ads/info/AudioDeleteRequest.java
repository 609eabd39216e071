/*
 * Builds an audio.delete API call with no result, naming the track by its id and its owner id.
 */
package me.ads.info;

import me.ads.user.AudioFile;
import me.belratro.request.ApiRequest;

public class AudioDeleteRequest extends ApiRequest<Void> {

    public AudioDeleteRequest(AudioFile audio) {
        super("audio.delete");
        params.addParam("audio_id", audio.getId());
        params.addParam("owner_id", audio.getParentId());
    }
}

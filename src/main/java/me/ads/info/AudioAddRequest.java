/*
 * Builds an audio.add API call with no result, naming the track by its id and its owner id.
 */
package me.ads.info;

import me.ads.user.AudioFile;
import me.belratro.request.ApiRequest;

public class AudioAddRequest extends ApiRequest<Void> {

    public AudioAddRequest(AudioFile audio) {
        super("audio.add");
        params.addParam("audio_id", audio.getId());
        params.addParam("owner_id", audio.getParentId());
    }
}

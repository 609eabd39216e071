/*
 * Requests audio.getPopular under the audio key; site mode adds act and al parameters, and a
 * missing session raises no ClientErrorException.
 */
package me.belratro.request;

import me.ads.user.AudioFile;

public class PopularAudioRequest extends LocalListTask<AudioFile> {
    public PopularAudioRequest() {
        super("audio.getPopular", "audio");
        if (!allowRedirect) {
            params.put("act", "get_popular");
            params.addParam("al", 1);
        }
        failOnEmpty = false;
    }
}

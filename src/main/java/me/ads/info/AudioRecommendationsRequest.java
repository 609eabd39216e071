/*
 * Requests recommended tracks as a local list; without redirect it also sends
 * act=get_recommendations and al=1.
 */
package me.ads.info;

import me.ads.user.AudioFile;
import me.belratro.request.LocalListTask;

public class AudioRecommendationsRequest extends LocalListTask<AudioFile> {

    public AudioRecommendationsRequest() {
        super("audio.getRecommendations", "audio");
        if (!allowRedirect) {
            params.addParam("act", "get_recommendations");
            params.addParam("al", 1);
        }
    }
}

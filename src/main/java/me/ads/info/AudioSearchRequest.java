/*
 * Runs an audio search through SearchTask with audio.search; the no-argument constructor passes a
 * null query.
 */
package me.ads.info;

import me.ads.user.AudioFile;
import me.belratro.request.SearchTask;

public class AudioSearchRequest extends SearchTask<AudioFile> {

    private AudioSearchRequest(String query, Integer autoComplete, Integer lyrics, Integer performerOnly) {
        super(query, "audio.search", "search");
        // Without redirect both parameter sets, params and params2, carry the audio section.
        if (!allowRedirect) {
            params.addParam("c[section]", "audio");
            params2.addParam("c[section]", "audio");
        }
    }

    public AudioSearchRequest(String query) {
        this(query, null, null, null);
    }

    public AudioSearchRequest() {
        this(null, null, null, null);
    }
}

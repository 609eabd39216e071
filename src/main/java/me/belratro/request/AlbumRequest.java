/*
 * Audio-get request for a single album, given only its id.
 */
package me.belratro.request;

import me.ads.info.AudioGetRequest;

public class AlbumRequest extends AudioGetRequest {
    public AlbumRequest(long id) {
        super(null, null, id);
    }
}

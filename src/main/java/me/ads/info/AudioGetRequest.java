/*
 * Loads audio tracks through AlbumItemsTask by owner, group or album, or in album mode with no ids
 * when built with no arguments.
 */
package me.ads.info;

import me.ads.user.AudioFile;
import me.belratro.request.AlbumItemsTask;

public class AudioGetRequest extends AlbumItemsTask<AudioFile> {

    private AudioGetRequest(Boolean isAlbum, Long uid, Long gid, Long albumId) {
        super(isAlbum, uid, gid, albumId, "audio.get", "audio");
        // Without redirect the request also carries act=load_audios_silent and al=1.
        if (!allowRedirect) {
            params.addParam("act", "load_audios_silent");
            params.addParam("al", 1);
        }
    }

    public AudioGetRequest(Long ownerId, Long gid, Long albumId) {
        this(null, ownerId, gid, albumId);
    }

    public AudioGetRequest() {
        this(true, null, null, null);
    }
}

/*
 * Loads videos through AlbumItemsTask by user, group or album; the no-argument form asks in album
 * mode with no ids and no section.
 */
package me.ads.info;

import me.ads.user.VideoFile;
import me.belratro.request.AlbumItemsTask;

public class VideoGetRequest extends AlbumItemsTask<VideoFile> {

    private VideoGetRequest(Boolean isAlbum, Long uid, Long gid, Long albumId) {
        super(isAlbum, uid, gid, albumId, "video.get", null);
    }

    public VideoGetRequest(Long userId, Long groupId, Long albumId) {
        this(null, userId, groupId, albumId);
    }

    public VideoGetRequest(){
        this(true, null, null, null);
    }
}

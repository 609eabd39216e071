/*
 * Lists video albums through OwnerListTask with video.getAlbums, passing no section name and no
 * offset, owner or count.
 */
package me.ads.info;

import me.belratro.request.OwnerListTask;

public class VideoAlbumsRequest extends OwnerListTask {

    private VideoAlbumsRequest(Integer offset, Integer uid, Integer gid, Integer count) {
        super(offset, uid, gid, count, "video.getAlbums", null);
    }

    public VideoAlbumsRequest(){
        this(null, null, null, null);
    }
}

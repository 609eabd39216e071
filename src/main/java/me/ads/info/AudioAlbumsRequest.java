/*
 * Lists audio albums through OwnerListTask with audio.getAlbums; the public constructor leaves
 * offset, owner and count unset.
 */
package me.ads.info;

import me.belratro.request.OwnerListTask;
import me.belratro.request.PlainRequest;

public class AudioAlbumsRequest extends OwnerListTask {

    public AudioAlbumsRequest() {
        this(null, null, null, null);
    }

    private AudioAlbumsRequest(Integer offset, Integer uid, Integer gid, Integer count) {
        super(offset, uid, gid , count,"audio.getAlbums", "audio");
        // Without redirect, the parameters the superclass set are replaced wholesale by an empty
        // PlainRequest set.
        if (!allowRedirect) params = new PlainRequest().getParams();
    }
}

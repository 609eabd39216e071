package me.belratro.request;

import java.util.ArrayList;
import java.util.List;

import me.ads.user.MediaFile;
import me.ads.user.MediaList;
import me.ads.user.VideoFile;

/**
 * The audio or video of an owner, a group or an album; without any of them, the user's own.
 */
public class AlbumItemsTask<T extends MediaFile> extends LocalListTask<T> {

    public AlbumItemsTask(Boolean isAlbum, Long uid, Long gid, Long albumId, String apiMethod, String siteMethod) {
        super(apiMethod, siteMethod);
        // A group owns its media under its negated id.
        params.addParam(OWNER_ID, uid != null ? uid : gid != null ? -gid : null);
        params.addParam("album_id", albumId);
    }

    /**
     * The saved items of this media type whose files are still on the device.
     */
    @SuppressWarnings("unchecked")
    public MediaList<T> readSavedItems() {
        List<T> items = new ArrayList<>();
        for (MediaFile item : readSaved()) {
            if (item instanceof VideoFile == isVideo()) {
                resolveFile(item);
                if (item.hasFile())
                    items.add((T) item);
            }
        }
        MediaList<T> list = new MediaList<>(items.size());
        list.addAll(items);
        return list;
    }
}

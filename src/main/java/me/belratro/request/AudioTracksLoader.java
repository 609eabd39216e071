/*
 * List task whose compute returns the audio list that fetchList builds, through loadItems.
 */
package me.belratro.request;

import me.ads.user.AudioFile;
import me.ads.user.MediaList;

public class AudioTracksLoader extends LocalListTask {
    @Override
    public Object compute() {
        return loadItems();
    }

    @Override
    public MediaList<AudioFile> loadItems() {
        return fetchList();
    }
}

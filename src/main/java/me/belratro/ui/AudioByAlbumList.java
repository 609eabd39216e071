/*
 * Audio list of a group's tracks, requested by group id and titled with the group's title.
 */
package me.belratro.ui;

import me.ads.info.AudioGetRequest;
import me.belratro.model.Group;

public class AudioByAlbumList extends AudioPlayer {

    public AudioByAlbumList(Group group) {
        initWithTitle(group.getTitle(), new AudioGetRequest(null, group.getId(), null));
    }
}

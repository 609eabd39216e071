/*
 * Video list for a group, requested by group id and titled with the group's title.
 */
package me.belratro.ui;

import me.ads.info.VideoGetRequest;
import me.belratro.model.Group;

public class VideosByAlbumList extends VideoList {

    public VideosByAlbumList(Group group) {
        initWithTitle(group.getTitle(), new VideoGetRequest(null, group.getId(), null));
    }
}

/*
 * Video list of one friend's videos, requested by the friend's id and titled after them.
 */
package me.belratro.ui;

import me.ads.info.VideoGetRequest;
import me.belratro.model.Friend;

public class VideosByOwnerList extends VideoList {

    public VideosByOwnerList(Friend friend) {
        initWithTitle(friend.getTitle(), new VideoGetRequest(friend.getId(), null, null));
    }
}

/*
 * Audio list of one friend's tracks, requested with the friend's id as owner and titled after
 * them.
 */
package me.belratro.ui;

import me.ads.info.AudioGetRequest;
import me.belratro.model.Friend;

public class AudioByOwnerList extends AudioPlayer {

    public AudioByOwnerList(Friend friend) {
        initWithTitle(friend.getTitle(), new AudioGetRequest(friend.getId(), null, null));
    }
}

/*
 * A group as a media item titled with its name.
 */
package me.belratro.model;

import me.ads.user.MediaItem;

public class Group extends MediaItem {
    private static final long serialVersionUID = 1L;

    public Group(long id, String name) {
        super(id, name);
    }
}

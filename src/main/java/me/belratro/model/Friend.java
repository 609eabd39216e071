/*
 * A friend as a media item titled with the first and last name joined by a space.
 */
package me.belratro.model;

import me.ads.user.MediaItem;

public class Friend extends MediaItem {
    private static final long serialVersionUID = 1L;

    public Friend(long id, String firstName, String lastName) {
        super(id, firstName + " " + lastName);
    }
}

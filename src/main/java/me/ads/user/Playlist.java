package me.ads.user;

/**
 * An album of audio or video.
 */
public class Playlist extends MediaItem {
    private static final long serialVersionUID = 1L;

    public Playlist(long id, String title) {
        super(id, title);
    }
}

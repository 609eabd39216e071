/*
 * Represents an audio track with an artist and a track name on top of the shared media file data.
 * When built from catalogue fields, it joins artist and track into the title. When built from a
 * local file, it splits the file's title back into the two parts. Its output directory is the
 * music folder from Preferences, read once and kept in a static field that all instances share.
 */
package me.ads.user;

import java.io.File;
import java.io.Serializable;

import me.belratro.activity.Preferences;

public class AudioFile extends MediaFile implements Serializable {
    private static final String DASH = " - ";

    private static final long serialVersionUID = 1L;
    private static File defaultDirectory;

    private String artist;
    private String track;
    /**
     * Holds the album id passed to the first constructor and returned by getAlbumId; it stays 0
     * under the other two constructors.
     */
    private long offset;
    private long position;

    public AudioFile(long id, String artist, String track, int durationSeconds, String uriString, long position, long albumId) {
        // The album id is set after delegating; parentId is null in this form.
        this(id, null, artist, track, durationSeconds, uriString, position);
        this.offset = albumId;
    }

    public AudioFile(long id, Long parentId, String artist, String track, int durationSeconds, String uriString, long position) {
        super(artist + DASH + track, uriString, durationSeconds, id, parentId);
        this.track = track;
        this.artist = artist;
        this.position = position;
    }

    public AudioFile(File file) {
        super(file);

        // A title such as "Artist - Song" gives artist "Artist" and track "Song"; without the
        // separator, the whole title becomes the track and artist stays null.
        if (title.contains(DASH)) {
            String[] split = title.split(DASH);
            this.artist = split[0];
            this.track = split[1];
        } else {
            track = title;
        }

    }

    public String getArtist() {
        return artist;
    }

    public long getAlbumId() {
        return offset;
    }

    public String getTrack() {
        return track;
    }

    public String getPath() {
        return file.getPath();
    }

    @Override
    public File getDirectory() {
        return getDefaultDirectory();
    }

    public static File getDefaultDirectory() {
        if (defaultDirectory == null) defaultDirectory = Preferences.getMusicFolder();
        return defaultDirectory;
    }
}

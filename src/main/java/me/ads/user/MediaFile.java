/*
 * Base for playable or downloadable media that holds a local file, a remote uri string, or both,
 * with a duration in milliseconds. Playback prefers the local file and otherwise parses the uri
 * string. buildOutputFile joins the subclass's getDirectory with a cleaned title and an extension
 * picked from the concrete type. The static parseDuration and instance formatDuration convert
 * between clock strings and numbers.
 */
package me.ads.user;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;

import org.apache.commons.lang3.ArrayUtils;

public abstract class MediaFile extends MediaItem {
    private static final long serialVersionUID = 1L;

    File file;
    private String uriString;
    protected Integer duration;
    private Long parentId;

    MediaFile(String title, String uriString, int duration, long id, Long parentId) {
        super(id, title);
        // Callers pass whole seconds and the field keeps milliseconds, so 125 becomes 125000, the
        // unit formatDuration reads.
        this.duration = duration * 1000;
        this.uriString = uriString;
        this.parentId = parentId;
    }

    MediaFile(File file) {
        // The id is the file's hash code and the title drops the name's last four characters, so
        // "song.mp3" gives "song"; duration and uri string stay null.
        super((long) file.hashCode(), file.getName().substring(0, file.getName().length() - 4));
        this.file = file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean hasFile() {
        return file != null;
    }

    public void setUriString(String uriString) {
        this.uriString = uriString;
    }

    public String getUriString() {
        return uriString;
    }

    public Uri getFileUri() {
        return Uri.fromFile(file);
    }

    public Uri getPlayUri() {
        return hasFile() ? getFileUri() : getUri();
    }

    public File getFile() {
        return file;
    }

    public File buildOutputFile() {
        String name = title;

        // Characters that are not allowed in file names
        String invalidChars = "\"*/:<>?\\|+,.;=[]";
        // Control characters 0 through 31, and 127 below, join the stripped set, which already
        // includes the dot.
        for (int i = 0; i < 32; i ++) {
            invalidChars += (char) i;
        }
        invalidChars += (char) 127;

        for (char invalidChar : invalidChars.toCharArray())
            name = name.replace("" + invalidChar, "");

        name = name.trim();
        // A title left empty after stripping and trimming is replaced by the current time in
        // milliseconds, so the file still gets a name.
        if (name.equals(""))
            name += Long.toString(System.currentTimeMillis());

        String extension = null;
        if (this instanceof VideoFile) {
            extension = "mp4";
        } else if (this instanceof AudioFile) {
            extension = "mp3";
        }

        // Keep the full file name within 128 characters
        int diff = (name + "." + extension).length() - 128;
        // For example, a 130-character name with ".mp3" is 134 long, so diff is 6 and the name is
        // cut to 124 characters.
        if (diff > 0)
            name = name.substring(0, name.length() - diff);

        return new File(getDirectory(), name + "." + extension);
    }

    public abstract File getDirectory();

    public Integer getDuration() {
        return duration;
    }

    public String formatDuration() {
        String result = "";
        // Seconds are rounded to the nearest whole one, carrying into minutes and hours. For
        // example, 125600 ms gives "2:06", 59600 ms gives "1:00", and 3725000 ms gives "1:02:05".
        int rounded = duration + 500;
        int seconds = (rounded % 60000) / 1000;
        int minutes = (rounded / 60000) % 60;
        int hours = rounded / (1000 * 60 * 60);
        if (hours != 0) {
            result += hours + ":";
            if (minutes < 10) {
                result += "0";
            }
        }
        result += minutes + ":";
        if (seconds < 10) {
            result += "0";
        }
        result += seconds;

        return result;
    }

    /**
     * Reads fields from the right as seconds, minutes and hours: "1:02:05" gives 5 + 2*60 + 1*3600
     * = 3725; empty fields, like the first in ":30", are skipped.
     */
    public static int parseDuration(String duration) {
        String[] units = duration.split(":");
        ArrayUtils.reverse(units);

        int result = 0;
        for (int i = 0; i < units.length; i ++) {
            if (!units[i].equals(""))
                result += Integer.parseInt(units[i]) * Math.pow(60d, i);
        }

        return result;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCacheKey() {
        // Parent 5 and id 42 give "5_42"; a null parent id is written as "null".
        return parentId + "_" + getId();
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public MediaMetadataRetriever createMetadataRetriever() {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(file.getPath());

        return mediaMetadataRetriever;
    }

    public Uri getUri() {
        return Uri.parse(uriString);
    }
}

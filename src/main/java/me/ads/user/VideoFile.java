/*
 * Represents a video with a thumbnail url and a page url on top of the shared media file data. Its
 * output folder is the movies folder from Preferences, cached in a static field. The url's host
 * decides the domain name that isVkSource checks.
 */
package me.ads.user;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.Serializable;

import me.belratro.activity.Preferences;

public class VideoFile extends MediaFile implements Serializable {
    private static final long serialVersionUID = 1L;
    private static File defaultDirectory;

    private String quality;
    private String url;

    public VideoFile(long id, long parentId, String title, String uriString, int durationSeconds, String thumbnailUrl,
                     String url) {
        super(title, uriString, durationSeconds, id, parentId);
        // The thumbnailUrl argument is stored in quality and returned by getThumbnailUrl.
        this.quality = thumbnailUrl;
        this.url = url;
    }

    public VideoFile(File file) {
        super(file);
    }

    public Intent createViewIntent()  {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getPlayUri(), "video/*");

        return intent;
    }

    public boolean hasUriString() {
        return getUriString() != null;
    }

    public String getThumbnailUrl() {
        return quality;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isVkSource() {
        // True when there is no url, when a local file is set, or when the domain part contains
        // "vk".
        return getDomainName() == null || hasFile() || getDomainName().contains("vk");
    }

    // Second-level part of the url's host name
    public String getDomainName() {
        if (url == null || url.isEmpty())
            return null;

        String[] hostNameParts = Uri.parse(url).getHost().split("\\.");
        return hostNameParts[hostNameParts.length - 2];
    }

    @Override
    public File getDirectory() {
        return getDefaultDirectory();
    }

    public static File getDefaultDirectory() {
        if (defaultDirectory == null) defaultDirectory = Preferences.getMoviesFolder();
        return defaultDirectory;
    }
}

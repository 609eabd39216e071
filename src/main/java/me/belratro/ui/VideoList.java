/*
 * Types ObservableList to VideoFile and adds nothing else; the video lists extend it.
 */
package me.belratro.ui;

import me.ads.user.VideoFile;

public abstract class VideoList extends ObservableList<VideoFile> {
}

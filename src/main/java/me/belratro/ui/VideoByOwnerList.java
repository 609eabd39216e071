/*
 * Video list for one Playlist, titled after it and loaded by a VideoGetRequest with the playlist
 * id as album.
 */
package me.belratro.ui;

import android.content.Context;

import me.ads.info.VideoGetRequest;
import me.ads.user.Playlist;

public class VideoByOwnerList extends VideoList {

    public VideoByOwnerList(Context context, Playlist playlist) {
        init(context, playlist.getTitle(), new VideoGetRequest(null, null, playlist.getId()));
    }
}

/*
 * Audio playlist for one album, titled after the Playlist and loaded by an AlbumRequest on its id.
 */
package me.belratro.ui;

import android.content.Context;

import me.ads.user.Playlist;
import me.belratro.request.AlbumRequest;

public class AudioAlbumList extends AudioPlaylist {

    public AudioAlbumList(Context context, Playlist playlist){
        init(context, playlist.getTitle(), new AlbumRequest(playlist.getId()));
    }
}

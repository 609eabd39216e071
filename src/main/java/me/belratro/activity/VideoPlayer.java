package me.belratro.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.georgiy.hardon.R;

/**
 * Plays the intent's data URI and keeps the playback position across pause and resume in this
 * activity's own preferences.
 */
public class VideoPlayer extends Activity {
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private VideoView videoView;
    private MediaController mediaController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getPreferences(MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // Resetting on a new launch makes it start at 0 rather than where a previous video
        // stopped; a recreated activity keeps its position.
        if (savedInstanceState == null) {
            preferencesEditor.putInt("position", 0);
            preferencesEditor.commit();
        }

        setContentView(R.layout.a_video_player);

        Uri uri = getIntent().getData();
        videoView = (VideoView) findViewById(R.id.video);
        videoView.setVideoURI(uri);

        mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs right after onCreate, so a new launch seeks to 0.
        videoView.seekTo(preferences.getInt("position", 0));
        videoView.start();
        mediaController.show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        preferencesEditor.putInt("position", videoView.getCurrentPosition());
        // commit writes synchronously, so the position is stored before the activity can be
        // killed.
        preferencesEditor.commit();
    }
}

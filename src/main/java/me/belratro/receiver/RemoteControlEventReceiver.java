/*
 * Passes media-button broadcasts to MusicService.handleMediaKey with the receiving context; it
 * ignores any other action.
 */
package me.belratro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.belratro.service.MusicService;

/**
 * Media buttons below API 21, handed to the player.
 */
public class RemoteControlEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
            MusicService.handleMediaKey(context, intent);
    }
}

/*
 * Adds nothing to AudioPlayer; the all, album, popular, saved and suggested audio lists extend it.
 */
package me.belratro.ui;

public abstract class AudioPlaylist extends AudioPlayer {
}

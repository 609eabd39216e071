/*
 * Plays audio through one MediaPlayer on behalf of whichever AudioPlayer last notified it as an
 * Observer. update turns each playback, seek or volume event into MediaPlayer calls, wake-lock and
 * progress-timer changes, a playback-state report, and a media notification. On Lollipop and later
 * the state goes to a MediaSessionCompat; earlier versions use a RemoteControlClient. Intents from
 * notification actions and media keys, plus the MediaPlayer's prepared, completion and error
 * callbacks, are all passed on to the AudioPlayer, whose next notification drives update again.
 * The Stopped state releases everything and stops the service.
 */
package me.belratro.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.view.KeyEvent;

import com.georgiy.hardon.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import me.ads.App;
import me.ads.LockManager;
import me.ads.Logger;
import me.ads.RepeatingTask;
import me.belratro.activity.MainActivity;
import me.belratro.receiver.RemoteControlEventReceiver;
import me.ads.task.HttpRequest;
import me.belratro.ui.AudioPlayer;
import me.ads.user.AudioFile;

public class MusicService extends BoundService implements Observer
{
	// used to send intent to MusicService
	public static final String
			ACTION_TOGGLE_PLAYBACK = App.getPackage() + ".action.TOGGLE_PLAYBACK",
			ACTION_PLAY = App.getPackage() + ".action.PLAY",
			ACTION_PAUSE = App.getPackage() + ".action.PAUSE",
			ACTION_NEXT = App.getPackage() + ".action.SKIP",
			ACTION_PREV = App.getPackage() + ".action.REWIND";

	/**
	 * The current time, truncated to int, is used as the id. Both startForeground and notify use
	 * it, so the paused notification replaces the playing one.
	 */
	private int notificationId = (int) System.currentTimeMillis();
	private MediaPlayer player = new MediaPlayer();
	/**
	 * Set only in update. onStartCommand, the player listeners and the receivers all assume an
	 * AudioPlayer has already notified this service.
	 */
	private AudioPlayer playback;

	public MusicService() {
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Returning true marks the error as handled, so MediaPlayer does not go on to call the
		// completion listener.
		player.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				playback.onError(what, extra);
				return true;
			}
		});
		// Reached after prepareAsync in the Preparing branch of update.
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp) {
				playback.forcePlay();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp) {
				playback.next();
			}
		});
		// Stored so that the progress timer can report it with position and duration.
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
		{
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				bufferPercent = percent;
			}
		});
	}

	@Override
	public void onCreate() {
		// Listen for the audio changing "outputs"
		registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

		// Clear any possible elements from notification bar
		stopForeground(true);

		// Create a new MediaSession
		mediaSession = new MediaSessionCompat(this, MusicService.class.getName());

		// Media buttons delivered to the session are turned into service intents, so they take the
		// same path as notification actions.
		mediaSession.setCallback(new MediaSessionCompat.Callback() {
			@Override
			public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
				handleMediaKey(getApplicationContext(), mediaButtonEvent);

				// Return true if the event has been handled
				return true;
			}
		});

		mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		mediaSession.setActive(true);

		// Only the supported actions are set here; update sets the state on this same builder each
		// time.
		stateBuilder = new PlaybackStateCompat.Builder()
				.setActions(
						PlaybackStateCompat.ACTION_PLAY_PAUSE |
								PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
								PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
				);

		// audioManager, receiverName and remoteClient are set only on this branch. Every use of
		// them in update and onSuccess sits under the same version test.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			//We need to make sure we receive certain events even if our app is not in focus.
			//To accomplish that, we register on the AudioManager. Then we must declare a new
			//receiver to react to those events when they occur.
			receiverName = new ComponentName(this, RemoteControlEventReceiver.class);

			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(receiverName);

			PendingIntent buttonReceiverIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);
			remoteClient = new RemoteControlClient(buttonReceiverIntent);

			/* Flags for the media transport control that this client supports.
			 * Note that the actual implementation of these remote control functions
			 * needs to be done elsewhere via a RemoteControlEventReceiver.*/
			remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			remoteClient.setTransportControlFlags(
					RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
							RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
							RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
			audioManager.registerRemoteControlClient(remoteClient);
		}
	}

	/**
	 * Called when we receive an Intent. When we receive an intent sent to us via
	 * startService(), this is the method that gets called. So here we react appropriately
	 * depending on the Intent's action, which specifies what is being requested of us.
	 * <p/>
	 * We handle:
	 * MusicService.ACTION_TOGGLE_PLAYBACK: Start/Pause playback.
	 * MusicService.ACTION_PLAY: Start playback.
	 * MusicService.ACTION_PAUSE: Pause playback.
	 * MusicService.ACTION_NEXT: Go to next track.
	 * MusicService.ACTION_PREV: Go to previous track.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		// Only the five actions below do anything; any other action is ignored.
		if (action != null) {
			if (action.equals(ACTION_TOGGLE_PLAYBACK)) {
				playback.togglePlayback();
			} else {
				if (action.equals(ACTION_PLAY)) {
					playback.play();
				} else {
					if (action.equals(ACTION_PAUSE)) {
						playback.pause();
					} else {
						if (action.equals(ACTION_NEXT)) {
							playback.next();
						} else {
							if (action.equals(ACTION_PREV)) {
								playback.previous();
							}
						}
					}
				}
			}
		}

		// Not restarted by the system if killed
		return START_NOT_STICKY;
	}

	/*
	 * logic for handling hardware media keys
	 */
	public static void handleMediaKey(Context context, Intent event) {

		KeyEvent keyEvent = event.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		// Only key-down is handled, so a press and release act once.
		if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyEvent.getKeyCode()) {
				// The headset hook button and play/pause both toggle playback.
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					context.startService(new Intent(MusicService.ACTION_TOGGLE_PLAYBACK, null, context, MusicService.class));
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					context.startService(new Intent(MusicService.ACTION_NEXT, null, context, MusicService.class));
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					context.startService(new Intent(MusicService.ACTION_PREV, null, context, MusicService.class));
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					context.startService(new Intent(MusicService.ACTION_PLAY, null, context, MusicService.class));
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					context.startService(new Intent(MusicService.ACTION_PAUSE, null, context, MusicService.class));
					break;
			}
		}
	}

	public AudioPlayer getPlayback() {
		return playback;
	}

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			//pause audio on ACTION_AUDIO_BECOMING_NOISY
			String action = intent.getAction();
			if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// Pauses only when audio is actually playing, so an unplugged headset does not
				// disturb a paused player.
				if (player.isPlaying()) {
					playback.pause();
				}
			}
		}
	};

	private LockManager wakeLock = new LockManager();

	/**
	 * Each tick passes position, duration and buffer percent to the AudioPlayer. It is started on
	 * Playing and stopped on Paused, Stopped and Preparing.
	 */
	private RepeatingTask progressTimer = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			playback.updateProgress(player.getCurrentPosition(), player.getDuration(), bufferPercent);
		}
	}, 1);

	@Override
	public void update(Observable audio, Object event) {

		// When a different AudioPlayer notifies, the previous one is detached and paused first, so
		// only one drives the single MediaPlayer.
		if (playback != audio) {
			if (playback != null) {
				playback.deleteObserver(this);
				playback.pause();
			}
			playback = (AudioPlayer) audio;
		}

		switch ((AudioPlayer.PlaybackEvent) event) {
			case PLAYBACK:
				switch (playback.getState()) {
					case Playing:
						Logger.log("start MediaPlayer");
						wakeLock.acquire();

						startProgressTimer();

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							// The position is stamped with elapsedRealtime and a speed of 1.0, so
							// the session can advance the position between updates.
							mediaSession.setPlaybackState(
									stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, player.getCurrentPosition(), 1.0f, SystemClock.elapsedRealtime())
											.build()
							);
						} else {
							// Re-registered on every Playing event before Lollipop, so this app
							// keeps receiving media buttons.
							audioManager.registerMediaButtonEventReceiver(receiverName);
							remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
						}

						player.start();
						break;
					case Paused:
						// The notification is removed only before Lollipop; otherwise it stays,
						// and the call to showNotification below reposts it with notify.
						stopForeground(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);

						wakeLock.release();
						stopProgressTimer();

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							mediaSession.setPlaybackState(
									stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, player.getCurrentPosition(), 0f, SystemClock.elapsedRealtime())
											.build()
							);
						} else {
							remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
						}

						player.pause();
						break;
					// After this branch the MediaPlayer is released, and on Lollipop and later so
					// is the session, so this instance cannot play again. The showNotification
					// call below does nothing for Stopped.
					case Stopped:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							mediaSession.release();
						} else {
							remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
							audioManager.unregisterMediaButtonEventReceiver(receiverName);
							audioManager.unregisterRemoteControlClient(remoteClient);
						}

						playback.deleteObserver(this);

						unregisterReceiver(noisyReceiver);

						wakeLock.release();
						stopProgressTimer();
						player.release();
						stopSelf();
						break;
					case Preparing:
						wakeLock.release();
						stopProgressTimer();

						// MediaPlayer accepts setDataSource only in its idle state, which reset
						// returns it to.
						player.reset();

						playback.setProgress(0);
						playback.setSecondaryProgress(0);

						try {
							// A source that fails to open stops playback as a player error does.
							player.setDataSource(this, playback.getCurrentTrack().getPlayUri());
						} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
							e.printStackTrace();
							playback.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
							// Returning here skips the metadata load and the showNotification call
							// below.
							return;
						}

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							mediaSession.setPlaybackState(
									stateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING, player.getCurrentPosition(), 0, SystemClock.elapsedRealtime())
											.build()
							);
						} else {
							remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
						}

						// Returns at once; the prepared listener continues playback.
						player.prepareAsync();

						new HttpRequest<Void>()
						{
							private Bitmap cover;
							private String title;
							private String artist;
							private String album;
							private Bitmap scaled;

							@Override
							public void performRequest() throws IOException {
								MediaMetadataRetriever retriever = new MediaMetadataRetriever();
								AudioFile track = playback.getCurrentTrack();

								try {
									if (track.hasFile()) {
										// Files with a local path are read directly; otherwise the
										// URI string is opened with no extra headers.
										retriever.setDataSource(track.getPath());
									} else {
										retriever.setDataSource(track.getUriString(), new HashMap<String, String>());
									}

									title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
									artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
									album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
									byte[] rawArt = retriever.getEmbeddedPicture();

									if (rawArt != null) {
										BitmapFactory.Options bfo = new BitmapFactory.Options();
										cover = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, bfo);
										int imageHeight = bfo.outHeight;
										int imageWidth = bfo.outWidth;
										// The target is 128 dp on Lollipop and later and 64 dp
										// before, converted to pixels. At density 2.0 on Lollipop
										// that is 256 px.
										int size = (int) (
												(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 128 : 64)
														* MusicService.this.getResources().getDisplayMetrics().density);
										// Lollipop and later measure the shorter side, earlier
										// versions the longer side.
										int max = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
												Math.min(imageHeight, imageWidth) :
												Math.max(imageHeight, imageWidth);
										int inSampleSize;

										// largest power-of-two subsampling that keeps the image above the target size
										for (inSampleSize = 1; max / inSampleSize / 2 > size; inSampleSize *= 2)
											;
										if (inSampleSize != 1) {
											bfo.inSampleSize = inSampleSize;

											// Only the notification icon gets the smaller bitmap;
											// the session and remote-client metadata use the
											// full-size cover.
											scaled = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, bfo);
										} else {
											scaled = cover;
										}
									}
								} catch (RuntimeException ex) {
									Logger.log(ex);
								}

								if (artist == null) artist = track.getArtist();
								if (title == null) title = track.getTrack();

								// Runs after the catch, so the retriever is released even after a
								// failed read.
								retriever.release();
							}

							@Override
							protected void onSuccess(Void result) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									// showNotification reads these back from the session's
									// controller on Lollipop and later.
									mediaSession.setMetadata(
											new MediaMetadataCompat.Builder()
													.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cover)
													.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
													.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
													.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
													.build());
								} else {
									remoteClient.editMetadata(true)
											.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, artist + (album == null ? "" : " - " + album))
											.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title)
											.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, cover)
											.apply();

									// Kept in a field because showNotification reads metadata from
									// here, not from the session, before Lollipop.
									metadata = new MediaMetadataCompat.Builder()
											.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cover)
											.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
											.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
											.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
											.build();
								}

								// With no embedded art, scaled is null, so showNotification
								// substitutes a default drawable instead of the previous track's
								// art.
								albumArt = scaled;

								// During Preparing the earlier showNotification posts nothing. The
								// notification with this metadata appears here if the state is
								// Playing or Paused by then, or at the next Playing event.
								showNotification();
							}
						}.run();
						break;
				}
				showNotification();
				break;
			case SEEK:
				player.seekTo(playback.getProgress());
				break;
			case VOLUME:
				float volume = playback.getVolume();
				// The same level is applied to the left and right channels.
				player.setVolume(volume, volume);
				break;
		}
	}

	private MediaSessionCompat mediaSession;
	private RemoteControlClient remoteClient;
	private AudioManager audioManager;
	private ComponentName receiverName;
	private Bitmap albumArt;
	private MediaMetadataCompat metadata;
	private int bufferPercent;
	private PlaybackStateCompat.Builder stateBuilder;

	/**
	 * Posts only for Playing or Paused. Playing makes the service foreground, while Paused updates
	 * the same notification id without foreground status.
	 */
	private void showNotification() {
		PendingIntent contentIntent = null;

		switch (playback.getState()) {
			case Playing:
			case Paused:
				Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
				notificationIntent.setAction("me.belratro.action.RESTORE_PLAYLIST");
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// A time-based request code gives each content intent its own PendingIntent.
				contentIntent = PendingIntent.getActivity(
						getApplicationContext(),
						(int) System.currentTimeMillis(),
						notificationIntent,
						0
				);

				String artist = null, track = null, album = null;
				// The metadata source follows the same split as onSuccess: the session's
				// controller on Lollipop and later, the metadata field before.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaSession.getController().getMetadata() != null) {
					MediaMetadataCompat metadata = mediaSession.getController().getMetadata();

					artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
					track = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
					album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
				} else if (metadata != null) {
					artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
					track = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
					album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
				}

				if (albumArt == null)
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.dummy_album_art);
					} else {
						albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
					}

				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setContentTitle(track) // название трека
						.setContentText(artist) // имя исполнителя
						.setSubText(album) // альбом
						.setContentIntent(contentIntent)
						.setSmallIcon(R.drawable.play_notification)
						.setLargeIcon(albumArt)
						.setShowWhen(false);

				builder.setStyle(new NotificationCompat.MediaStyle()
						.setMediaSession(mediaSession.getSessionToken())
						.setShowActionsInCompactView(1, 2));

				builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
						.addAction(android.R.drawable.ic_media_previous, "prev", buildActionIntent(ACTION_PREV))
						.addAction(playback.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, "playpause", buildActionIntent(ACTION_TOGGLE_PLAYBACK))
						.addAction(android.R.drawable.ic_media_next, "next", buildActionIntent(ACTION_NEXT));

				Notification notification = builder.build();

				switch (playback.getState()) {
					case Playing:
						startForeground(notificationId, notification);
						break;
					case Paused:
						((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
								.notify(notificationId, notification);
						break;
				}
				break;
		}
	}

	private PendingIntent buildActionIntent(String action) {
		Intent intent = new Intent(action);
		intent.setClass(getApplicationContext(), MusicService.class);
		// The intent's action selects the command in onStartCommand; the request code is taken
		// from the current time.
		return PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), intent, 0);
	}

	private void startProgressTimer() {
		progressTimer.start();
	}

	private void stopProgressTimer() {
		progressTimer.stop();
	}
}

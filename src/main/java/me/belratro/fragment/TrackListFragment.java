/*
 * Audio track list whose rows show play state for the current track and a computed bitrate label.
 * Bitrates are cached per item key: a 0 entry is written before a size lookup starts, and the
 * lookup result replaces it and refreshes the list. The adapter watches the player and redraws
 * only on playback and list events.
 */
package me.belratro.fragment;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.georgiy.hardon.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Observable;

import me.ads.Logger;
import me.belratro.ui.AudioPlayer;
import me.belratro.ui.ObservableList;
import me.ads.user.AudioFile;
import me.ads.task.HttpRequest;

public class TrackListFragment extends MediaListFragment2<AudioFile>
{
	public static final String TAG = TrackListFragment.class.getName();

	class TrackAdapter extends MediaListFragment2<AudioFile>.MediaAdapter<HashMap<String, Long>>
	{
		private AudioPlayer player;
		/**
		 * One progress bar serves the whole adapter and is moved into the current row while that
		 * track is preparing.
		 */
		private ProgressBar progressBar;

		TrackAdapter()
		{
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
			progressBar = new ProgressBar(activity);
			progressBar.setLayoutParams(lp);
		}

		@Override
		protected HashMap<String, Long> createCache()
		{
			return new HashMap<>();
		}

		@Override
		@SuppressLint("SetTextI18n")
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View itemView = super.getView(position, convertView, parent);
			TrackViewHolder holder = (TrackViewHolder) itemView.getTag();
			AudioFile item = getItemAt(position);

			// Only the player's current row gets the progress bar or the play/pause icon and a
			// bound seek bar. Recycled rows are reset to the play icon with the seek bar hidden.
			if (player.getCurrentIndex() == position)
			{
				if (player.isPreparing())
					showProgress(itemView);
				else
				{
					showPlayButton(itemView);
					holder.playButton.setBackgroundResource(player.isPlaying() ? R.drawable.pause : R.drawable.play);
				}
				holder.seekBar.setVisibility(View.VISIBLE);
				player.bindSeekBar(holder.seekBar);
			}
			else
			{
				showPlayButton(itemView);
				holder.playButton.setBackgroundResource(R.drawable.play);
				holder.seekBar.setVisibility(View.GONE);
			}

			holder.playButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					player.startAt(position);
				}
			});

			int duration = item.getDuration();
			if (duration != 0)
			{
				String key = item.getCacheKey();
				final HashMap<String, Long> cache = getCache();
				Long bitrate = cache.get(key);
				// A 0 entry marks a lookup still in progress and a negative entry marks a failure;
				// both hide the label.
				if (bitrate != null)
				{
					if (bitrate > 0)
					{
						holder.labelView.setVisibility(View.VISIBLE);
						holder.labelView.setText("" + bitrate);
					}
					else
						holder.labelView.setVisibility(View.GONE);
				}
				else
				{
					cache.put(key, 0l);
					holder.labelView.setVisibility(View.GONE);

					new HttpRequest<Long>()
					{
						@Override
						public Long compute()
						{
							Long size;
							if (item.hasFile())
								size = item.getFile().length();
							else
							{
								// Lowers this thread's priority so these background size lookups
								// yield to other work.
								Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
								HttpURLConnection connection = null;
								try
								{
									connection = openConnection(item.getUriString());
									// getContentLength returns -1 when the server sends no length.
									size = (long) connection.getContentLength();
								}
								catch (IOException e)
								{
									Logger.log(e);
									size = -1L;
								}
								finally
								{
									if (connection != null)
										connection.disconnect();
								}
							}
							return size;
						}

						@Override
						protected void onSuccess(Long size)
						{
							// Bits divided by duration: 4,000,000 bytes over 200 gives 160,000. A
							// failed size of -1 gives -8/200, which is 0 in long division, so the
							// label stays hidden.
							cache.put(key, size * 8 / duration);
							notifyDataSetChanged();
						}
					}.run();
				}
			}
			else
				holder.labelView.setVisibility(View.GONE);
			return itemView;
		}

		@Override
		public void setSource(ObservableList<AudioFile> source)
		{
			// player is read from the fragment's source field, which must be an AudioPlayer,
			// because getView calls player for every row.
			player = (AudioPlayer) TrackListFragment.this.source;
			super.setSource(source);
		}

		private void showProgress(View itemView)
		{
			swapChild(itemView, progressBar);
		}

		private void showPlayButton(View itemView)
		{
			swapChild(itemView, ((TrackViewHolder) itemView.getTag()).playButton);
		}

		private void swapChild(View itemView, View childToShow)
		{
			// A child that already sits in a layout is left alone; otherwise it replaces the first
			// child of linear_layout.
			if (childToShow.getParent() == null)
			{
				LinearLayout parent = (LinearLayout) itemView.findViewById(R.id.linear_layout);
				parent.removeViewAt(0);
				parent.addView(childToShow, 0);
			}
		}

		@Override
		public void update(Observable observable, Object data)
		{
			AudioPlayer.PlaybackEvent event = (AudioPlayer.PlaybackEvent) data;
			// Events of any other type are dropped here and never reach the base update.
			switch (event)
			{
				case PLAYBACK:
				case LIST:
					super.update(observable, data);
					break;
			}
		}
	}

	static class TrackViewHolder extends ViewHolder
	{
		Button playButton;
		SeekBar seekBar;
	}

	@Override
	public void onDestroy()
	{
		// Removes the adapter as an observer so the source stops notifying it once the fragment is
		// gone.
		if (source != null)
			source.deleteObserver(adapter);
		super.onDestroy();
	}
}

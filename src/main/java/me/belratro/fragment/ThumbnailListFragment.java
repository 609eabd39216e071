/*
 * Video list that shows a thumbnail per row and opens a video on click. Thumbnails live in an
 * LruCache sized from the device memory class. The cache is trimmed under memory pressure through
 * callbacks registered with the activity and removed in onDestroy. A row without a cached image
 * shows a shared stub at once and starts a load, whose result replaces the stub and refreshes the
 * list.
 */
package me.belratro.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.georgiy.hardon.R;

import java.io.IOException;

import me.ads.DebugLog;
import me.belratro.callback.ProgressCallback;
import me.ads.user.VideoFile;
import me.belratro.request.ArtworkLoader;
import me.belratro.request.VideoRequest;

public class ThumbnailListFragment extends MediaListFragment2<VideoFile>
{
	public static final String TAG = ThumbnailListFragment.class.getName();
	/**
	 * Decoded once and shared by every instance; it is shown for thumbnails that are still
	 * loading.
	 */
	private static Bitmap stubBitmap;
	private ComponentCallbacks2 trimCallback;

	static class ThumbViewHolder extends ViewHolder
	{
		ImageView thumbView;
	}

	/**
	 * Shows a modal loading dialog when first retained and dismisses it on last release.
	 */
	abstract class LoadingTask extends ProgressCallback<VideoFile>
	{
		private ProgressDialog progressDialog;

		@Override
		public void onFirstRetain()
		{
			progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.loading), true, false);
		}

		@Override
		public void onLastRelease()
		{
			progressDialog.dismiss();
		}
	}

	class ThumbAdapter extends MediaListFragment2<VideoFile>.MediaAdapter<LruCache<String, Bitmap>>
	{
		@Override
		protected LruCache<String, Bitmap> createCache()
		{
			// getMemoryClass is in megabytes, so this value is in bytes. A 64 MB class gives
			// 67,108,864, and the cache budget is one eighth of that, 8,388,608 bytes, because
			// sizeOf counts each bitmap's bytes.
			final int maxMem = ((ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024;
			final LruCache<String, Bitmap> thumbCache = new LruCache<String, Bitmap>(maxMem / 8)
			{
				@Override
				protected int sizeOf(String key, Bitmap bitmap)
				{
					return bitmap.getByteCount();
				}
			};

			trimCallback = new ComponentCallbacks2()
			{
				private final static String TAG = "ThumbCache";

				@Override
				public void onTrimMemory(int level)
				{
					DebugLog.verbose(TAG, "onTrimMemory() with level=" + level);
					// TRIM_MEMORY_MODERATE and higher levels clear the whole cache. From
					// TRIM_MEMORY_BACKGROUND up to moderate, the cache is cut to half its current
					// byte size, dropping the least recently used entries first.
					if (level >= TRIM_MEMORY_MODERATE)
					{
						DebugLog.verbose(TAG, "evicting entire thumbnail cache");
						thumbCache.evictAll();
					}
					else if (level >= TRIM_MEMORY_BACKGROUND)
					{
						DebugLog.verbose(TAG, "evicting oldest half of thumbnail cache");
						thumbCache.trimToSize(thumbCache.size() / 2);
					}
				}

				@Override
				public void onLowMemory()
				{
				}

				@Override
				public void onConfigurationChanged(Configuration newConfig)
				{
				}
			};
			activity.registerComponentCallbacks(trimCallback);

			return thumbCache;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View itemView = super.getView(position, convertView, parent);
			ThumbViewHolder holder = (ThumbViewHolder) itemView.getTag();
			final VideoFile item = getItemAt(position);

			boolean isVkSource = item.isVkSource();
			holder.labelView.setVisibility(isVkSource ? View.GONE : View.VISIBLE);
			if (!isVkSource)
				holder.labelView.setText(item.getDomainName());

			final String key = item.getCacheKey();
			final LruCache<String, Bitmap> cache = getCache();
			// Putting the stub in first marks the key as loading, so later getView calls for the
			// same row show the stub instead of starting another load.
			if (cache.get(key) == null)
			{
				if (stubBitmap == null)
					stubBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.stub);
				cache.put(key, stubBitmap);

				new ArtworkLoader(item.getThumbnailUrl())
				{
					@Override
					protected SafeJob newSafeJob()
					{
						return new SafeJob();
					}

					@Override
					public Bitmap load() throws IOException
					{
						// Without a thumbnail URL, a frame is taken from the media itself.
						// Duration in milliseconds times 1000, divided by 2, is the midpoint in
						// microseconds: 90,000 ms gives 45,000,000 µs, snapped to the nearest sync
						// frame. The retriever is released even if parsing throws.
						if (url == null)
						{
							MediaMetadataRetriever mmr = item.createMetadataRetriever();
							if (mmr != null)
							{
								try
								{
									int duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
									return mmr.getFrameAtTime(duration * 1000L / 2, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
								}
								finally
								{
									mmr.release();
								}
							}
							else
								return null;
						}
						return super.load();
					}

					@Override
					protected void onSuccess(Bitmap bm)
					{
						// A null result leaves the stub cached, so the row does not retry while
						// the stub remains in the cache.
						if (bm != null)
						{
							cache.put(key, bm);
							notifyDataSetChanged();
						}
					}
				}.run();
			}
			holder.thumbView.setImageBitmap(cache.get(key));
			return itemView;
		}
	}

	@Override
	public void onDestroy()
	{
		// The trim callback holds the cache and the adapter, which go with this fragment.
		if (trimCallback != null)
			activity.unregisterComponentCallbacks(trimCallback);
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		final VideoFile item = (VideoFile) l.getItemAtPosition(position);
		// Items with a local file or a URI open directly; other items are resolved by VideoRequest
		// first.
		if (item.hasFile() || item.getUriString() != null)
			activity.startActivity(item.createViewIntent());
		else
		{
			new VideoRequest(item).start(activity, new LoadingTask()
			{
				private boolean cancelled;

				@TargetApi(Build.VERSION_CODES.N)
				@Override
				public void onResult(final VideoFile video)
				{
					if (!cancelled)
					{
						// With the video_warning preference on, the user must confirm before
						// leaving. The dialog underlines the host's last two labels, so
						// m.example.com becomes example.com.
						if (video.hasUriString())
							activity.startActivity(video.createViewIntent());
						else if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("video_warning", false))
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);

							String[] host = Uri.parse(video.getUrl()).getHost().split("\\.");
							String domainName = host[host.length - 2] + "." + host[host.length - 1];
							String message = activity.getString(R.string.watch_on) + " <u>" + domainName + "</u>";
							builder.setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));

							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialogInterface, int i)
								{
									openUrl();
								}
							});
							builder.setNegativeButton(android.R.string.cancel, null);
							builder.show();
						}
						else
							openUrl();

					}
				}

				// Opens the clicked item's URL in whatever app handles ACTION_VIEW.
				final void openUrl()
				{
					Intent openUriIntent = new Intent(Intent.ACTION_VIEW);
					openUriIntent.setData(Uri.parse(item.getUrl()));
					activity.startActivity(openUriIntent);
				}
			});
		}
	}
}

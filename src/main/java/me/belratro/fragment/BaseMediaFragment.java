/*
 * Hosts the media screen's toolbar search and menu, and switches among five child list hosts
 * (search, playlist, friends, groups and saved files), shown one at a time in one container. The
 * runtime subclass picks the music or video variant of each host. Work that needs the view, such
 * as loadUri or search, goes through two deferrals. It is queued through enqueue until
 * onViewCreated, then handed to a child host's own queue, which runs it once that host's list is
 * ready. The class also holds a lazily created durations map and an opaque adapter cache that
 * other code shares.
 */
package me.belratro.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;

import com.georgiy.hardon.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import me.belratro.activity.MainActivity;
import me.belratro.callback.Action;
import me.belratro.callback.Callback;
import me.belratro.ui.AudioByAlbumList;
import me.belratro.ui.AudioByOwnerList;
import me.belratro.ui.AudioPlayer;
import me.belratro.ui.AudioPlaylist;
import me.belratro.ui.AudioSearchList;
import me.belratro.ui.AudioUriPlayer;
import me.belratro.ui.ObservableList;
import me.belratro.ui.VideoCatalogList;
import me.belratro.ui.VideoSearchList;
import me.ads.user.MediaFile;
import me.belratro.provider.MySuggestionProvider;
import me.belratro.request.AuthRequest;
import me.belratro.request.LoginRequest;

public abstract class BaseMediaFragment<T extends MediaFile> extends Fragment
{
	protected Activity activity;
	protected FragmentManager childFragments;

	private boolean viewCreated;
	/**
	 * Actions queued before the view exists; runPending drains them in FIFO order.
	 */
	private Queue<Action> pendingActions = new LinkedList<>();
	/**
	 * Created on the first getDurations call and then kept for the fragment's lifetime.
	 */
	private HashMap<String, Integer> durations;
	private Object adapterCache;

	private Class<? extends SortableListFragment<? extends MediaFile>> searchFragmentClass;
	private Class<? extends GenericListFragment<? extends MediaFile>> playlistFragmentClass;
	private Class<? extends MediaFragment<? extends MediaFile>> friendsFragmentClass;
	private Class<? extends MediaPagerFragment<? extends MediaFile>> groupFragmentClass;
	private Class<? extends CollectionFragment<? extends MediaFile>> savedFilesFragmentClass;

	private String searchTag;
	private String playlistTag;
	private String friendsTag;
	private String groupTag;
	private String savedFilesTag;

	/**
	 * Holds the five tags in the same order as the tag fields; loadFragment walks it to detach
	 * every host other than the one being shown.
	 */
	private String tags[];

	public BaseMediaFragment()
	{
		// instanceof reads the runtime class, so even in this superclass constructor it sees the
		// PlaylistFragment or VideoFragment subclass. If neither matches, every class and tag
		// field stays null.
		if (isMusicMode())
		{
			searchFragmentClass = SortedSongsFragment.class;
			searchTag = SortedSongsFragment.TAG;
			playlistFragmentClass = SongsTabFragment.class;
			playlistTag = SongsTabFragment.TAG;
			friendsFragmentClass = AudioFragment.class;
			friendsTag = AudioFragment.TAG;
			groupFragmentClass = AudioPagerFragment.class;
			groupTag = AudioPagerFragment.TAG;
			savedFilesFragmentClass = SongCollectionFragment.class;
			savedFilesTag = SongCollectionFragment.TAG;
		}
		else if (isVideoMode())
		{
			searchFragmentClass = VideoListFragment.class;
			searchTag = VideoListFragment.TAG;
			playlistFragmentClass = AlbumsTabFragment.class;
			playlistTag = AlbumsTabFragment.TAG;
			friendsFragmentClass = VideoTabFragment.class;
			friendsTag = VideoTabFragment.TAG;
			groupFragmentClass = VideoPagerFragment.class;
			groupTag = VideoPagerFragment.TAG;
			savedFilesFragmentClass = AlbumCollectionFragment.class;
			savedFilesTag = AlbumCollectionFragment.TAG;
		}
		tags = new String[]{searchTag, playlistTag, friendsTag, groupTag, savedFilesTag};
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The menu listeners, queued callbacks and loadFragment all read these fields, so they are
		// cached here once.
		activity = getActivity();
		childFragments = getChildFragmentManager();
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		menuInflater.inflate(R.menu.media, menu);

		final MenuItem search = menu.findItem(R.id.action_search);
		final MenuItem user = menu.findItem(R.id.action_user);
		View searchView = search.getActionView();
		final AutoCompleteTextView autoComplete = (AutoCompleteTextView) searchView.findViewById(R.id.autocomplete_view);

		// Expanding the search item shows the search host first, so results have a list to land
		// in.
		MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener()
		{
			private InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

			@Override
			public boolean onMenuItemActionExpand(MenuItem item)
			{
				searchFragment();
				// The user item is demoted while searching so the expanded search field can take
				// the bar; collapse restores ALWAYS.
				user.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				autoComplete.setText("");
				autoComplete.requestFocus();
				// The keyboard request is posted so that it runs after the focus request has been
				// handled and the field can take input.
				autoComplete.post(new Runnable()
				{
					@Override
					public void run()
					{
						inputManager.showSoftInput(autoComplete, 0);
					}
				});
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item)
			{
				user.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				inputManager.hideSoftInputFromWindow(autoComplete.getWindowToken(), 0);
				return true;
			}
		});

		// A single listener serves both the search button click and the Enter key in the text
		// field.
		class SearchClickListener implements View.OnClickListener, View.OnKeyListener
		{
			@Override
			public void onClick(View v)
			{
				submitSearch();
			}

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only key-down is handled, so one Enter press submits once rather than again on
				// key-up. Other keys return false and reach the field normally.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
				{
					submitSearch();
					return true;
				}
				return false;
			}

			private void submitSearch()
			{
				// Relaunches this activity's own class with a standard search intent and passes
				// the current tab in the selected_tab extra. The activity must be a MainActivity
				// for this cast.
				Intent intent = new Intent(activity, activity.getClass());
				intent.setAction(Intent.ACTION_SEARCH);
				intent.putExtra(SearchManager.QUERY, autoComplete.getText().toString());
				intent.putExtra("selected_tab", ((MainActivity) activity).getSelectedTab());
				startActivity(intent);
				// Collapsing triggers onMenuItemActionCollapse, which hides the keyboard.
				search.collapseActionView();
			}
		}

		SearchClickListener onSearchAction = new SearchClickListener();
		((ImageButton) searchView.findViewById(com.vk.sdk.R.id.search_button)).setOnClickListener(onSearchAction);
		autoComplete.setOnKeyListener(onSearchAction);

		final Uri uri = new Uri.Builder().authority(MySuggestionProvider.AUTHORITY).appendPath("suggestions").scheme(ContentResolver.SCHEME_CONTENT).build();
		final String[] columnName = {"query"};
		final int[] views = {R.id.text1};

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity.getApplicationContext(),
				R.layout.dropdown_item, null, columnName, views, 0);
		adapter.setFilterQueryProvider(new FilterQueryProvider()
		{
			@Override
			public Cursor runQuery(CharSequence constraint)
			{
				// A null constraint becomes empty, giving the pattern %%, which matches every
				// stored query. Typing rock gives %rock%, a substring match. Results come newest
				// first by date.
				String query = constraint != null ? constraint.toString() : "";
				return activity.getContentResolver().query(uri, columnName,
						"query LIKE ?",
						new String[]{"%" + query + "%"},
						"date desc");
			}
		});
		// Column 0 is query, so choosing a suggestion fills the field with that query's text.
		adapter.setStringConversionColumn(0);
		autoComplete.setAdapter(adapter);

		if (isMusicMode())
			user.setTitle(getResources().getString(R.string.my_music));
		else if (isVideoMode())
			user.setTitle(getResources().getString(R.string.my_video));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Only these four items are handled here; any other id returns false, so the activity or
		// other fragments can handle it.
		boolean isDefined = Arrays.asList(R.id.action_user, R.id.action_friends, R.id.action_groups, R.id.action_saved).contains(id);
		if (isDefined)
		{
			// Saved files open without an account. The other three need one, otherwise the login
			// flow starts and the tap still counts as handled.
			if (AuthRequest.hasPhoneAccount() || id == R.id.action_saved)
			{
				ListHostFragment<T> host = null;
				switch (id)
				{
					case R.id.action_user:
						host = playlistFragment();
						break;
					case R.id.action_friends:
						host = friendsFragment();
						break;
					case R.id.action_groups:
						host = groupFragment();
						break;
					case R.id.action_saved:
						host = savedFilesFragment();
						// The saved host's list gets a freshly refreshed source once that host's
						// list is ready; no options dialog is shown for it.
						host.enqueue(new Callback<MediaListFragment2<T>>()
						{
							@Override
							public void onResult(MediaListFragment2<T> list)
							{
								ObservableList source = null;
								if (isMusicMode())
									source = new AudioUriPlayer();
								else if (isVideoMode())
									source = new VideoCatalogList();
								source.refresh(activity, list);
							}
						});
				}
				// The other hosts open their options dialog, which is queued the same way until
				// their list is ready.
				if (id != R.id.action_saved)
					host.showOptions();
			}
			else
				new LoginRequest().start(activity);
			return true;
		}
		else
			return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state)
	{
		return inflater.inflate(R.layout.f_content, parent, false);
	}

	@Override
	public void onViewCreated(View view, Bundle state)
	{
		// The flag is set before draining, so an action that enqueues another during the drain
		// sees it and that action also runs.
		viewCreated = true;
		runPending();
	}

	public void loadUri(final Uri uri)
	{
		// Deferred until this fragment's view exists, then deferred again by the saved-files host
		// until its list is ready.
		enqueue(new Action()
		{
			@Override
			public void onDone()
			{
				final Callback<MediaListFragment2<T>> callback = new Callback<MediaListFragment2<T>>()
				{
					@Override
					public void onResult(final MediaListFragment2<T> list)
					{
						final ObservableList source = isMusicMode() ? new AudioUriPlayer() : new VideoCatalogList();
						// The source is attached to the list only after its refresh completes, so
						// selection indexes refer to the loaded items. With a non-null uri the
						// source is used as an AudioUriPlayer: the list moves to that uri's index
						// and playback starts.
						source.refreshWithCallback(activity, list, new Action()
						{
							@Override
							public void onDone()
							{
								list.setSource(source);
								if (uri != null)
								{
									AudioUriPlayer uriPlayer = (AudioUriPlayer) source;
									list.setSelection(uriPlayer.indexOfUri(uri));
									uriPlayer.playUri(uri);
								}
							}
						});
					}
				};
				savedFilesFragment().enqueue(callback);
			}
		});
	}

	public void enqueue(Action action)
	{
		pendingActions.add(action);
		if (viewCreated)
			runPending();
	}

	private void runPending()
	{
		// The loop rechecks emptiness, so actions queued during the drain also run.
		while (!pendingActions.isEmpty())
			pendingActions.poll().onDone();
	}

	public boolean isMusicMode()
	{
		return this instanceof PlaylistFragment;
	}

	private boolean isVideoMode()
	{
		return this instanceof VideoFragment;
	}

	/**
	 * Returns the host for tag and reuses an already attached host without any transaction. If the
	 * host is missing or detached, every other host is detached, then this one is added into
	 * content_subtype or reattached, so only one host shows at a time. commit is asynchronous, so
	 * the returned host may not have its view yet; callers reach its list through enqueue.
	 */
	private ListHostFragment<T> loadFragment(String tag, Class<? extends ListHostFragment<? extends MediaFile>> fragmentClass)
	{
		Fragment savedFragment = childFragments.findFragmentByTag(tag);
		if (savedFragment == null || savedFragment.isDetached())
		{
			FragmentTransaction transaction = childFragments.beginTransaction();
			for (String savedTag : tags)
				if (savedTag != tag)
				{
					Fragment otherFragment = childFragments.findFragmentByTag(savedTag);
					if (otherFragment != null)
						transaction.detach(otherFragment);
				}

			if (savedFragment == null)
			{
				savedFragment = Fragment.instantiate(getActivity(), fragmentClass.getName());
				transaction.add(R.id.content_subtype, savedFragment, tag);
			}
			else
				transaction.attach(savedFragment);
			transaction.commit();
		}
		// This unchecked cast relies on the constructor having picked each class to match this
		// fragment's media type.
		return (ListHostFragment<T>) savedFragment;
	}

	/**
	 * Maps a player's type to the host that displays it; for example, an AudioUriPlayer maps to
	 * the saved-files host. Any other type gives null.
	 */
	protected ListHostFragment<T> fragmentFor(AudioPlayer list)
	{
		return list instanceof AudioSearchList ? searchFragment() :
				list instanceof AudioUriPlayer ? savedFilesFragment() :
						list instanceof AudioPlaylist ? playlistFragment() :
								list instanceof AudioByOwnerList ? friendsFragment() :
										list instanceof AudioByAlbumList ? groupFragment() : null;
	}

	private SortableListFragment<T> searchFragment()
	{
		return (SortableListFragment<T>) loadFragment(searchTag, searchFragmentClass);
	}

	public GenericListFragment<T> playlistFragment()
	{
		return (GenericListFragment<T>) loadFragment(playlistTag, playlistFragmentClass);
	}

	private MediaFragment<T> friendsFragment()
	{
		return (MediaFragment<T>) loadFragment(friendsTag, friendsFragmentClass);
	}

	private MediaPagerFragment<T> groupFragment()
	{
		return (MediaPagerFragment<T>) loadFragment(groupTag, groupFragmentClass);
	}

	CollectionFragment<T> savedFilesFragment()
	{
		return (CollectionFragment<T>) loadFragment(savedFilesTag, savedFilesFragmentClass);
	}

	/**
	 * The search source is built immediately, but its refresh waits until the search host's list
	 * is ready.
	 */
	public void search(final String query)
	{
		final ObservableList list = isMusicMode() ? new AudioSearchList(query) : new VideoSearchList(query);
		final Callback<MediaListFragment2<T>> callback = new Callback<MediaListFragment2<T>>()
		{
			@Override
			public void onResult(MediaListFragment2<T> value)
			{
				list.refresh(activity, value);
			}
		};
		searchFragment().enqueue(callback);
	}

	/**
	 * Opaque to this class; it only stores the value for the callers that get and set it.
	 */
	public Object getAdapterCache()
	{
		return adapterCache;
	}

	public void setAdapterCache(Object adapterCache)
	{
		this.adapterCache = adapterCache;
	}

	/**
	 * The map is created lazily, one instance per fragment, so every caller reads and writes the
	 * same entries.
	 */
	public HashMap<String, Integer> getDurations()
	{
		if (durations == null)
			durations = new HashMap<>();
		return durations;
	}
}

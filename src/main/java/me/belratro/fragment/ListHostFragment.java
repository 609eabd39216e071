/*
 * Hosts one media list child fragment, a track list under a music parent or a thumbnail list under
 * a video parent. Callbacks are queued until that list reports ready, then handed the list in FIFO
 * order. Readiness is cleared when the view is destroyed, so later callbacks wait for the next
 * view's list.
 */
package me.belratro.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.georgiy.hardon.R;

import java.util.LinkedList;
import java.util.Queue;

import me.belratro.callback.Action;
import me.belratro.callback.Callback;
import me.ads.user.MediaFile;

public class ListHostFragment<T extends MediaFile> extends Fragment
{
	protected String tag;
	protected MediaListFragment2<T> list;
	private DialogFragment dialog;
	protected Class dialogClass;

	private FragmentManager childManager;
	private String listTag;
	private Class<? extends MediaListFragment2<? extends MediaFile>> listClass;
	private Queue<Callback<MediaListFragment2<T>>> pending = new LinkedList<>();
	private boolean ready;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The list class depends on getParentFragment; if the parent is of neither type, listClass
		// stays null.
		if (isMusicParent())
		{
			listTag = TrackListFragment.TAG;
			listClass = TrackListFragment.class;
		}
		else if (isVideoParent())
		{
			listTag = ThumbnailListFragment.TAG;
			listClass = ThumbnailListFragment.class;
		}
		childManager = getChildFragmentManager();
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state)
	{
		return inflater.inflate(R.layout.f_my_music, parent, false);
	}

	@Override
	public void onViewCreated(View view, Bundle state)
	{
		FragmentTransaction transaction = childManager.beginTransaction();

		// A list that the child manager restored after recreation is reused rather than a second
		// one being added.
		list = (MediaListFragment2<T>) childManager.findFragmentByTag(listTag);
		if (list == null)
		{
			list = (MediaListFragment2<T>) Fragment.instantiate(getActivity(), listClass.getName());
			transaction.add(R.id.music_list, list, listTag);
		}
		transaction.commit();

		// ready is set only from the list's posted action, so callbacks never receive a list
		// before it signals it can take work.
		list.postAction(new Action()
		{
			@Override
			public void onDone()
			{
				ready = true;
				runPending(list);
			}
		});
		super.onViewCreated(view, state);
	}

	@Override
	public void onDestroyView()
	{
		ready = false;
		super.onDestroyView();
	}

	boolean isMusicParent()
	{
		return getParentFragment() instanceof PlaylistFragment;
	}

	boolean isVideoParent()
	{
		return getParentFragment() instanceof VideoFragment;
	}

	public void enqueue(final Callback<MediaListFragment2<T>> callback)
	{
		pending.add(callback);
		if (ready)
			runPending(list);
	}

	private void runPending(MediaListFragment2<T> list)
	{
		while (!pending.isEmpty())
			pending.poll().onResult(list);
	}

	public void showOptions()
	{
		enqueue(new Callback<MediaListFragment2<T>>()
		{
			@Override
			public void onResult(MediaListFragment2<T> list)
			{
				// The dialog is created once from dialogClass, which a subclass must set before
				// this runs. The isAdded check stops a second tap from showing the dialog twice.
				if (dialog == null)
					dialog = (DialogFragment) Fragment.instantiate(getActivity(), dialogClass.getName());
				if (!dialog.isAdded())
				{
					FragmentTransaction transaction = childManager.beginTransaction();
					dialog.show(childManager, tag);
					transaction.commit();
				}
			}
		});
	}
}

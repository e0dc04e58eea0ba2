/*
 * Shows the videos of one category in a vertical RecyclerView and opens VideoActivity when one is
 * tapped. The category travels as its id under ARG_GID, both in the fragment arguments and in
 * saved state. When the fragment is recreated without its field set, the category is looked up
 * again through VideoRepository. The list's scroll position is saved with the state and restored
 * when the view is rebuilt.
 */
package com.renvorix.bolidproductcatalogue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class VideoListFragment2 extends Fragment implements CategoryVideosAdapter.ItemClickListener {
	private Video.Category group;

	/**
	 * The category is set directly and also stored by id in the arguments, so a recreated fragment
	 * can find it again.
	 */
	public static VideoListFragment2 newInstance(Video.Category gid) {
		VideoListFragment2 frag = new VideoListFragment2();
		frag.group = gid;
		Bundle args = new Bundle();
		frag.writeArguments(args);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Throws IllegalArgumentException when the bundle is null or lacks ARG_GID.
	 */
	private void readArguments(Bundle args) {
		if (args != null && args.containsKey("ARG_GID")) {
			group = VideoRepository.getCategory(args.getInt("ARG_GID"));
		} else throw new IllegalArgumentException("Недостаточно аргументов для создания фрагмента");
	}

	private void writeArguments(Bundle args) {
		args.putInt("ARG_GID", group.id);
	}

	@Override
	public void onResume() {
		super.onResume();
		Activity activity = getActivity();
		if (activity != null) activity.setTitle(group.title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state carries ARG_GID too, written by onSaveInstanceState; without saved state,
		// the arguments from newInstance are used.
		if (savedInstanceState == null) savedInstanceState = getArguments();
		// group is set when the fragment is built through newInstance; after the system recreates
		// the fragment the field is empty and is resolved from the bundle.
		if (group == null) readArguments(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		writeArguments(outState);
		Activity activity = getActivity();
		if (activity != null) {
			// The RecyclerView is looked up by id through the activity, so no list state is saved
			// when the view is not found there.
			RecyclerView rv = activity.findViewById(R.id.photo_list_area);
			if (rv != null) {
				RecyclerView.LayoutManager lm = rv.getLayoutManager();
				if (lm != null) {
					// Saved under LIST_STATE and restored in onCreateView() to keep the scroll position.
					outState.putParcelable("LIST_STATE", lm.onSaveInstanceState());
				}
			}
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RecyclerView view = (RecyclerView) inflater.inflate(R.layout.list_files, container, false);
		LinearLayoutManager lm = new LinearLayoutManager(getActivity());
		view.setLayoutManager(lm);
		CategoryVideosAdapter adapter = new CategoryVideosAdapter(group);
		adapter.addListener(this);
		view.setAdapter(adapter);

		if (savedInstanceState != null && savedInstanceState.containsKey("LIST_STATE")) {
			lm.onRestoreInstanceState(savedInstanceState.getParcelable("LIST_STATE"));
		}

		return view;
	}

	@Override
	public void onItemClick(View v, Video.Category group, List<Video> items, int pos) {
		// Passes the ids of all videos in the category and the tapped position, with VIDEO_TIME
		// set to 0.
		Intent intent = new Intent(Catalogueapp.getInstance(), VideoActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("VIDEO_IDS", VideoActivity.collectIds(items));
		intent.putExtra("VIDEO_INDEX", pos);
		intent.putExtra("VIDEO_TIME", 0);
		startActivity(intent);
	}
}

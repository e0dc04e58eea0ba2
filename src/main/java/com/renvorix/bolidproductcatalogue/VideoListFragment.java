/*
 * Shows the list of video categories. A tap on a category replaces this fragment with
 * VideoListFragment2 for that category and puts the change on the back stack. The tapped position
 * is kept in selectedPosition and saved across recreation. When the fragment resumes after Back,
 * the list scrolls to that position once.
 */
package com.renvorix.bolidproductcatalogue;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class VideoListFragment extends Fragment implements VideoListAdapter.CategoryClickListener{


	public static VideoListFragment newInstance(){
		return new VideoListFragment();
	}

	@Override
	public void onResume(){
		super.onResume();
		Activity a = getActivity();
		if(a!=null){
			a.setTitle(R.string.videos);
			// -1 means there is nothing to restore. It is reset after one scroll, so later resumes
			// do not jump.
			if(selectedPosition!=-1){
				// The list is found through the activity, so this relies on the fragment's view
				// already being attached.
				RecyclerView rv = a.findViewById(R.id.video_list_view);
				rv.scrollToPosition(selectedPosition);
				selectedPosition=-1;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RecyclerView rv = (RecyclerView)inflater.inflate(R.layout.fragment_recycler_video,container,false);
		rv.setLayoutManager(new LinearLayoutManager(getActivity()));
		VideoListAdapter adapter = new VideoListAdapter();
		adapter.addListener(this);
		rv.setAdapter(adapter);
		if(savedInstanceState!=null){
			// -1 is used when nothing was saved, matching onSaveInstanceState(), which skips -1.
			selectedPosition=savedInstanceState.getInt("LIST_SELECTED_POSITION", -1);
		}
		return rv;
	}

	@Override
	public void onSaveInstanceState(Bundle state){
		if(selectedPosition!=-1){
			state.putInt("LIST_SELECTED_POSITION",selectedPosition);
		}
		super.onSaveInstanceState(state);
	}

	@Override
	public void onCategoryClick(View v, Video.Category category, int position) {
		if(category==null) return;
		// Recorded before switching so that onResume() can scroll back when this fragment returns.
		selectedPosition = position;
		FragmentActivity a = getActivity();
		if(a!=null){
			FragmentTransaction ft = a.getSupportFragmentManager().beginTransaction();
			Fragment f = VideoListFragment2.newInstance(category);
			// Back reverses the remove and add, bringing this fragment back, and its onResume()
			// then scrolls to the position.
			ft.remove(this);
			ft.add(R.id.items_fragment, f);
			// fragment open transition
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	/**
	 * -1 stands for no remembered position.
	 */
	private int selectedPosition = -1;
}

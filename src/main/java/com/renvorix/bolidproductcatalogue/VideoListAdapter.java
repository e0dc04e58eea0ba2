/*
 * Binds the categories from VideoRepository to cards, one card per category in list order. A tap
 * on a card goes to every registered listener, with the card's category and its bound position.
 * Both the listeners and each holder's link back to the adapter are weak references, so neither
 * keeps its target alive.
 */
package com.renvorix.bolidproductcatalogue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.CategoryViewHolder> {
	/**
	 * Cleared references stay in the list and are skipped when a tap is dispatched.
	 */
	private final ArrayList<WeakReference<CategoryClickListener>> listeners;

	public static class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		@Override
		public void onClick(View view){
			// The adapter may already be collected, and then the tap is dropped.
			VideoListAdapter adapter = adapterRef.get();
			if(adapter!=null){
				for(WeakReference<CategoryClickListener>ref:adapter.listeners){
					CategoryClickListener l = ref.get();
					if(l!=null){
						// category and position come from the most recent onBindViewHolder call
						// for this holder.
						l.onCategoryClick(view, category, position);
					}
				}
			}
		}

		public final TextView titleView;
		public Video.Category category;
		public int position;
		public final WeakReference<VideoListAdapter> adapterRef;

		public CategoryViewHolder(ViewGroup v, VideoListAdapter adapter) {
			super(v);
			adapterRef = new WeakReference<>(adapter);
			titleView = v.findViewById(R.id.title);
			category = null;
			v.setOnClickListener(this);
		}

	}

	public interface CategoryClickListener{
		void onCategoryClick(View v, Video.Category category, int position);
	}

	public void addListener(CategoryClickListener l){
		if(l==null) return;
		// skip listeners that are already registered
		for(WeakReference<CategoryClickListener> existing : listeners){
			// Compares by identity, so a listener registered twice receives each tap once.
			if(existing.get()==l) return;
		}
		WeakReference<CategoryClickListener>ref = new WeakReference<>(l);
		listeners.add(ref);
	}

	@Override
	public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.card_video_theme, parent, false);
		return new CategoryViewHolder(v, this);
	}

	@Override
	public void onBindViewHolder(CategoryViewHolder holder, int position) {
		// getCategories() waits on the repository lock, so binding blocks until
		// VideoRepository.load() has released its permits.
		holder.category = VideoRepository.getCategories().get(position);
		holder.titleView.setText(holder.category.title);
		holder.position = position;
	}

	@Override
	public int getItemCount() {
		// Read fresh on each call, which keeps the count in line with the list used in
		// onBindViewHolder.
		return VideoRepository.getCategories().size();
	}

	public VideoListAdapter() {
		listeners = new ArrayList<>(1);
	}
}

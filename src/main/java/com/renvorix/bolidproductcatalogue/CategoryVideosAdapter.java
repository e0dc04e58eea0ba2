/*
 * Shows one category's videos as text rows and passes each row click to weakly held listeners. The
 * adapter fixes its category and video list when it is built. Every holder it creates keeps the
 * category and a weak link back to the adapter, and on click reads the adapter's listeners and
 * list through that link. Listeners are added through addListener, which drops nulls and repeats.
 */
package com.renvorix.bolidproductcatalogue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the videos of one category. A click is reported to every registered listener along with
 * the category and the full list.
 */
public class CategoryVideosAdapter extends RecyclerView.Adapter<CategoryVideosAdapter.VideoViewHolder> {

    /**
     * Listeners are held weakly, so the adapter never keeps them alive. A collected listener is
     * skipped on click, but its entry stays in the list.
     */
    private final ArrayList<WeakReference<ItemClickListener>> listeners;

    /**
     * Passed to every holder and with every click, so listeners know which category a row came
     * from.
     */
    public final Video.Category source;
    private final List<Video> items;

    public interface ItemClickListener {
        void onItemClick(View v, Video.Category source, List<Video> all, int index);
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * A weak reference, so a holder kept by the recycler does not pin an adapter that has been
         * replaced.
         */
        public final WeakReference<CategoryVideosAdapter> adapterRef;
        public final TextView titleView;
        public final TextView subtitleView;
        public final Video.Category source;
        /**
         * Set on each bind; null until the holder is first bound.
         */
        public Video item;

        public VideoViewHolder(ViewGroup v, Video.Category source, CategoryVideosAdapter adapter) {
            super(v);
            this.adapterRef = new WeakReference<>(adapter);
            this.titleView = v.findViewById(R.id.name);
            this.subtitleView = v.findViewById(R.id.descr);
            this.source = source;
            this.item = null;
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // If the adapter has been collected, the click does nothing.
            CategoryVideosAdapter adapter = adapterRef.get();
            if (adapter != null) {
                for (WeakReference<ItemClickListener> ref : adapter.listeners) {
                    ItemClickListener listener = ref.get();
                    if (listener != null) {
                        // Every live listener gets the same category, the adapter's whole list and
                        // this row's position in it, so the clicked video is all.get(index)
                        // alongside the rest of the list.
                        listener.onItemClick(v, source, adapter.items, getAdapterPosition());
                    }
                }
            }
        }
    }

    public CategoryVideosAdapter(Video.Category source) {
        this.listeners = new ArrayList<>(1);
        this.source = source;
        // The list is read once at construction. Later repository changes show up only in a new
        // adapter.
        this.items = VideoRepository.getVideosByCategory(source.id);
    }

    public void addListener(ItemClickListener listener) {
        // Null listeners are ignored rather than stored.
        if (listener == null) return;
        WeakReference<ItemClickListener> ref = new WeakReference<>(listener);
        // WeakReference сравнивается по ссылке, поэтому дубликаты ищем по самому слушателю
        for (WeakReference<ItemClickListener> existing : listeners) {
            // A collected entry returns null and never matches, so it doesn't block adding a new
            // listener.
            if (existing.get() == listener) return;
        }
        listeners.add(ref);
    }

    @Override
    public CategoryVideosAdapter.VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching because RecyclerView attaches it itself; the root
        // of item_text must be a ViewGroup for this cast.
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text, parent, false);
        return new VideoViewHolder(v, source, this);
    }

    @Override
    public void onBindViewHolder(final CategoryVideosAdapter.VideoViewHolder holder, int position) {
        holder.item = items.get(position);
        holder.titleView.setText(holder.item.title);
        // Visibility is set on both branches because holders are reused; otherwise a recycled row
        // could keep a previous video's subtitle.
        if (holder.item.subtitle != null) {
            // getSubtitle rewrites the subtitle's links and renders it as HTML, while the title is
            // set as plain text.
            holder.subtitleView.setText(holder.item.getSubtitle());
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else {
            holder.subtitleView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

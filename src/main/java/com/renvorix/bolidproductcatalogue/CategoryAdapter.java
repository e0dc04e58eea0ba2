/*
 * Shows update categories in a list. The constructor copies the categories out of a SparseArray,
 * sorts them by name and counts the ones not marked hidden. Every position-based method then maps
 * visible positions onto that sorted array through getItem. getView binds a reused or newly
 * inflated row, disables it for required categories and picks one of four icons from the
 * listener's checked and partial answers. A row click passes the state seen at bind time to the
 * listener, which can call animateIcon to crossfade the icon to a new state.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.http.ViewAnimations;

import java.util.Arrays;
import java.util.Comparator;

public class CategoryAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Sorted by name and fixed after construction; hidden entries stay in the array and getItem
     * skips them, so array indices differ from list positions.
     */
    private final SelfUpdateInfo.UpdateCategory[] categories;
    private final CategoryListener listener;


    /**
     * Loaded once per adapter. uncheckedIcon is null, so a row that is neither checked nor partial
     * shows no image.
     */
    private final Drawable bothIcon;
    private final Drawable partialIcon;
    private final Drawable checkedIcon;
    private final Drawable uncheckedIcon;
    /**
     * Number of non-hidden categories; it is both the row count and the bound that getItem
     * searches against.
     */
    private final int visibleCount;

    public CategoryAdapter(Context context, SparseArray<SelfUpdateInfo.UpdateCategory> items, CategoryListener categoryListener) {
        this.context = context;

        categories = new SelfUpdateInfo.UpdateCategory[items.size()];

        for (int i = 0; i < categories.length; i++)
            categories[i] = items.valueAt(i);
        // String.compareTo orders by UTF-16 code units, so upper-case names sort before lower-case
        // ones and no locale rules apply.
        Arrays.sort(categories, new Comparator<SelfUpdateInfo.UpdateCategory>() {
            @Override
            public int compare(SelfUpdateInfo.UpdateCategory lhs, SelfUpdateInfo.UpdateCategory rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        });
        int vc = 0;
        for (SelfUpdateInfo.UpdateCategory c: categories)
            if (!c.hidden) vc++;
        visibleCount = vc;

        listener = categoryListener;

        bothIcon = ContextCompat.getDrawable(context, R.drawable.ic_cloud_done_black_24dp);
        partialIcon = ContextCompat.getDrawable(context, R.drawable.ic_cloud_queue_black_24dp);
        // The choice between the filled and the outline check box drawable is made once here, from
        // Catalogueapp.isUpdateUnfinished(null).
        checkedIcon = ContextCompat.getDrawable(context, Catalogueapp.isUpdateUnfinished(null) ? R.drawable.ic_check_box_black_24dp : R.drawable.ic_check_box_outline_blank_black_24dp);
        uncheckedIcon = null;
    }

    @Override
    public int getCount() {
        return visibleCount;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    // Hidden categories are skipped; the search starts from the nearer end of the array.
    @Override
    public Object getItem(int position) {
        // Positions below half the visible count walk forward, counting visible entries down to
        // zero; with 5 visible, position 1 returns the second visible category.
        if (position < visibleCount/2) {
            for (SelfUpdateInfo.UpdateCategory c : categories) {
                if (c.hidden) continue;
                if (position == 0) return c;
                --position;
            }
        } else {
            // The backward walk counts position up until it reaches visibleCount-1; with 5
            // visible, position 3 steps once (3 to 4) and returns the second-to-last visible
            // category.
            for (int i = categories.length-1; i >=0; i--) {
                SelfUpdateInfo.UpdateCategory c = categories[i];
                if (c.hidden) continue;
                if (position == visibleCount-1) return c;
                ++position;
            }
        }
        // Reached only for positions outside 0..visibleCount-1; callers that cast and dereference
        // the result need a valid position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return ((SelfUpdateInfo.UpdateCategory)getItem(position)).id;
    }


    static class CategoryViewHolder {
        SelfUpdateInfo.UpdateCategory category;
        TextView titleView;
        ImageView iconView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !((SelfUpdateInfo.UpdateCategory)getItem(position)).required;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final SelfUpdateInfo.UpdateCategory cat = (SelfUpdateInfo.UpdateCategory)getItem(position);

        final CategoryViewHolder holder;

        if (convertView != null) {
            holder = (CategoryViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.category_view, parent, false);
            holder = new CategoryViewHolder();
            holder.titleView = convertView.findViewById(R.id.title);
            holder.iconView = convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        }

        // Set on every bind, so the click handler, which reads the category through the tag, acts
        // on the category now shown and not the one the row was created for.
        holder.category = cat;

        holder.titleView.setText(holder.category.name);
        convertView.setEnabled(!cat.required);
        holder.titleView.setEnabled(!cat.required);
        holder.iconView.setEnabled(!cat.required);

        // The click handler reports these values, so they reflect the state when the row was last
        // bound, not at click time.
        final boolean checked = listener.isChecked(cat);
        final boolean partial = listener.isPartial(cat);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SelfUpdateInfo.UpdateCategory cat = ((CategoryViewHolder)view.getTag()).category;
                listener.onCategoryClick(cat, CategoryAdapter.this, checked, partial, holder.iconView);
            }
        });
        // Checked and partial gives bothIcon, checked alone checkedIcon, partial alone
        // partialIcon, neither uncheckedIcon; the content description follows the same four
        // states.
        if (checked) {
            if (partial) {
                holder.iconView.setImageDrawable(bothIcon);
                holder.iconView.setContentDescription(context.getResources().getString(R.string.category_state_both));
            } else {
                holder.iconView.setImageDrawable(checkedIcon);
                holder.iconView.setContentDescription(context.getResources().getString(R.string.category_state_visible));
            }
        } else if (partial) {
            holder.iconView.setImageDrawable(partialIcon);
            holder.iconView.setContentDescription(context.getResources().getString(R.string.category_state_download));
        } else {
            holder.iconView.setImageDrawable(uncheckedIcon);
            holder.iconView.setContentDescription(context.getResources().getString(R.string.category_state_ignore));
        }

        return convertView;
    }

    public void setAllChecked(boolean value) {
        // Walks visible positions only, so hidden categories keep their checked value.
        for (int i = getCount()-1; i>= 0; i--) {
            SelfUpdateInfo.UpdateCategory category = (SelfUpdateInfo.UpdateCategory)getItem(i);
            category.setChecked(value);
        }
    }

    /**
     * Uses the same four-way mapping as getView, but crossfades the new drawable with a duration
     * argument of 400 and swaps the content description at once.
     */
    public void animateIcon(SelfUpdateInfo.UpdateCategory category, boolean checked, boolean partial, ImageView view) {
        if (checked) {
            if (partial) {
                ViewAnimations.crossfadeImageDrawable(context, view, bothIcon, 400);
                view.setContentDescription(context.getResources().getString(R.string.category_state_both));
            } else {
                ViewAnimations.crossfadeImageDrawable(context, view, checkedIcon, 400);
                view.setContentDescription(context.getResources().getString(R.string.category_state_visible));
            }
        } else if (partial) {
            ViewAnimations.crossfadeImageDrawable(context, view, partialIcon, 400);
            view.setContentDescription(context.getResources().getString(R.string.category_state_download));
        } else {
            ViewAnimations.crossfadeImageDrawable(context, view, uncheckedIcon, 400);
            view.setContentDescription(context.getResources().getString(R.string.category_state_ignore));
        }
    }

    /**
     * isChecked and isPartial are queried on every bind; onCategoryClick receives the adapter and
     * icon view so it can call animateIcon after changing state.
     */
    interface CategoryListener {
        void onCategoryClick(SelfUpdateInfo.UpdateCategory item, CategoryAdapter adapter, boolean isChecked, boolean isPartial, ImageView iconView);
        boolean isPartial(SelfUpdateInfo.UpdateCategory category);
        boolean isChecked(SelfUpdateInfo.UpdateCategory category);
    }
}

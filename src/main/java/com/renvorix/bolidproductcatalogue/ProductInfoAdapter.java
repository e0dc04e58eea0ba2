/*
 * Binds a list of catalogue books into RecyclerView rows of icon, title and description. setItems
 * keeps its own copy of the given list. onBindViewHolder reads each book to pick a cover, a
 * fallback icon or no icon. It strips anchor tags from the description, renders it as HTML and
 * wires the row's click to the listener with that book.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ProductInfoAdapter extends RecyclerView.Adapter<ProductInfoAdapter.ProductViewHolder> {
    private ArrayList<BookCatalogLoader.Book> items;
    private final Context context;
    private final OnProductClickListener listener;
    private final Pattern anchorPattern = Pattern.compile("<[aA][^>]*>");
    private final Pattern closingAnchorPattern = Pattern.compile("</[aA]>");

    public ProductInfoAdapter(ArrayList<BookCatalogLoader.Book> items, Context context, OnProductClickListener listener) {
        setItems(items);
        this.listener = listener;
        this.context = context;
    }

    public void setItems(ArrayList<BookCatalogLoader.Book> items) {
        // Later changes to the caller's list do not reach the adapter; call this again to replace
        // the contents.
        this.items = new ArrayList<BookCatalogLoader.Book>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change when items shift.
        return position;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_info_view, parent, false);
        return new ProductViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder holder, int position) {
        final BookCatalogLoader.Book book = items.get(position);
        try {
            // Cover loading sits inside the try, so a failure only prints the stack trace and the
            // description, title and click handler are still bound.
            Drawable d = book.loadCover();
            if (d == null) {
                // With no cover, a book lacking a description or a book file gets the generic book
                // icon, while one with both hides the icon.
                if (book.getDescription() == null || !book.hasBookFile()) {
                    Drawable defdrv = context.getResources().getDrawable(R.drawable.ic_book_black_24dp);
                    if (defdrv != null) {
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconView.setImageDrawable(defdrv);
                        // SRC_ATOP lets the view's tint recolour the generic icon, while DST in
                        // the cover branch keeps the tint from altering cover colours.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            holder.iconView.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
                    }
                } else {
                    holder.iconView.setVisibility(View.GONE);
                }
            } else {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageDrawable(d);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    holder.iconView.setImageTintMode(PorterDuff.Mode.DST);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (book.getDescription() != null) {
            // The opening pattern removes any tag whose name begins with a or A, and the closing
            // pattern removes </a>, so link text survives as plain text: "<a href='x'>Read</a>
            // more" becomes "Read more" before Html.fromHtml.
            String unanchored = anchorPattern.matcher(book.getDescription()).replaceAll("");
            holder.descriptionView.setText(Html.fromHtml(closingAnchorPattern.matcher(unanchored).replaceAll("")));
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }
        holder.titleView.setText(book.getTitle());
        holder.product = book;

        ((View)holder.descriptionView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler sits on the description view's parent, so the whole container
                // responds; a null listener makes clicks do nothing.
                if (listener != null) {
                    listener.onProductClick(book);
                }
            }
        });
    }

    protected class ProductViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on each bind to the book the row currently shows.
         */
        BookCatalogLoader.Book product;
        final TextView descriptionView;
        final TextView titleView;
        final ImageView iconView;
        public ProductViewHolder(View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(R.id.product_icon);
            this.titleView = itemView.findViewById(R.id.product_title);
            this.descriptionView = itemView.findViewById(R.id.product_description);
        }
    }

    interface OnProductClickListener {
        void onProductClick(BookCatalogLoader.Book item);
    }
}

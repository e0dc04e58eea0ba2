/*
 * Feeds a sectioned catalogue list into a ListView, choosing one of four row layouts by whether a
 * row starts a section and whether its item is a group. getView dispatches on getItemViewType to a
 * builder that reuses the recycled view through a holder tag. The builder colours the label by the
 * item's checked state in ProductCatalog and attaches click handlers that report to an
 * ItemListener held through a weak reference. Group rows also get one bulleted button per product
 * id, filled from ProductRepository once it is loaded. setCatalog swaps the list and invalidates
 * the views.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class CatalogAdapter extends BaseAdapter
{
    /**
     * View type codes returned by getItemViewType. ListView requires each code to be below
     * getViewTypeCount, so TYPE_COUNT is 5 to cover codes 1 to 4.
     */
    static final int HEADER = 1;
    static final int TITLED_GROUP = 2;
    static final int SIMPLE = 3;
    static final int GROUP = 4;
    static final int TYPE_COUNT = 5;

    // Bullet drawn 5 px further to the right than the default position
    static final BulletSpan bulletSpan = new BulletSpan(25, 0xff000000)
    {
        // Every button label uses this one shared instance; 25 is the gap in pixels between bullet
        // and text, and only x is changed before delegating.
        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout)
        {
            super.drawLeadingMargin(c, p, x + 5, dir, top, baseline, bottom, text, start, end, first, layout);
        }
    };

    private final Context context;
    /**
     * Held weakly, so the adapter does not keep the listener reachable; once it is collected,
     * every click handler does nothing.
     */
    private final WeakReference<ItemListener> listenerRef;

    /**
     * Theme colours for checked labels (link colour) and unchecked labels (primary text), read
     * once in the constructor.
     */
    private int linkColor;
    private int textColor;


    private SectionedItemList catalog;

    public CatalogAdapter(Context context, LetterListener listener, ItemListener itemListener, SectionedItemList list)
    {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{
            android.R.attr.textColorLink});
        TypedArray primary = context.obtainStyledAttributes(new int[]{
            android.R.attr.textColorPrimary});
        // The fallbacks apply when the theme lacks the attribute: 0x7FFF for links and opaque
        // black for text. Both TypedArrays are recycled after they are read.
        linkColor = attributes.getColor(0, 0x7FFF);
        textColor = primary.getColor(0, 0xFF000000);
        attributes.recycle();
        primary.recycle();

        this.context = context;
        listenerRef = new WeakReference<>(itemListener);

        catalog = list;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    /**
     * Rows themselves are not selectable; all interaction goes through the click listeners set on
     * their child views.
     */
    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }

    @Override
    public int getCount()
    {
        return catalog.size();
    }

    @Override
    public Object getItem(int position)
    {
        return catalog.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        CatalogueItem item = (CatalogueItem) getItem(position);
        return item == null ? -1 : position;
    }

    /**
     * Rows that start a section carry a letter code view. Example: a section's first row holding a
     * group gets TITLED_GROUP, while a later plain row in the same section gets SIMPLE.
     */
    @Override
    public int getItemViewType(int position)
    {
        if (catalog.isFirstInSection(position))
        {
            return catalog.get(position).isGroup() ? TITLED_GROUP : HEADER;
        }
        else
        {
            return catalog.get(position).isGroup() ? GROUP : SIMPLE;
        }
    }

    @Override
    public int getViewTypeCount()
    {
        return TYPE_COUNT;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    /**
     * ListView only hands back a convertView of the same view type, which is what lets each
     * builder cast the tag to its own holder class.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(context);

        CatalogueItem item = catalog.get(position);
        final int type = getItemViewType(position);
        switch (type)
        {
            case HEADER:
                return buildHeaderView(inflater, position, convertView, item, parent);
            case TITLED_GROUP:
                return buildTitledGroupView(inflater, position, convertView, item, parent);
            case SIMPLE:
                return buildSimpleView(inflater, position, convertView, item, parent);
            case GROUP:
                return buildBookView(inflater, position, convertView, item, parent);
            default:
                break;
        }
        return null;
    }


    /**
     * The data set is invalidated rather than reported as changed, so existing rows are discarded
     * and rebuilt from the new list.
     */
    public void setCatalog(SectionedItemList catalog)
    {
        this.catalog = catalog;
        notifyDataSetInvalidated();
    }

    /**
     * Header rows show the item's label plus its first letter. The text binding uses the first
     * product id, so the item must have at least one.
     */
    private View buildHeaderView(LayoutInflater inflater, int position, View convertView, final CatalogueItem item, ViewGroup parent)
    {
        if (item == null)
        {
            return null;
        }
        TitleHolder viewHolder = null;
        if (null == convertView)
        {
            convertView = inflater.inflate(R.layout.item_list_title, parent, false);
            viewHolder = new TitleHolder();

            viewHolder.title = convertView.findViewById(R.id.title);
            viewHolder.code = convertView.findViewById(R.id.code);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (TitleHolder) convertView.getTag();
        }

        bindTextView(viewHolder.title, item, item.getProductIds().get(0));

        viewHolder.code.setText(String.valueOf(item.getEntry().firstLetter()));

        return convertView;
    }

    private View buildBookView(LayoutInflater inflater, int position, View convertView, final CatalogueItem item, ViewGroup parent)
    {
        if (item == null)
        {
            return null;
        }
        GroupHolder viewHolder = null;
        if (null == convertView)
        {
            convertView = inflater.inflate(R.layout.item_list_book, parent, false);
            viewHolder = new GroupHolder();

            viewHolder.title = convertView.findViewById(R.id.title);
            viewHolder.group = convertView.findViewById(R.id.group);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (GroupHolder) convertView.getTag();
        }

        // Listeners are attached again on every bind, replacing those left on a recycled view, so
        // each closure refers to the item now shown.
        viewHolder.title.setText(item.getEntry().getLabel());

        boolean checked = ProductCatalog.getInstance().isChecked(item);
        viewHolder.title.setTextColor(checked ? linkColor : textColor);

        viewHolder.title.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                ItemListener listener = listenerRef.get();
                if (listener != null)
                {
                    // The listener receives the title's grandparent view rather than the title
                    // itself.
                    listener.onItemLongClick(item, (View) v.getParent().getParent());
                }
                return true;
            }
        });

        viewHolder.title.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ItemListener listener = listenerRef.get();
                if (listener != null)
                {
                    listener.onItemClick(item, (View) v.getParent().getParent());
                }
            }
        });

        viewHolder.title.setClickable(true);
        viewHolder.title.setLongClickable(true);

        addGroupButtons(inflater, viewHolder.group, item, item.getProductIds());

        return convertView;
    }

    /**
     * Plain rows have no letter code and no product buttons; a tap reports both the item and its
     * first product.
     */
    private View buildSimpleView(LayoutInflater inflater, int position, View convertView, CatalogueItem item, ViewGroup parent)
    {
        if (item == null)
        {
            return null;
        }
        SimpleHolder viewHolder = null;
        if (null == convertView)
        {
            convertView = inflater.inflate(R.layout.item_list_simple, parent, false

            );
            viewHolder = new SimpleHolder();

            viewHolder.title = convertView.findViewById(R.id.title);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (SimpleHolder) convertView.getTag();
        }

        bindTextView(viewHolder.title, item, item.getProductIds().get(0));

        return convertView;
    }


    /**
     * Combines the header's letter code with a group's product buttons; apart from the code, it
     * binds the same way as buildBookView.
     */
    private View buildTitledGroupView(LayoutInflater inflater, int position, View convertView, final CatalogueItem item, ViewGroup parent)
    {
        if (item == null)
        {
            return null;
        }
        TitledGroupHolder viewHolder = null;
        if (null == convertView)
        {
            convertView = inflater.inflate(R.layout.item_list_titled_group, parent, false);
            viewHolder = new TitledGroupHolder();

            viewHolder.title = convertView.findViewById(R.id.title);
            viewHolder.code = convertView.findViewById(R.id.code);
            viewHolder.group = convertView.findViewById(R.id.group);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (TitledGroupHolder) convertView.getTag();
        }

        viewHolder.title.setText(item.getEntry().getLabel());

        boolean checked = ProductCatalog.getInstance().isChecked(item);
        viewHolder.title.setTextColor(checked ? linkColor : textColor);

        viewHolder.title.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                ItemListener listener = listenerRef.get();
                if (listener != null)
                {
                    listener.onItemLongClick(item, (View) v.getParent().getParent());
                }
                return true;
            }
        });

        viewHolder.title.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ItemListener listener = listenerRef.get();
                if (listener != null)
                {
                    listener.onItemClick(item, (View) v.getParent().getParent());
                }
            }
        });

        viewHolder.title.setClickable(true);
        viewHolder.title.setLongClickable(true);

        viewHolder.code.setText(String.valueOf(item.getEntry().firstLetter()));

        addGroupButtons(inflater, viewHolder.group, item, item.getProductIds());

        return convertView;
    }


    /**
     * Does nothing while ProductRepository is not loaded. Otherwise the container is hidden and
     * emptied first, so a recycled row never keeps the previous item's buttons. One button per id
     * is then appended in list order, and the container is left GONE here.
     */
    private void addGroupButtons(LayoutInflater inflater, LinearLayout group, final CatalogueItem item, List<Integer> productIds)
    {
        if (!ProductRepository.isLoaded())
        {
            return;
        }
        group.setVisibility(View.GONE);
        group.removeAllViews();
        for (int id : productIds)
        {
            final Product product = ProductRepository.getProduct(id);
            ViewGroup container = (ViewGroup) inflater.inflate(R.layout.item_list_bullet_button, group, false);
            group.addView(container);
            // The inflated layout's root is a container whose first child is the button.
            Button button = (Button) container.getChildAt(0);

            SpannableStringBuilder builder = new SpannableStringBuilder(product.getName());
            builder.setSpan(bulletSpan, 0, builder.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            button.setText(builder);
            // The product is stored as the button's tag and is also captured by the click handler.
            button.setTag(product);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ItemListener listener = listenerRef.get();
                    if (listener != null)
                    {
                        listener.onButtonClick(product, v);
                    }
                }
            });
        }
    }


    /**
     * Shared binding for header and simple rows: sets the label and its checked colour, plus the
     * click and long-click handlers.
     */
    private void bindTextView(TextView textView, final CatalogueItem item, final int productId)
    {
        textView.setText(item.getEntry().getLabel());

        textView.setTextColor(ProductCatalog.getInstance().isChecked(item) ? linkColor : textColor);

        textView.setClickable(true);
        textView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ItemListener listener = listenerRef.get();
                // A click on the text is first forwarded to a clickable parent, so the parent's
                // own handler runs before the listener is told.
                ViewParent parent = v.getParent();
                if (parent instanceof View)
                {
                    View view = (View) parent;
                    if (view.isClickable())
                    {
                        view.performClick();
                    }
                }
                if (listener != null)
                {
                    // A single tap reports both the item and the product looked up by productId.
                    listener.onItemClick(item, v);
                    listener.onButtonClick(ProductRepository.getProduct(productId), v);
                }
            }
        });
        textView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                ItemListener listener = listenerRef.get();
                if (listener != null)
                {
                    listener.onItemLongClick(item, v);
                }
                // The listener's boolean result is ignored, and the long click is always consumed.
                return true;
            }
        });
    }

    public interface LetterListener
    {
        void onCharSelected(char letter);
    }

    /**
     * Callbacks fired by rows for plain taps, long taps and product button taps.
     */
    public interface ItemListener
    {
        void onItemClick(CatalogueItem item, View v);

        boolean onItemLongClick(CatalogueItem item, View v);

        void onButtonClick(Product product, View v);
    }

    /**
     * Holders cache the child views found when a row is inflated; each is stored as the row's tag
     * so that recycled rows skip findViewById.
     */
    static class TitleHolder
    {
        TextView title;
        TextView code;
    }

    /**
     * Holder for TITLED_GROUP rows, which need the title, the letter code and the button
     * container.
     */
    static class TitledGroupHolder
    {
        TextView title;
        TextView code;
        LinearLayout group;
    }

    static class SimpleHolder
    {
        TextView title;
    }

    /**
     * Holder for GROUP rows, which have the title and the button container but no letter code.
     */
    static class GroupHolder
    {
        TextView title;
        LinearLayout group;
    }
}

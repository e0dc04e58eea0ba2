/*
 * Shows either the full catalogue or the favourites in a ListView with a letter index, and keeps
 * the toolbar favourites button in step. onCreateView reads the button's mode and calls
 * populateList with the matching list. Change callbacks from the repository and from favourites
 * are registered in onResume and removed in onPause. Both callbacks post to UiHandler, which
 * refreshes the adapter and switches back to the full catalogue when the favourites become empty.
 * headerAdded records whether a list header shifts every row position by one.
 */
package com.renvorix.bolidproductcatalogue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;

import app.http.TreeAbbreviator;
import app.http.ViewAnimations;

public class ProductListFragment extends Fragment
        implements CatalogAdapter.LetterListener, CatalogAdapter.ItemListener,
                   ProductRepository.OnProductsLoadedListener,
                   SectionedItemList.ChangeListener {

    /**
     * This view is present only in some layouts; when it is null, the letter index is added as a
     * ListView header instead.
     */
    private LinearLayout headerContainer;

    private ListView listView;
    private CatalogAdapter adapter;

    /**
     * True when the letter index is a ListView header; row positions are then one higher than
     * catalogue positions.
     */
    private boolean headerAdded = false;
    /**
     * Created in onCreate with no Looper argument, so it handles messages on the thread that ran
     * onCreate.
     */
    private UiHandler uiHandler;

    public ProductListFragment() { }

    public static ProductListFragment newInstance() {
        return new ProductListFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Activity activity = getActivity();
        if (activity != null) {
            ImageButton b = activity.findViewById(R.id.action_favorites);
            if (b != null) b.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        ProductRepository.removeListener(this);
        ProductCatalog.getFavourites().removeListener(this);
        // The confirm dialog is looked up by its tag and dismissed when the fragment pauses.
        final ConfirmDialog choiceDialog = (ConfirmDialog)getFragmentManager().
                                findFragmentByTag("CHOICE_DIALOG_TAG");
        if (choiceDialog != null && choiceDialog.isVisible())
            choiceDialog.dismiss();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ProductRepository.addListener(this);
        ProductCatalog.getFavourites().addListener(this);

        if (CatalogueState.resolveCurrent() == null) {
            // Once a header view is added, ListView returns a HeaderViewListAdapter wrapper, so
            // the real adapter is unwrapped before notifying.
            android.widget.ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter instanceof BaseAdapter)
                ((BaseAdapter)listAdapter).notifyDataSetChanged();
            else
                ((BaseAdapter)((HeaderViewListAdapter)listAdapter).getWrappedAdapter()).
                        notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        uiHandler = new UiHandler(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //salvage the favorites toggle
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar_main);
        View btn = toolbar.findViewById(R.id.action_favorites);
        outState.putBoolean("FAVORITES_MODE", btn.isActivated());
    }

    @Override
    public void onLoaded() {
        // Both callbacks only post a message, so the list and button are updated from UiHandler.
        uiHandler.sendEmptyMessage(0);
    }

    @Override
    public void onChanged() {
        uiHandler.sendEmptyMessage(0);
    }

    public void populateList(SectionedItemList catalog) {
        if (!isAdded())
            return;

        // The adapter is created once and afterwards only given the new list.
        if (adapter == null)
            adapter = new CatalogAdapter(getActivity(), this, this, catalog);
        else
            adapter.setCatalog(catalog);

        View letter;
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // The index is built only while the ListView has no adapter, which is the first call for
        // each created view; later calls reuse it.
        if (listView.getAdapter() == null) {
            if (headerContainer != null) {
                //layout with a linear header
                headerContainer.removeAllViews();
                headerAdded = false;
                // The sizes come from the full catalogue even in favourites mode.
                TreeMap<String, Integer> rawSectionIndex = ProductCatalog.getAll().getSectionIndex();
                TreeMap<String,Integer> counts = new TreeMap<>();
                for (Map.Entry<String,Integer> it : rawSectionIndex.entrySet()) {
                    String next = rawSectionIndex.higherKey(it.getKey());
                    Integer c;
                    // A section's size is the next section's start minus its own start, and the
                    // last section gets 1000. For example, {A:0, B:12, C:20} gives A=12, B=8,
                    // C=1000.
                    if (next != null)
                        c = rawSectionIndex.get(next) - it.getValue();
                    else
                        c = 1000;
                    counts.put(it.getKey(), c);
                }

                // Each returned key is a section key whose start position is looked up in
                // rawSectionIndex, and each value is the label shown.
                Map<String,String> abbreviated = TreeAbbreviator.abbreviate(counts,
                        getResources().getInteger(R.integer.catalog_max_sections),
                        ProductCatalog.getAll().getSectionComparator());

                for (Map.Entry<String,String> it : abbreviated.entrySet()) {
                    TextView headerItem = (TextView)inflater.inflate(
                            R.layout.catalog_full_header_item, headerContainer, false);
                    headerItem.setText(it.getValue());
                    headerItem.setTag(rawSectionIndex.get(it.getKey()));
                    headerContainer.addView(headerItem, headerContainer.getChildCount());
                    headerItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //scroll to the specified position
                            int position = (Integer) v.getTag();
                            // In this layout headerAdded is false, so the stored start position is
                            // used as is.
                            listView.setSelection(headerAdded ? position+1 : position);
                        }
                    });
                }
            }
            else {
                //no linear header, the letters go into a list header
                headerAdded = true;
                letter = inflater.inflate(R.layout.catalog_letter_header, listView, false);
                TextView textView = letter.findViewById(R.id.letter1);
                TextView textView2 = letter.findViewById(R.id.letter2);

                // The letter links are split over two text views by index ranges 0–26 and 27–58.
                // This fragment receives the resulting onCharSelected calls.
                LetterLinkBinder.applyLetterLinks(textView, 0, 26, ProductCatalog.getAll(), this);
                LetterLinkBinder.applyLetterLinks(textView2, 27, 58, ProductCatalog.getAll(), this);

                listView.addHeaderView(letter);
            }
        }

        // Headers are added before setAdapter, which older ListView versions require.
        listView.setAdapter(adapter);

        CatalogueState.scrollToCurrent(listView, headerAdded, ProductCatalog.getAll());
    }

    @Override
    public void onItemClick(CatalogueItem item, View v) {
        // Records the tapped item as current before expanding or collapsing it, even for rows
        // without a group view.
        CatalogueState.setCurrent(item, null);

        View content = v.findViewById(R.id.group);
        ImageView handle = v.findViewById(R.id.catalog_item_indicator);
        if (content == null)
        {
            return;
        }

        // A hidden group is expanded and its chevron turns up; a visible one is collapsed and the
        // chevron turns down.
        if (content.getVisibility() == View.GONE) {
            //expand
            ViewAnimations.crossfadeImageResource(v.getContext(), handle, R.drawable.ic_chevron_up);
            ViewAnimations.expandView(content);
        }
        else {
            //collapse
            ViewAnimations.collapseView(content);
            ViewAnimations.crossfadeImageResource(v.getContext(), handle, R.drawable.ic_chevron_down);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Activity owner = getActivity();
        if (owner == null)
            throw new RuntimeException("Activity cannot be null");
        View view;

        Toolbar mainToolbar = owner.findViewById(R.id.toolbar_main);
        ImageButton favoritesBtn = mainToolbar.findViewById(R.id.action_favorites);

        // Shown with the list, as onDestroyView hides it.
        favoritesBtn.setVisibility(View.VISIBLE);
        favoritesBtn.setOnClickListener(new FavoriteClickListener(this));

        // Without saved state, the button keeps the activated state it already has in the toolbar.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("FAVORITES_MODE")) {
                //restore button state
                favoritesBtn.setActivated(savedInstanceState.getBoolean("FAVORITES_MODE"));
            }
        }

        ((MainActivity)getActivity()).setTitle(getString(
                            favoritesBtn.isActivated() ? R.string.favorites_title : R.string.app_name));

        // Favourites mode cannot be entered while there are no favourites.
        boolean hasFavourites = ProductCatalog.getFavourites().size() > 0;
        favoritesBtn.setEnabled(hasFavourites);

        view = inflater.inflate(R.layout.fragment_product_list, container, false);

        listView = view.findViewById(R.id.product_catalog);
        headerContainer = view.findViewById(R.id.header_container);

        // Sending a message here applies the same empty-favourites rule that onChanged would have
        // triggered.
        populateList(favoritesBtn.isActivated() ? ProductCatalog.getFavourites() : ProductCatalog.getAll());
        // Favourites changed while this view was gone (e.g. on a product page) reach the rule in
        // UiHandler, as onChanged would have.
        uiHandler.sendEmptyMessage(0);
        return view;
    }

    @Override
    public void onCharSelected(char letter) {
        // The letter must be a key in the section index; a missing key makes the unboxing fail.
        // With a header row, 'B' starting at 12 selects row 13.
        int position = ProductCatalog.getAll().getSectionIndex().
                                                       get(String.valueOf(letter));
        listView.setSelection(headerAdded ? position+1 : position);
    }

    @Override
    public void onButtonClick(Product item, View sender) {
        CatalogueState.setCurrent(null, item);
        notifyProductSelected(item);
    }

    @Override
    public boolean onItemLongClick(CatalogueItem item, View v) {
        // Returns false, leaving the long click unhandled, when the item is already a favourite.
        // Otherwise it shows the confirm dialog.
        if (ProductCatalog.getFavourites().contains(item))
            return false;

        // An existing dialog under the tag is set up again rather than a second one being created.
        ConfirmDialog dialog = (ConfirmDialog)getFragmentManager().
                findFragmentByTag("CHOICE_DIALOG_TAG");
        if (dialog == null)
            dialog = ConfirmDialog.newInstance(R.string.dialog_want_favorite,
                    R.string.dialog_add_favorite_apply, R.string.dialog_cancel,
                    this, 0, item);
        else
            dialog.setup(R.string.dialog_want_favorite,
                R.string.dialog_add_favorite_apply, R.string.dialog_cancel, this,
                    0, item);

        dialog.show(getFragmentManager(), "CHOICE_DIALOG_TAG");
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with a CatalogueItem in the "EXTRA" extra adds a favourite.
        if (resultCode == Activity.RESULT_OK) {
            CatalogueItem itemSelected = data.
                    getParcelableExtra("EXTRA");
            if (itemSelected != null)
            {
                //confirmed
                ((FavouritesManager)ProductCatalog.
                                getFavourites()).addFavourite(itemSelected);
            }
        }
        super.onActivityResult(requestCode,resultCode, data);
    }

    /**
     * Each click flips the favourites mode. The title and list change only while the fragment and
     * its activity exist, but the button's state flips in every case.
     */
    private static final class FavoriteClickListener implements View.OnClickListener {
        private WeakReference<ProductListFragment> fragmentRef;
        public FavoriteClickListener(ProductListFragment owner) {
            fragmentRef = new WeakReference<>(owner);
        }

        @Override
        public void onClick(View v) {
            ProductListFragment fragment = fragmentRef.get();
            boolean activate = !v.isActivated();
            if (fragment != null) {
                final MainActivity owner = ((MainActivity) fragment.getActivity());
                if (owner != null) {
                    owner.setTitle(owner.getString(activate ? R.string.favorites_title : R.string.app_name));
                    fragment.populateList(activate ?
                            ProductCatalog.getFavourites() :
                            ProductCatalog.getAll());
                }
            }
            v.setActivated(activate);
        }
    }

    public void notifyProductSelected(Product item) {
        if (!isAdded())
            return;
        // The host activity must implement ResultCallback, or the cast throws.
        ResultCallback callback = (ResultCallback)getActivity();
        if (callback == null) return;
        callback.onResult(item);
    }

    /**
     * Holds the fragment weakly and ignores messages once the fragment is detached.
     */
    private static class UiHandler extends Handler {
        final WeakReference<ProductListFragment> fragmentRef;
        private UiHandler(ProductListFragment owner) {
            fragmentRef = new WeakReference<>(owner);
        }
        @Override
        public void handleMessage(Message msg) {
            ProductListFragment list = fragmentRef.get();
            if (list == null || !list.isAdded())
                return;

            android.widget.ListAdapter listAdapter = list.listView.getAdapter();
            if (listAdapter instanceof BaseAdapter)
                ((BaseAdapter)listAdapter).notifyDataSetChanged();
            else
                ((BaseAdapter)((HeaderViewListAdapter)listAdapter).getWrappedAdapter()).
                        notifyDataSetChanged();

            final MainActivity owner = (MainActivity)list.getActivity();
            if (owner != null) {
                View b = owner.findViewById(R.id.action_favorites);
                // The button stays enabled while there are favourites. When there are none, it is
                // disabled and deactivated, the title is reset, and the full catalogue is shown,
                // but only if the button is found.
                if (ProductCatalog.getFavourites().size() > 0) {

                    if (b != null)
                        b.setEnabled(true);
                }
                else {
                    //revert to non-favorites view
                    if (b != null) {
                        b.setEnabled(false);
                        b.setActivated(false);
                        owner.setTitle(owner.getString(R.string.app_name));
                        list.populateList(ProductCatalog.getAll());
                    }
                }
            }
        }
    }
}

/*
 * Shows a detail page in a WebView: either HTML built for a product under a tag, or an asset page
 * given by path. The fields contentUri, product and tag record what is on screen. showProduct
 * clears contentUri, showUri clears product and tag, and onSaveInstanceState writes them to the
 * Bundle that onCreateView reads back. Links clicked inside the page go to linkHandler, which
 * opens documents, a large photo, a FAQ list or videos. The activity's favourites button is shown
 * for products and hidden for asset pages and when the view is destroyed.
 */
package com.renvorix.bolidproductcatalogue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductDetailFragment extends Fragment {
    /**
     * The framework recreates fragments through this no-argument constructor; content comes from
     * the arguments set by newInstance.
     */
    public ProductDetailFragment() { }

    private WebView webView;

    private String contentUri = null;
    private Product product = null;
    /**
     * Tag the product was opened under, or null for an asset page; linkHandler uses it to filter
     * offered update categories.
     */
    private LabeledItem tag = null;

    /**
     * Holds the fragment weakly so the toolbar button does not keep a destroyed fragment alive.
     * Each click toggles the current catalogue entry in favourites.
     */
    private static class FavoriteToggleListener implements View.OnClickListener {
        private final WeakReference<ProductDetailFragment> fragmentRef;

        @Override
        public void onClick(View v) {
            ProductDetailFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) return;

            // An activated button means the entry is already a favourite, so the click removes it;
            // otherwise it adds it. The flip afterwards keeps the button matching the new state.
            boolean value = v.isActivated();
            if (value)
            {
                ((FavouritesManager)ProductCatalog.
                        getFavourites()).removeFavourite(CatalogueState.
                                getCurrentCatalogue());
            }
            else
                ((FavouritesManager)ProductCatalog.
                        getFavourites()).addFavourite(CatalogueState.
                                getCurrentCatalogue());

            v.setActivated(!value);
        }

        private FavoriteToggleListener(ProductDetailFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }
    }

    /**
     * After this runs, webView is null; showProduct and showUri check for that before touching it.
     */
    @Override
    public void onDestroyView() {
        webView.removeAllViews();
        webView.destroy();

        Activity activity = getActivity();
        if (activity != null) {
            ImageButton b = activity.findViewById(R.id.action_favorites_detail);
            if (b != null) b.setVisibility(View.INVISIBLE);
        }

        webView = null;
        super.onDestroyView();
    }

    /**
     * Returns false only when the fragment is detached. Every other event, including unknown ones
     * and documents that cannot be found, returns true.
     */
    final HTMLHandler.UrlHandler linkHandler = new HTMLHandler.UrlHandler() {
        @Override
        public boolean handleUrl(String event, Map<String, String> params) {
            if (!isAdded()) return false;
            if (event.equals("document"))
            {
                //open the specified document
                if (params == null) return true;
                if (!params.containsKey("id")) return true;

                // A non-numeric id throws NumberFormatException here.
                int docId = Integer.valueOf(params.get("id"));
                DocumentRegistry.Document doc = DocumentRegistry.getDocument(docId);

                if (doc == null) {
                    return true;  //ignore if not found
                }

                // A document that is not on the device opens PartialLoadingDialog, offering only
                // the update categories filtered below.
                if (!doc.existsLocally()) {
                    Intent ni = new Intent(getActivity(), PartialLoadingDialog.class);
                    SelfUpdateInfo info = new SelfUpdateInfo(getActivity());
                    int[] parts = doc.getUpdateParts(info);
                    List<Integer> categories = new ArrayList<Integer>();
                    for (int c = 0; c < parts.length; ++c) {
                        SelfUpdateInfo.UpdateCategory category =
                                info.getCategories().get(parts[c]);
                        // A set-1 category is offered only when its id equals the tag id plus
                        // 1000; for example, tag 5 matches category 1005. This needs a tag, so
                        // a page shown by showUri offers none.
                        if (category.getSet() == SelfUpdateInfo.UpdateCategorySet.SET_PRODUCTS)
                        {
                            //suggested only if it belongs to the current tag
                            if (tag != null && category.id == tag.getId() + SelfUpdateInfo.UpdateCategory.CATEGORY_TAG_OFFSET)
                                categories.add(category.id);
                        }
                        else
                            //these are always suggested
                            categories.add(category.id);
                    }

                    // The intent extra needs a primitive int array, so the boxed list is copied
                    // into one.
                    int[] upd = new int[categories.size()];
                    for (int c = 0; c < upd.length; ++c)
                        upd[c] = categories.get(c);

                    ni.putExtra("TEXT", "Выбранный вами документ не загружен на устройство.\n");
                    ni.putExtra("UPDATE_CATEGORIES", upd);

                    getActivity().startActivity(ni);
                }
                else {
                    // A local document is opened directly. If that throws UpdateException, a
                    // dialog shows the second update_needed_messages string formatted with the
                    // document id, and closing it does nothing.
                    try {
                        DocumentOpener.openDocument(doc, getActivity());
                    }
                    catch (UpdateException e) {
                        Context ctx = webView.getContext();
                        String[] messageParts = ctx.getResources().
                                getStringArray(R.array.update_needed_messages);

                        MessageDialog info = new MessageDialog(messageParts[0],
                                String.format(messageParts[1], doc.getId()), getActivity()) {
                            @Override
                            public void onDialogClosed() {

                            }
                        };

                        info.show();
                    }
                }
            }
            else if (event.equals("bigimage")) {
                //a big image for the product
                if (params == null) return true;
                if (!params.containsKey("devid")) return true;

                String value = params.get("devid");

                // Removes one pair of surrounding quotes when the first character is a quote, so
                // the value "\"42\"" becomes product 42.
                int productId = Integer.parseInt(value.charAt(0) == '\"' ?
                                                        value.substring(1, value.length()-1) : value);
                Product product = ProductRepository.getProduct(productId);
                if (product == null) return true;
                if (product.getPhotoUrl(webView.getContext()) == null) return true;
                String html = "<img src=\"" + product.
                                getPhotoUrl(webView.getContext()) + "\" />";

                // Replaces the page with just the image. The asset base URL lets a relative photo
                // path resolve under the assets folder.
                webView.loadDataWithBaseURL("file:///android_asset", html, "text/html", "UTF-8", null);
            }
            else if (event.equals("faq")) {
                //FAQ documents listing
                Intent ni = new Intent(Intent.ACTION_VIEW);
                ni.setClass(getActivity(), FAQActivity.class);

                // Topic ids arrive separated by semicolons; for example, "3;7" becomes {3, 7}.
                String[] tids = params.get("tid").split(";");
                int[] itids = new int[tids.length];
                for (int c = 0; c < itids.length; ++c)
                    itids[c] = Integer.parseInt(tids[c]);

                ni.putExtra("QUESTION_TIDS", itids);
                getActivity().startActivity(ni);
            }
            else if (event.equals("video")) {
                //a link to a video item
                Intent ni = new Intent(Intent.ACTION_VIEW);
                ni.setClass(getActivity(), VideoActivity.class);
                // The video id string is passed on unparsed; idx and time are optional and are
                // sent only when present.
                ni.putExtra("VIDEO_IDS", params.get("vids"));
                if (params.containsKey("idx"))
                    ni.putExtra("VIDEO_INDEX",
                            Integer.parseInt(params.get("idx")));
                if (params.containsKey("time"))
                    ni.putExtra("VIDEO_TIME",
                            Integer.parseInt(params.get("time")));

                getActivity().startActivity(ni);
            }

            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Product and tag ids are saved as ints. The asset path is saved only when there is no
        // tag, and showUri always clears the tag.
        if (product != null)
            outState.putInt("PRODUCT_CONTENT", product.getId());
        if (tag != null)
            outState.putInt("TAG_CONTENT", tag.getId());
        else if (contentUri != null) {
            outState.putString("URI_CONTENT", contentUri);
        }

        // WebView history and state go into the same Bundle so onCreateView can restore them.
        if (webView != null)
            webView.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Walks back from the current entry and skips earlier entries whose original URL is contained
     * in the current one. For example, ".../a.html" is skipped when the current entry is
     * ".../a.html#x". At the first entry that differs it steps back once and returns true. It
     * returns false when there is nothing to go back to, so the caller can handle Back itself.
     */
    public boolean goBackInHistory() {
        if (webView.canGoBack()) {
            WebBackForwardList list = webView.copyBackForwardList();
            int id = list.getCurrentIndex();
            WebHistoryItem item = list.getCurrentItem();

            if (item == null) return false;

            for (int c = id-1; c >=0; --c) {
                WebHistoryItem previous = list.getItemAtIndex(c);
                if (previous == null) return false;
                if (item.getOriginalUrl().contains(previous.getOriginalUrl())) {
                    continue;
                }

                webView.goBack();
                return true;
            }
        }

        return false;
    }

    /**
     * Both item and tag must be non-null, because only their ids are stored in the arguments.
     */
    public static ProductDetailFragment newInstance(Product item, LabeledItem tag) {
        ProductDetailFragment instance = new ProductDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("PRODUCT_CONTENT", item.getId());
        bundle.putInt("TAG_CONTENT", tag.getId());
        instance.setArguments(bundle);
        return instance;
    }

    public void showProduct(Product prodd,
                            LabeledItem tag) {
        if (!isAdded()) return;

        // Calling again with the same product and tag does nothing; prodd and tag must be
        // non-null.
        if (prodd.equals(this.product) && tag.equals(this.tag))
            return;

        this.contentUri = null;
        this.product = prodd;
        this.tag = tag;

        Activity activity = getActivity();
        if (activity != null) {
            ImageButton b = activity.findViewById(R.id.action_favorites_detail);
            if (b != null) {
                b.setVisibility(View.VISIBLE);
                // The button is activated when the current catalogue entry is already a favourite,
                // which is the state FavoriteToggleListener expects.
                b.setActivated(ProductCatalog.getFavourites().contains(CatalogueState.getCurrentCatalogue()));
            }
        }

        // If the view does not exist yet, only the fields are updated and nothing is loaded.
        if (webView != null && getActivity() != null) {
            final MainActivity owner = (MainActivity)getActivity();
            if (owner != null)
                owner.setSubtitle(tag.getLabel());

            HTMLHandler.configureWebView(webView, linkHandler);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // setInitialScale takes a percentage, so a screen density of 2.0 gives 200.
                webView.setInitialScale((int)(100*dm.density));
            }

            // HTML from ProductPageBuilder is loaded with the asset base URL so relative images
            // and styles resolve.
            webView.loadDataWithBaseURL("file:///android_asset",
                    ProductPageBuilder.buildHtml(tag, prodd, getActivity()),
                    "text/html", "UTF-8", "");
        }
    }

    public void showUri(String uri) {
        if (!isAdded()) return;

        // The same path is not reloaded; uri must be non-null.
        if (uri.equals(this.contentUri))
            return;

        Activity activity = getActivity();
        if (activity != null) {
            ImageButton b = activity.findViewById(R.id.action_favorites_detail);
            if (b != null) b.setVisibility(View.INVISIBLE);
        }

        this.contentUri = uri;
        this.product = null;
        this.tag = null;

        if (webView != null) {
            final MainActivity owner = ((MainActivity)getActivity());
            if (owner != null)
                owner.setSubtitle("Описание");

            HTMLHandler.configureWebView(webView, linkHandler);
            // Passing true also deletes the cached files on disk, so the asset is read again.
            webView.clearCache(true);  //delete cache
            webView.loadUrl("file:///android_asset/" + uri);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.fragment_product_detail, container, false);
        ViewGroup vg = vw.findViewById(R.id.product_detail_panel1);

        Activity owner = getActivity();
        if (owner != null) {
            ImageButton favoritesBtn = owner.findViewById(R.id.action_favorites_detail);
            if (favoritesBtn != null) {
                favoritesBtn.setVisibility(View.VISIBLE);
                // A fresh listener is attached each time a view is created, tied to this fragment
                // instance.
                favoritesBtn.setOnClickListener(new FavoriteToggleListener(this));
            }
        }

        //web view themed with the app's style resource
        webView = new WebView(new ContextThemeWrapper(Catalogueapp.getInstance(), R.style.WebViewTheme));
        vg.addView(webView);

        // On restore, fields are set directly and the page comes back from restoreState rather
        // than being rebuilt. Missing int keys read as 0, so after an asset page the product and
        // tag lookups use id 0.
        if (savedInstanceState != null) {
            this.contentUri     = savedInstanceState.getString("URI_CONTENT");
            this.product        = ProductRepository.getProduct(savedInstanceState.getInt("PRODUCT_CONTENT"));
            this.tag            = ProductCatalog.getEntry(savedInstanceState.getInt("TAG_CONTENT"));

            HTMLHandler.configureWebView(webView, linkHandler);
            webView.restoreState(savedInstanceState);
        }
        else {
            Bundle args = getArguments();
            // On first creation the arguments must hold either an asset path or both product and
            // tag ids; any other combination throws.
            if (args.containsKey("URI_CONTENT"))
                showUri(args.getString("URI_CONTENT"));
            else if (args.containsKey("PRODUCT_CONTENT") && args.containsKey("TAG_CONTENT"))
                showProduct(ProductRepository.getProduct(args.getInt("PRODUCT_CONTENT")),
                            ProductCatalog.getEntry(args.getInt("TAG_CONTENT")));
            else
                throw new RuntimeException("Не переданы аргументы, необходимые для показа фрагмента");
        }

        return vw;
    }
}

/*
 * Prepares WebViews and connects their pages to the app. configureWebView sets each view up once,
 * installs a client that routes clicked links, and exposes a WebViewJavaScriptInterface to page
 * scripts as "JavaSupport". Links to hosts ending in a fixed suffix open outside the view. Links
 * starting with "app" are split by parseQueryParams into host and decoded query and passed to the
 * caller's UrlHandler. Other links load in the view, and scripts can fetch images as Base64 and
 * change the favourites.
 */
package com.renvorix.bolidproductcatalogue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class HTMLHandler {
    /**
     * Receives an app link's host and its query map; returning true tells the WebView the link is
     * handled and must not be loaded.
     */
    public interface UrlHandler {
        boolean handleUrl(String host, Map<String, String> query);
    }

    /**
     * Splits the raw query on "&" and decodes each name and value as UTF-8 into a map that keeps
     * link order; a repeated name keeps its last value. Returns null, not an empty map, when the
     * link has no query. An empty part is skipped, and a part without "=" is a name with an empty
     * value. Example: "id=7&name=a%20b&&full" gives {id=7, name=a b, full=}.
     */
    private static Map<String, String> parseQueryParams(Uri url) throws UnsupportedEncodingException {
        Map<String, String> paramsMap = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        if (query == null) { return null; }
        String[] params = query.split("&");
        for (String param : params) {
            if (param.isEmpty()) continue;
            int indexOfEquals = param.indexOf("=");
            if (indexOfEquals < 0) {
                paramsMap.put(URLDecoder.decode(param, "UTF-8"), "");
                continue;
            }
            // A part starting with a single or double quote keeps that quote in the name, while
            // the value skips one character after "=" and drops the last one: "'k'='v'" gives name
            // 'k' and value v. With fewer than two characters after "=", substring throws
            // StringIndexOutOfBoundsException.
            if (param.charAt(0) != '"' && param.charAt(0) != '\'') {
                String name = URLDecoder.decode(param.substring(0, indexOfEquals), "UTF-8");
                String value = URLDecoder.decode(param.substring(indexOfEquals + 1), "UTF-8");
                paramsMap.put(name, value);
            } else {
                String name = URLDecoder.decode(param.substring(0, indexOfEquals), "UTF-8");
                String value = URLDecoder.decode(param.substring(indexOfEquals + 2, param.length() - 1), "UTF-8");
                paramsMap.put(name, value);
            }
        }
        return paramsMap;
    }
    public static class WebViewJavaScriptInterface {
        private final WebView webview;
        public WebViewJavaScriptInterface(WebView webview) {
            this.webview = webview;
        }
        @JavascriptInterface
        public String Log_CurrentProduct(@SuppressWarnings("unused") String productXml) {
            return "";
        }
        @JavascriptInterface
        public String image_ReplaceWithBASE64(String path) {
            // Only the text after the last "/" is used, so "img/cat/a.png" reads "a.png" under the
            // files directory joined with "extra/", and a path without "/" is used whole. The
            // script gets the string "NULL" when the encoder returns null.
            String imageName = path.substring(path.lastIndexOf("/") + 1);
            String imageInBase64 = ImageEncoder.encodeFileToBase64(Catalogueapp.getFilesDirectory() + "extra/" + imageName, Catalogueapp.getInstance());
            if (imageInBase64 == null) { return "NULL"; }
            return imageInBase64;
        }
        @JavascriptInterface
        public String Favorites_Add_in_favorites() {
            ((FavouritesManager)ProductCatalog.getFavourites()).addFavourite(CatalogueState.getCurrentCatalogue());
            // invalidateOptionsMenu makes the activity prepare its menu again so it shows the
            // changed favourites; with no current activity the menu is simply not refreshed.
            Activity activity = Catalogueapp.getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
            return "True";
        }
        @JavascriptInterface
        public String Favorites_Remove_from_favorites() {
            ((FavouritesManager)ProductCatalog.getFavourites()).removeFavourite(CatalogueState.getCurrentCatalogue());
            Activity activity = Catalogueapp.getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
            return "True";
        }
    }
    @SuppressLint({"NewApi", "SetJavaScriptEnabled", "AddJavascriptInterface", "CommitPrefEdits", "ObsoleteSdkInt"})
    public static void configureWebView(final WebView webView, final UrlHandler urlHandler) {
        // The tag marks a configured view, so a repeated call returns at once and keeps the first
        // client and settings; any tag set earlier is overwritten.
        String currentTag = (String) webView.getTag();
        boolean viewHasAlreadyBeenConfigurated = currentTag != null && currentTag.equals("Already_configured_webview");
        if (viewHasAlreadyBeenConfigurated)
            return;
        webView.setTag("Already_configured_webview");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.setWebContentsDebuggingEnabled(false);
        }
        WebViewClient wvClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Uri uri = Uri.parse(url);
                    String host = uri != null ? uri.getHost() : null;
                    // Any host ending in this text opens in an outside app via ACTION_VIEW.
                    // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it, and
                    // returning true keeps the WebView from loading it.
                    if (host != null && host.endsWith("vendor.example")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(intent);
                        return true;
                    }
                    if (url.startsWith("app") == false) { return false; }
                    Map<String, String> query = uri != null ? parseQueryParams(uri) : null;
                    if (query == null) { return false; }
                    return urlHandler.handleUrl(uri.getHost(), query);
                } catch (UnsupportedEncodingException e) { }
                // Reached only after a decoding failure; returning true cancels the load.
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Clearing history once the asset root has loaded means back navigation cannot
                // return to pages before it.
                if (url.equals("file:///android_asset")) {
                    view.clearHistory();
                }
            }
        };
        webView.setWebViewClient(wvClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setBlockNetworkLoads(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(false);
        webView.addJavascriptInterface(new WebViewJavaScriptInterface(webView), "JavaSupport");
        // On API 18 and below "double_tap_toast_count" is set to 0; with a default of 1 when
        // absent, the first call writes 0 and later calls find 0 and write nothing.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            SharedPreferences settings = webView.getContext().getSharedPreferences("WebViewSettings", Context.MODE_PRIVATE);
            int count = settings.getInt("double_tap_toast_count", 1);
            if (count > 0) {
                settings.edit().putInt("double_tap_toast_count", 0).apply();
            }
        }
        else {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            webSettings.setSupportZoom(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }
    }
}

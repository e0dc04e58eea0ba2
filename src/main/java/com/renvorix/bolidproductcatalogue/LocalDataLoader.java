/*
 * Builds a new favourites manager and stores it in ProductCatalog, replacing any manager set
 * earlier.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Context;

/**
 * Loads what the device keeps itself rather than the catalogue XML: the favourites, which refer to
 * the product groups and so follow the links.
 */
public final class LocalDataLoader {
    public static void load(Context context) {
        ProductCatalog.favourites = new FavouritesManager();
    }
}

/*
 * Static holder of the current catalogue item and a fallback product, used to pick the product to
 * display and to scroll a list to the current item.
 */
package com.renvorix.bolidproductcatalogue;

import android.widget.ListView;

public class CatalogueState {
    private static Product fallbackItem;
    private static CatalogueItem currentCatalogue;

    /**
     * Returns the product for the catalogue's first product id, or the fallback when no catalogue
     * is set or it is empty.
     */
    public static Product resolveCurrent() {

        if (currentCatalogue != null)
            return currentCatalogue.isEmpty() ? fallbackItem : ProductRepository.getProduct(currentCatalogue.getProductIds().get(0));
        else
            return fallbackItem;
    }

    public static CatalogueItem getCurrentCatalogue() { return currentCatalogue; }

    /**
     * Null arguments keep the earlier value, so neither field can be cleared here.
     */
    public static void setCurrent(CatalogueItem current, Product sureFallbackItem) {
        if (current != null)
            currentCatalogue = current;

        if (sureFallbackItem != null)
            fallbackItem = sureFallbackItem;
    }

    //ориентиром для показа элемента в этом общем случае является избранный непосредственный подпункт каталога
    public static void scrollToCurrent(ListView elementsView, boolean withAddButton, SectionedItemList elements) {
        if (currentCatalogue == null) {
            return;
        }

        int position = elements.indexOf(currentCatalogue);

        if (position < 0) {
            return;
        }

        // The add button takes the first row, so index 2 becomes selection 3.
        if (withAddButton) {
            position++;
        }

        elementsView.setSelection(position);
    }
}

/*
 * Orders books by ascending group id; a negative result puts a first, and zero means the same
 * group.
 */
package com.renvorix.bolidproductcatalogue;

import java.util.Comparator;

final class CategoryComparator
        implements Comparator<BookCatalogLoader.Book> {
    @Override
    public int compare(BookCatalogLoader.Book a, BookCatalogLoader.Book b) {
        return a.getGroupId() - b.getGroupId();
    }
}

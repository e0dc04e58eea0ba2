/*
 * Pairs a tag's label with a list of ids and is passed between screens by tag id alone. The label
 * comes from the tags loaded in ProductCatalog, so an id with no loaded tag leaves entry null.
 */
package com.renvorix.bolidproductcatalogue;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A group of ids under one tag: the products, questions or documents of that tag. entry is the
 * tag's own LabeledItem from ProductCatalog, so groups of one tag share it.
 */
public class CatalogueItem implements Parcelable {
    public final LabeledItem entry;
    private final ArrayList<Integer> ids;

    public CatalogueItem(int tagId, Collection<Integer> ids) {
        this.entry = ProductCatalog.getEntry(tagId);
        // The ids are copied into a list this item owns, so later changes to the passed collection
        // don't reach it.
        this.ids = new ArrayList<>(ids);
    }

    public LabeledItem getEntry() {
        return entry;
    }

    public void addId(int id) {
        ids.add(id);
    }

    /**
     * Returns the live list, so changes made through it change this item.
     */
    public List<Integer> getProductIds() {
        return ids;
    }

    public boolean isGroup() {
        return ids.size() > 1;
    }

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the tag id is written; reading gives back the catalogue's own product group.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(entry.id);
    }

    public static final Creator<CatalogueItem> CREATOR = new Creator<CatalogueItem>() {
        @Override
        public CatalogueItem createFromParcel(Parcel source) {
            return ProductCatalog.getAll().findById(source.readInt());
        }

        @Override
        public CatalogueItem[] newArray(int size) {
            return new CatalogueItem[size];
        }
    };
}

/*
 * Fills a SectionedItemList from the products element of an XML document using android.sax
 * listeners. defineParser must be called on the RootElement before parsing starts. Each
 * products/link start event adds a product id to the group for its tag id. The products end event
 * replaces items with those groups, sorts them, rebuilds the section index and applies pending
 * changes. The groups array and the tagId and productId fields are shared by all link events of
 * one parse.
 */
package com.renvorix.bolidproductcatalogue;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.xml.sax.Attributes;

public class ProductXmlParser extends SectionedItemList {
    /**
     * These keep the last parsed values, so a link missing an attribute reuses the value from the
     * previous link.
     */
    private int tagId;
    private int productId;

    public ProductXmlParser() {
        super();
    }

    public ProductXmlParser(SectionedItemList other) {
        super(other);
    }

    public void defineParser(RootElement xml) {
        SparseArray<ProductGroup> groups = new SparseArray<>();

        Element products = xml.getChild("products");
        products.getChild("link").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                for (int c = 0; c < attributes.getLength(); ++c) {
                    //either a tagId or a productId
                    if (attributes.getLocalName(c).startsWith("t"))
                        tagId = Integer.parseInt(attributes.getValue(c));
                    else
                        productId = Integer.parseInt(attributes.getValue(c));
                }

                ProductGroup grp = groups.get(tagId);
                if (grp == null) {
                    // A new group starts with just this product id; later links with the same tag
                    // call addId.
                    groups.append(tagId, new ProductGroup(tagId, Collections.singletonList(productId)));
                }
                else
                    grp.addId(productId);
            }
        });
        products.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // SparseArray keeps keys in ascending order, so groups enter the list by tag id
                // before sortItems runs.
                items = new ArrayList<>(groups.size());
                for (int c = 0; c < groups.size(); ++c)
                    items.add(groups.valueAt(c));
                sortItems();
                rebuildSectionIndex();
                applyPendingChanges();
            }
        });
    }

    //a group of ids sharing one tag
    public static class ProductGroup extends CatalogueItem {
        public ProductGroup(int tag, Collection<Integer> products) {
            super(tag, products);
        }
    }
}

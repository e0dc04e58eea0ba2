/*
 * Keeps the catalogue's loaded data in static fields shared by the whole app: a tag table swapped
 * in whole on each load, the single product, category and document-link lists, and the favourites.
 * Screens look tags up by id through getEntry and reach the lists through the getters. The one
 * instance is used only for isChecked.
 */
package com.renvorix.bolidproductcatalogue;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The loaded catalogue: the tags, the product, FAQ and document groups of links2.xml, and the
 * favourites.
 */
public class ProductCatalog {
    public static class CatalogueException extends RuntimeException {
        public CatalogueException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final ProductCatalog instance = new ProductCatalog();
    /**
     * Volatile and only ever replaced, never changed in place, so a reader sees either the old
     * table or the complete new one.
     */
    private static volatile SparseArray<LabeledItem> tags = new SparseArray<>();
    private static final ProductXmlParser products = new ProductXmlParser();
    private static final CategoryParser categories = new CategoryParser();
    private static final DocumentLinkList documentLinks = new DocumentLinkList();
    /**
     * Set by LocalDataLoader once the product groups are known.
     */
    static volatile FavouritesManager favourites;

    public static ProductCatalog getInstance() {
        return instance;
    }

    /**
     * The checked row is the group the user is on.
     */
    public boolean isChecked(CatalogueItem item) {
        // Compares by reference, so only the very object held as the current catalogue counts, not
        // an equal copy.
        return item != null && item == CatalogueState.getCurrentCatalogue();
    }

    /**
     * Reads tags.xml: <tags><tag><id>1</id><title>…</title></tag>…</tags>. The new tags replace the
     * old ones when the document ends.
     */
    public static void loadTags(InputStream tagsXml) throws IOException, SAXException, ParserConfigurationException {
        final SparseArray<LabeledItem> loaded = new SparseArray<>();
        // One-slot arrays let the anonymous listeners write the current tag's id and title, since
        // captured locals must be effectively final.
        final int[] id = new int[1];
        final String[] title = new String[1];

        RootElement root = new RootElement("tags");
        Element tag = root.getChild("tag");
        tag.getChild("id").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // A non-numeric id throws NumberFormatException out of parse, leaving the previous
                // tags in place.
                id[0] = Integer.parseInt(body.trim());
            }
        });
        tag.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                title[0] = body;
            }
        });
        tag.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // A repeated id replaces the earlier tag with the same id.
                loaded.put(id[0], new LabeledItem(id[0], title[0]));
            }
        });

        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(root.getContentHandler());
        reader.parse(new InputSource(tagsXml));
        // Assigned only after the whole document has parsed, so a failed load never leaves a
        // partial table.
        tags = loaded;
    }

    public static LabeledItem getEntry(int tagId) {
        // Returns null for an id with no loaded tag.
        return tags.get(tagId);
    }

    public static SectionedItemList getAll() {
        return products;
    }

    public static SectionedItemList getCategoryParser() {
        return categories;
    }

    public static SectionedItemList getDocumentLinkList() {
        return documentLinks;
    }

    public static SectionedItemList getFavourites() {
        // Creates an empty manager when LocalDataLoader hasn't run yet.
        if (favourites == null)
            favourites = new FavouritesManager();
        return favourites;
    }

    /**
     * Runs after a load, before the catalogue screen opens. Everything loaded is kept: the lists
     * are filled in place and the screen reads them at once.
     */
    public static void clear() {
    }
}

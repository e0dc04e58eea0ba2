/*
 * Collects document links from the documents/link part of a catalogue XML and groups the document
 * ids by target id. parseLinks only registers android.sax listeners on the given root. The
 * grouping happens while a parser drives that root's content handler, and ends when the documents
 * element closes, by replacing the inherited items and calling applyPendingChanges.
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

public class DocumentLinkList extends SectionedItemList {

    private int targetId;
    private int docId;

    public DocumentLinkList() {
        super();
    }

    public DocumentLinkList(SectionedItemList other) {
        super(other);
    }

    public void parseLinks(RootElement root) {

        final SparseArray<DocumentLinkGroup> links = new SparseArray<>();

        Element parent = root.getChild("documents");
        Element link = parent.getChild("link");

        link.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                for (int i = 0; i < attributes.getLength(); i++) {
                    // An attribute whose local name starts with t gives the target id; every other
                    // attribute gives the document id. Both are fields, so a link lacking one
                    // keeps the value from the previous link.
                    if (attributes.getLocalName(i).startsWith("t")) {
                        targetId = Integer.parseInt(attributes.getValue(i));
                    } else {
                        docId = Integer.parseInt(attributes.getValue(i));
                    }

                }

                // The first link for a target creates its group; later links for the same target
                // add their document id to it.
                DocumentLinkGroup group = links.get(targetId);
                if (group == null) {
                    links.append(targetId, new DocumentLinkGroup(targetId, Collections.singletonList(docId)));
                } else {
                    group.addId(docId);
                }

            }
        });

        parent.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                items = new ArrayList<>(links.size());

                // SparseArray's valueAt walks keys in ascending order, so the groups come out
                // sorted by target id.
                for (int i = 0; i < links.size(); i++) {
                    items.add(links.valueAt(i));
                }

                applyPendingChanges();
            }
        });


    }

    public static class DocumentLinkGroup extends CatalogueItem {
        public DocumentLinkGroup(int id, Collection<Integer> idList) {
            super(id, idList);
        }
    }
}

/*
 * Builds the category list from parsed XML. Each "link" element under "questions" adds one item id
 * to a group keyed by another attribute. When "questions" closes, the groups become items, which
 * are sorted by id and then passed through section indexing and pending changes. The groupId and
 * itemId fields carry values from one link to the next, so a link missing an attribute reuses the
 * previous value. parseCategories only registers listeners, so it must run before the XML is
 * parsed.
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
import java.util.Comparator;

import org.xml.sax.Attributes;

public class CategoryParser extends SectionedItemList {
	public static class CategoryGroup extends CatalogueItem {

		public CategoryGroup(int id, Collection<Integer> initialItems) {
			super(id, initialItems);
		}

	}

	private class IdComparator implements Comparator<CatalogueItem> {

		@Override
		public int compare(CatalogueItem left, CatalogueItem right) {
			// Orders by entry id, ascending: ids 3 and 7 give -4, so 3 comes first.
			return left.entry.id - right.entry.id;
		}

	}

	/**
	 * Last group id read from a link attribute; kept between links.
	 */
	private int groupId;

	private int itemId;

	public CategoryParser() {
	}

	public CategoryParser(SectionedItemList previousState) {
		super(previousState);
	}

	public void parseCategories(RootElement root) {
		final SparseArray<CategoryGroup> groups = new SparseArray<CategoryGroup>();
		Element categories = root.getChild("questions");
		Element item = categories.getChild("link");
		item.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				for (int i = 0; i < attributes.getLength(); i++) {
					// An attribute whose local name starts with "t" sets the group id, and any
					// other attribute sets the item id. With several such attributes, the last one
					// read wins. A value that is not an int throws NumberFormatException out of
					// the SAX callback.
					if (attributes.getLocalName(i).startsWith("t")) {
						CategoryParser.this.groupId = Integer.parseInt(attributes.getValue(i));
					} else {
						CategoryParser.this.itemId = Integer.parseInt(attributes.getValue(i));
					}
				}
				// The first link for a group creates it with a one-element list, and later links
				// for the same group add to it.
				CategoryGroup currentGroup = groups.get(CategoryParser.this.groupId);
				if (currentGroup == null) {
					groups.append(CategoryParser.this.groupId,
							new CategoryGroup(CategoryParser.this.groupId, Collections
									.singletonList(CategoryParser.this.itemId)));
				} else {
					currentGroup.addId(CategoryParser.this.itemId);
				}
			}
		});
		categories.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				// SparseArray keeps keys ascending, so groups are copied in group-id order before
				// sortItems reorders them by entry id.
				CategoryParser.this.items = new ArrayList<>(groups.size());
				for (int i = 0; i < groups.size(); i++) {
					CategoryParser.this.items.add(groups.valueAt(i));
				}
				// Sorting comes first so the section index and pending changes see the final
				// order.
				CategoryParser.this.sortItems();
				CategoryParser.this.rebuildSectionIndex();
				CategoryParser.this.applyPendingChanges();
			}
		});
	}

	@Override
	protected void sortItems() {
		Collections.sort(this.items, new IdComparator());
	}

}

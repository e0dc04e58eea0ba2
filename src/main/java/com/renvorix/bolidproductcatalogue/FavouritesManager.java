/*
 * Keeps the favourite catalogue items in the inherited items list and stores their ids under the
 * "Favourites" preference as one semicolon-separated string. The constructor rebuilds the list by
 * looking each stored id up in ProductCatalog. Adding or removing an item re-sorts the list,
 * rebuilds the section index, saves and applies pending changes.
 */
package com.renvorix.bolidproductcatalogue;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

public class FavouritesManager extends SectionedItemList{

	@SuppressLint("CommitPrefEdits")
	private void saveFavourites(){
		{
			StringBuilder builder = new StringBuilder();
			// For ids 3, 7 and 12 the loop builds "3;7;12". An empty list stores "".
			if (items.size()!=0) builder.append(items.get(0).getEntry().id);
			for (int i = 1; i < items.size(); i++) {
				builder.append(";");
				builder.append(items.get(i).getEntry().id);
			}
			SharedPreferences.Editor editor = Catalogueapp.getPreferences().edit();
			editor.putString("Favourites", builder.toString());
			editor.apply();
		}
	}

	public void addFavourite(CatalogueItem item){
		// A duplicate, judged by contains(), is ignored, so nothing is re-sorted or saved.
		if(items.contains(item)) return;
		items.add(item);
		sortItems();
		rebuildSectionIndex();
		saveFavourites();
		applyPendingChanges();
	}

	public void removeFavourite(CatalogueItem item){
		if(!items.contains(item)) return;
		// Sorting again after a removal keeps the section index consistent with the list order.
		items.remove(item);
		sortItems();
		rebuildSectionIndex();
		saveFavourites();
		applyPendingChanges();
	}

	public FavouritesManager(){
		super();
		try {
			// Ids without a matching group are dropped. A malformed id stops reading the rest,
			// but groups read so far are kept, sorted and indexed.
			String favourites = Catalogueapp.getPreferences().getString("Favourites", "");
			// An empty preference returns before sorting, which leaves the list empty.
			if(favourites.equals("")) return;
			String[] ids = favourites.split(";");
			for (String idString : ids) {
				int id = Integer.parseInt(idString);
				CatalogueItem item = ProductCatalog.getAll().findById(id);
				if (item != null) {
					this.items.add(item);
				}
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		sortItems();
		rebuildSectionIndex();
	}



}

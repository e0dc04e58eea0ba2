/*
 * Inflates a list layout and fills its ListView with an UpdateListAdapter that loads entries from
 * a fixed host and port, passing it itemsPerPage and types.
 */
package com.renvorix.bolidproductcatalogue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * Shows a list of updates. itemsPerPage and types default to 5 and 3.
 */
public class HistoryFragment extends Fragment {
	public int itemsPerPage = 5;
	public int types=3;

	/**
	 * Sets the fields directly rather than through fragment arguments, so a fragment recreated by
	 * the system starts again with the field defaults.
	 */
	public static HistoryFragment newInstance(int itemsPerPage, int types) {
		HistoryFragment fragment = new HistoryFragment();
		fragment.itemsPerPage = itemsPerPage;
		fragment.types = types;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_history, container, false);
		ListView listView = view.findViewById(R.id.listView);
		UpdateListAdapter adapter = new UpdateListAdapter("updates.vendor.example", 4433, types);
		adapter.loadUpdates("updates.vendor.example", 4433, "updates.vendor.example", 4433, itemsPerPage, types, getActivity());
		listView.setAdapter(adapter);
		return view;
	}
}

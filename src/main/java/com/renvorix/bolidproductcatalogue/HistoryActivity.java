/*
 * Hosts a history list fragment whose length and entry kinds come from the intent, defaulting to 5
 * entries and mask 3.
 */
package com.renvorix.bolidproductcatalogue;

import android.os.Bundle;

/**
 * Update history and news: HISTORY_LIMIT entries of the kinds in the HISTORY_TYPES mask.
 */
public class HistoryActivity extends DrawerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, HistoryFragment.newInstance(getIntent().getIntExtra("HISTORY_LIMIT", 5),
                            getIntent().getIntExtra("HISTORY_TYPES", 3)))
                    .commit();
    }
}

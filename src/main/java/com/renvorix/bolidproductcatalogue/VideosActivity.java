package com.renvorix.bolidproductcatalogue;

import android.os.Bundle;

/**
 * Video themes, and the videos of a theme on the back stack.
 */
public class VideosActivity extends DrawerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.items_fragment, VideoListFragment.newInstance()).commit();
    }
}

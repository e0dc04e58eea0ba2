package com.renvorix.bolidproductcatalogue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

/**
 * Plays video VIDEO_INDEX of the dash-joined VIDEO_IDS in the device's player, then closes.
 */
public class VideoActivity extends Activity {
    public static String collectIds(List<Video> items) {
        StringBuilder ids = new StringBuilder();
        for (Video video : items) {
            if (ids.length() > 0)
                ids.append("-");
            ids.append(video.id);
        }
        return ids.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] ids = getIntent().getStringExtra("VIDEO_IDS").split("-");
        Video video = VideoRepository.getVideo(Integer.parseInt(ids[getIntent().getIntExtra("VIDEO_INDEX", 0)]));
        if (video != null)
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.url)));
        finish();
    }
}

package com.renvorix.bolidproductcatalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import host.Device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryNewsTest {
    private Device device;
    private File news;

    @Before
    public void setUp() throws Exception {
        device = Fresh.installed();
        news = new File(device.app.getFilesDir(), "Notifications.xml");
    }

    @After
    public void tearDown() throws Exception {
        StandInServer.reset();
    }

    private ListAdapter history(int limit, int types) {
        device.app.startActivity(new Intent(device.app, HistoryActivity.class).putExtra("HISTORY_LIMIT", limit)
                .putExtra("HISTORY_TYPES", types).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.settle();
        return ((ListView) device.top().findViewById(R.id.listView)).getAdapter();
    }

    @Test
    public void historyMergesUpdatesAndNewsNewestFirst() throws Exception {
        ListAdapter rows = history(5, 3);
        assertEquals("the installed update is the server's current one", 5, rows.getCount());
        for (int i = 1; i < rows.getCount(); i++)
            assertFalse(((UpdateListAdapter.UpdateItem) rows.getItem(i)).date.after(((UpdateListAdapter.UpdateItem) rows.getItem(i - 1)).date));
        assertEquals("Новый каталог", ((UpdateListAdapter.UpdateItem) rows.getItem(1)).title);

        Files.writeString(StandInServer.COPY.resolve("history.txt"), "\n", StandardOpenOption.APPEND);
        assertEquals("an empty entry is left out", 3, history(0, 2).getCount());
        assertEquals(2, history(2, 2).getCount());
    }

    @Test
    public void newsBecomeNotificationsAndAreMarkedRead() throws Exception {
        assertNotNull(device.notification(1012));
        assertNull("expired", device.notification(1007));
        String saved = Files.readString(news.toPath());
        assertTrue(saved.contains("ID='12'") && !saved.contains("ID='7'"));

        device.tap("notification:1012");
        assertEquals("https://vendor.example/news/12", device.outside.remove(0).getDataString());
        assertTrue(Files.readString(news.toPath()).contains("ID='12' IsRead='Yes'"));
        assertTrue(StandInServer.log().contains("nid=12"));

        UpdateNotifications.syncNotifications(device.app, "mc.catalogue.example", 4433, news);
        assertNull("a read one is not shown again", device.notification(1012));
        assertTrue(Files.readString(news.toPath()).contains("ID='12' IsRead='Yes'"));
    }

    @Test
    public void aFailedFirstSyncLeavesNoFile() throws Exception {
        news.delete();
        java.nio.file.Path served = StandInServer.COPY.resolve("notifications.xml");
        Files.writeString(served, Files.readString(served).replace("</title>", ""));
        try {
            UpdateNotifications.syncNotifications(device.app, "mc.catalogue.example", 4433, news);
        } catch (IOException expected) {
        }
        assertFalse(news.exists());
        StandInServer.reset();
        UpdateNotifications.syncNotifications(device.app, "mc.catalogue.example", 4433, news);
        assertTrue(Files.readString(news.toPath()).contains("ID='12'"));
    }

    @Test
    public void dismissedNewsIsReadToo() throws Exception {
        device.tap("dismiss:1012");
        assertTrue(device.outside.isEmpty());
        assertTrue(Files.readString(news.toPath()).contains("ID='12' IsRead='Yes'"));
    }
}

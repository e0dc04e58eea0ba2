package com.renvorix.bolidproductcatalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import host.Device;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        Fresh.process();
        device = new Device();
    }

    @After
    public void tearDown() throws Exception {
        StandInServer.reset();
    }

    @Test
    public void firstRunDownloadsTheCatalogueAndListsTheGroups() {
        device.launch();
        assertNotNull(((FragmentActivity) device.top()).getSupportFragmentManager().findFragmentByTag("UPDATE_WIZARD"));
        device.tap("bOK");
        device.tap("bOKwithSettings");
        device.tap("bAutoUp");

        assertEquals(MainActivity.class, device.top().getClass());
        ListView list = device.top().findViewById(R.id.product_catalog);
        assertEquals(6, list.getAdapter().getCount() - list.getHeaderViewsCount());
        assertTrue(new File(Catalogueapp.getFilesDirectory() + "update.json").exists());
        assertTrue(new File(Catalogueapp.getFilesDirectory() + "documents/pu10-manual.pdf").exists());
        assertTrue("an unchecked category is not fetched", !new File(Catalogueapp.getFilesDirectory() + "documents/id-cert.pdf").exists());
        assertTrue(!Catalogueapp.isFirstRun());
    }

    @Test
    public void startWithACatalogueGoesStraightToTheCatalogue() throws Exception {
        StandInServer.copy(StandInServer.STUBS.resolve("content"), Path.of(Catalogueapp.getFilesDirectory()));
        device.launch();
        assertEquals(MainActivity.class, device.top().getClass());
        assertEquals(1, device.stack.size());
    }

    @Test
    public void aStartWithoutTheCatalogueDoesNotHoldTheNext() throws Exception {
        device.launch();
        StandInServer.copy(StandInServer.STUBS.resolve("content"), Path.of(Catalogueapp.getFilesDirectory()));
        device.app.startActivity(device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName())
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        device.settle();
        assertEquals(MainActivity.class, device.top().getClass());
    }

    @Test
    public void aFileTheServerFailsEndsInTheFailureDialog() throws Exception {
        device.launch();
        device.tap("bOK");
        device.tap("bOKwithSettings");
        Files.delete(StandInServer.CONTENT.resolve("xml/faq.xml"));
        device.tap("bAutoUp");

        FragmentActivity top = (FragmentActivity) device.top();
        assertEquals(WaitingActivity.class, top.getClass());
        assertNotNull(top.getSupportFragmentManager().findFragmentByTag("FAILED_UPDATE"));
        assertTrue("the failure is reported with its code", StandInServer.log().contains("METHOD=ERROR"));
        assertTrue(StandInServer.log().contains("errno=3"));
    }
}

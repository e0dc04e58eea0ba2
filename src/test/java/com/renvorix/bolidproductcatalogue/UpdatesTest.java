/*
 * Robolectric tests of catalogue updates against the update server that StandInServer runs. They
 * cover the update screen, notifications and the ask-first dialog, the failure dialog, error and
 * statistics reports, a version published mid-update, one update at a time, parcelling of
 * SelfUpdateInfo, the progress notification and the space check. Device.publish puts a newer
 * catalogue on the server, and tearDown restores its content so the next test starts from the
 * installed version. All tests share the server log, so setUp records its length and log() returns
 * only what this test caused.
 */
package com.renvorix.bolidproductcatalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import host.Device;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private Device device;
    /**
     * Holds the length of the shared server log when this test began.
     */
    private int logAt;

    @Before
    public void setUp() throws Exception {
        device = Fresh.installed();
        logAt = StandInServer.log().length();
    }

    @After
    public void tearDown() throws Exception {
        StandInServer.reset();
    }

    /**
     * Ignores progress and messages, for calls to performUpdate made outside the screens.
     */
    private static final UpdateChecker.ProgressListener QUIET = new UpdateChecker.ProgressListener() {
        public void onProgress(long total, long done) {}
        public void onMessage(String message) {}
    };

    private String log() throws Exception {
        return StandInServer.log().substring(logAt);
    }

    private void openUpdateScreen() {
        device.tap("Открыть_меню");
        device.tap("Обновление");
    }

    @Test
    public void updateScreen() throws Exception {
        int installed = new SelfUpdateInfo(device.app).getVersion();
        Device.publish();
        openUpdateScreen();
        // Only the prefixes are fixed; the dates after them vary.
        assertTrue(((TextView) device.find("DateView")).getText().toString().startsWith("Каталог от "));
        assertTrue(((TextView) device.find("history_button")).getText().toString().startsWith("Что нового в обновлении от "));
        device.tap("history_button");
        assertEquals(HistoryActivity.class, device.top().getClass());
        // History opens for type 2 with a limit of at least two entries.
        assertEquals(2, device.top().getIntent().getIntExtra("HISTORY_TYPES", 0));
        assertTrue(device.top().getIntent().getIntExtra("HISTORY_LIMIT", 0) >= 2);
        device.tap("back");

        device.tap("update_button");
        assertEquals(MainActivity.class, device.top().getClass());
        assertTrue(new SelfUpdateInfo(device.app).getVersion() > installed);
        // The server sees a session opened and closed for the update.
        assertTrue(log().contains("METHOD=START") && log().contains("METHOD=END"));
        // Passes only if the notification has no standard title extra, so the title has to come
        // from its custom view.
        assertEquals("Каталог обновлён", device.notification(5).extras.getCharSequence(Notification.EXTRA_TITLE) == null
                ? texts(device.notification(5)) : "");
        device.tap("notification:5");
        assertEquals(HistoryActivity.class, device.top().getClass());

        // Offline, the check fails. Going back to Wi-Fi starts a new check without a tap, and
        // settle lets it finish.
        device.network("offline");
        openUpdateScreen();
        assertEquals("Не удалось проверить обновления", ((TextView) device.find("statusView")).getText().toString());
        device.network("wifi");
        device.settle();
        assertEquals("the network change checks again", "Новых обновлений нет", ((TextView) device.find("statusView")).getText().toString());
    }

    /**
     * Inflates the custom content view with no parent and reads its title; a notification without
     * a custom view fails here.
     */
    private String texts(Notification n) {
        View v = n.contentView.apply(device.app, null);
        return ((TextView) v.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void askFirstThenLaterOrNow() throws Exception {
        int installed = new SelfUpdateInfo(device.app).getVersion();
        // With automatic updates off, the alarm only offers the update instead of installing it.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("AllowAutoUpdate", false).commit();
        Device.publish();
        device.tap("home");
        device.tap("alarm");
        assertEquals("Доступно обновление каталога", texts(device.notification(5)));
        // The intent behind notification 5 carries NEED_ASK and the cached update info for the
        // screen it opens.
        Intent open = shadowOf(device.notification(5).contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("NEED_ASK", false) && open.hasExtra("UPDATE_CACHED_INFO"));

        device.tap("notification:5");
        assertNotNull(device.topDialog().findViewById(R.id.update_changes));
        // Later closes the dialog and leaves the installed version unchanged.
        device.tap("update_later");
        assertEquals(MainActivity.class, device.top().getClass());
        assertEquals(installed, new SelfUpdateInfo(device.app).getVersion());

        device.tap("home");
        device.tap("alarm");
        device.tap("notification:5");
        device.tap("update_now");
        assertTrue(new SelfUpdateInfo(device.app).getVersion() > installed);
        assertEquals("Каталог обновлён", texts(device.notification(5)));

        // A second publish produces a new offer, for the third answer, See history.
        Device.publish();
        device.tap("home");
        device.tap("alarm");
        device.tap("notification:5");
        device.tap("update_see_history");
        // The history appears inside the update dialog's fragment, in its child container, not as
        // a new screen.
        assertNotNull(((FragmentActivity) device.top()).getSupportFragmentManager().findFragmentByTag("UPDATE_DIALOG")
                .getChildFragmentManager().findFragmentById(R.id.history_container));
    }

    @Test
    public void dismissingTheOfferKeepsItsMd5() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("AllowAutoUpdate", false).commit();
        Device.publish();
        device.tap("home");
        device.tap("alarm");
        // Dismissing the offer stores its MD5 as the current one, and that is how the next alarm
        // knows not to offer the same update again.
        device.tap("dismiss:5");
        assertEquals(SelfUpdateInfo.downloadMd5("mc.catalogue.example", 4433), Catalogueapp.getCurrentUpdateXmlMd5());
        assertNull(device.notification(5));
        device.tap("alarm");
        assertNull("no offer for the dismissed update", device.notification(5));
    }

    @Test
    public void failureDialog() throws Exception {
        // Offline, the update fails, which raises the failure dialog and sets the stored failure
        // flag. The mail button appears only once the details are open.
        device.network("offline");
        openUpdateScreen();
        device.tap("update_button");
        assertNotNull(device.find("failed_update_title"));
        assertTrue(Catalogueapp.isUpdateUnsuccessful(device.app));
        assertNull(device.find("button_email"));
        device.tap("button_details");
        assertTrue(device.find("failed_update_details_text").isShown());
        device.tap("button_email");
        Intent mail = device.outside.remove(0);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("UpdateException"));
        // From here Robolectric throws ActivityNotFoundException when no activity answers an
        // intent, which leads to the toast about missing mail apps.
        shadowOf(device.app).checkActivities(true);
        device.tap("button_email");
        assertEquals("Нет почтовых программ", ShadowToast.getTextOfLatestToast());
        device.tap("button_cancel");
        assertTrue("100 leaves", device.top() instanceof MainActivity);
    }

    @Test
    public void statisticsAndErrorReports() throws Exception {
        // An error stored before the update (code 2) is sent at the next update and cleared once
        // the server has it.
        Catalogueapp.setError(2, 0, "checksum");
        openUpdateScreen();
        device.tap("update_button");
        assertTrue("a stored error is sent again", log().contains("errno=2") && log().contains("METHOD=ERROR"));
        assertEquals("and cleared once the server took it", 0, Catalogueapp.getErrorCode());

        // An unknown document id is reported to the server in the background, so settle is needed
        // before the log holds the report.
        DocumentRegistry.getDocument(999);
        device.settle();
        assertTrue(log().contains("/run/regerror.php") && log().contains("Запрошен документ 999"));

        Device.publish();
        // Traced: the info is read between the two writes, so it holds the first content's
        // checksum. The download gets the second content, which fails the check and stores error
        // code 2.
        Files.writeString(StandInServer.CONTENT.resolve("xml/products2.xml"), "<products/>");
        SelfUpdateInfo info = new SelfUpdateInfo("mc.catalogue.example", 4433);
        Files.writeString(StandInServer.CONTENT.resolve("xml/products2.xml"), "<products></products>");
        try {
            UpdateChecker.performUpdate(device.app, "mc.catalogue.example", 4433, true, QUIET, info, null);
        } catch (UpdateException.DownloadFailedException e) {
            assertEquals("a changed file fails its checksum", 2, Catalogueapp.getErrorCode());
            return;
        }
        // Reached only when performUpdate returns without the expected failure.
        throw new AssertionError("no failure");
    }

    @Test
    public void aNewerVersionPublishedDuringTheUpdateIsNotSaved() throws Exception {
        int installed = new SelfUpdateInfo(device.app).getVersion();
        Device.publish();
        UpdateChecker.UpdateCheckResult check = UpdateChecker.checkForUpdate(null, null, device.app, "mc.catalogue.example", 4433);
        assertTrue(check.updateAvailable);
        // Publishing again after the check means the server's version no longer matches the one
        // the update started from. Nothing is saved, and the installed version stays.
        Device.publish();
        try {
            UpdateChecker.performUpdate(device.app, "mc.catalogue.example", 4433, false, QUIET, check.updateInfo, null);
            throw new AssertionError("saved");
        } catch (UpdateException.VersionChangedException e) {
            assertEquals(installed, new SelfUpdateInfo(device.app).getVersion());
        }
    }

    @Test
    public void oneUpdateAtATime() throws Exception {
        Device.publish();
        UpdaterService service = Robolectric.buildService(UpdaterService.class).create().get();
        AtomicInteger ends = new AtomicInteger();
        // Only onError calls are counted; two starts in a row must end in exactly one of them.
        UpdaterService.UpdateCallback callback = new UpdaterService.UpdateCallback() {
            public void onSuccess(SelfUpdateInfo info) {}
            public void onError(Throwable ex, boolean uptodate, SelfUpdateInfo info) {
                ends.incrementAndGet();
            }
        };
        service.setCallback(callback);
        service.startUpdate(true, null, null, false, false);
        service.startUpdate(true, null, null, false, false);
        device.settle();
        assertEquals(1, ends.get());
    }

    @Test
    public void updateInfoRules() throws Exception {
        SelfUpdateInfo info = new SelfUpdateInfo("mc.catalogue.example", 4433);
        info.setFileVersion("/new.xml", 5);
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it goes back to 0 for the copy to read from
        // the start.
        parcel.setDataPosition(0);
        SelfUpdateInfo copy = SelfUpdateInfo.CREATOR.createFromParcel(parcel);
        assertEquals(5, copy.getFileVersion("/new.xml"));
        assertTrue("the copy checks against its server", copy.isValid());

        SelfUpdateInfo.UpdateFile file = new SelfUpdateInfo.UpdateFile();
        // Category 99 is not in the empty map of known categories, so the file does not qualify.
        file.categories = new int[] {99};
        assertFalse("an unknown category", file.hasRequiredCategory(new SparseArray<>()));

        // With update.json gone, nothing counts as installed, so no MD5 matches.
        new File(Catalogueapp.getFilesDirectory() + "update.json").delete();
        assertFalse("nothing installed", new SelfUpdateInfo(device.app).matchesMd5(info.getMd5()));
    }

    @Test
    public void progressNotification() {
        // Traced: 12,000,000 and 3,000,000 come out as a maximum of 20,000 and a progress of
        // 5,000. Both are divided by 600, which keeps the quarter done.
        UpdateNotifications.showProgressNotification(device.app, "Обновление", "Загрузка", WaitingActivity.class, null, 12_000_000, 3_000_000, false, null);
        assertEquals(20000, device.notification(6).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(5000, device.notification(6).extras.getInt(Notification.EXTRA_PROGRESS));
        UpdateNotifications.cancelUpdateNotification(device.app);
        assertNull(device.notification(6));
    }

    @Test
    public void spaceCheck() {
        // Passes before any file system stats are registered, even with a negative second size.
        assertTrue(UpdateChecker.hasEnoughSpace(new UpdateChecker.SizeInfo(100, -5)));
        // The root path now reports 10 available of 100 blocks. Robolectric's block size is 4096
        // bytes, so about 40,960 bytes are free; the larger sizes are refused and the smaller ones
        // pass.
        ShadowStatFs.registerStats("/", 100, 10, 10);
        assertFalse(UpdateChecker.hasEnoughSpace(new UpdateChecker.SizeInfo(40_000, 40_000)));
        assertTrue(UpdateChecker.hasEnoughSpace(new UpdateChecker.SizeInfo(30_000, 30_000)));
    }
}

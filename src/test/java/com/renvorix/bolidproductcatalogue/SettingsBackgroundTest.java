/*
 * Robolectric tests for the settings screen (theme, network for automatic updates, storage place),
 * for moving the catalogue back from another folder, and for the daily background update. The
 * update runs from an AlarmManager alarm through its PendingIntent to a started service and ends
 * in a notification; the alarm is then dropped and re-armed by a boot. Each test starts from
 * Fresh.installed(). tearDown restores the server content because several tests publish a newer
 * catalogue there.
 */
package com.renvorix.bolidproductcatalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import host.Device;

import java.io.File;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackgroundTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = Fresh.installed();
    }

    @After
    public void tearDown() throws Exception {
        StandInServer.reset();
    }

    /**
     * Robolectric's shadow lets the test inspect and remove scheduled alarms without waiting for
     * them to go off.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf(device.app.getSystemService(AlarmManager.class));
    }

    @Test
    public void settings() {
        // The trailing slash matches the form in which storage paths are stored and compared.
        String internal = device.app.getFilesDir() + "/";
        Catalogueapp.StorageInfo storages = Catalogueapp.getStorageInfo(device.app);
        assertEquals(internal, storages.paths[0]);
        assertTrue(storages.names[0].startsWith("Внутренняя память"));
        // The first storage is the internal one, and the selected path is the folder in use now,
        // so notCurrent is false.
        assertEquals(Catalogueapp.getFilesDirectory(), storages.selectedPath);
        assertFalse(storages.notCurrent);

        device.tap("Открыть_меню");
        device.tap("Настройки");
        device.tap("Тема");
        device.tap("Тёмная");
        // The choice applies at once, not only after a restart.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Traced: onCreate reads the stored Theme of "1" again and gives MODE_NIGHT_NO, so the
        // saved value wins over the mode set a moment ago.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("Theme", "1").commit();
        ((Catalogueapp) device.app).onCreate();
        assertEquals("and on the next start", AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        device.tap("Сеть_для_автоматического_обновления");
        device.tap("Любая_сеть");
        // The chosen option can still be found on screen after the choice.
        assertNotNull(device.find("Любая_сеть"));

        // Taken before the move, so the old folder can be checked afterwards to hold no catalogue.
        String external = Catalogueapp.getFilesDirectory();
        device.tap("Место_хранения_каталога");
        // Storage names can hold no-break spaces. Both kinds of space become underscores, the form
        // the tap labels use.
        device.tap(storages.names[0].replace('\u00a0', ' ').replace(' ', '_'));
        assertEquals(internal, Catalogueapp.getFilesDirectory());
        assertTrue(new File(internal + "xml/tags.xml").exists());
        assertFalse(new File(external + "xml/tags.xml").exists());
        // A move to the folder the files are already in counts as success, not as a failure.
        assertTrue("a move to where the files are is done", UpdateChecker.moveStorage(device.app, new File(internal), new File(internal)));
    }

    @Test
    public void aCatalogueOnAnotherCardIsMovedOnce() throws Exception {
        // A private app folder is filled with the server's content and made the catalogue folder.
        String card = device.app.getDir("card", 0) + "/";
        StandInServer.copy(StandInServer.STUBS.resolve("content"), Path.of(card));
        Catalogueapp.setFilesDirectory(card);
        device.tap("Открыть_меню");
        device.tap("Настройки");
        // Opening Settings alone moves the catalogue back to the internal files folder.
        assertEquals(device.app.getFilesDir() + "/", Catalogueapp.getFilesDirectory());
        // The move shows toasts, so an unchanged count after the relaunch proves it did not run
        // again.
        int toasts = shadowOf(device.app).getShownToasts().size();
        device.tap("home");
        device.tap("launch");
        assertEquals("no second move", toasts, shadowOf(device.app).getShownToasts().size());
    }

    @Test
    public void theDailyCheckInTheBackground() throws Exception {
        // The first update arms this alarm with a one-day interval. ELAPSED_REALTIME does not wake
        // a sleeping device.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals("armed by the first update", AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);

        int installed = new SelfUpdateInfo(device.app).getVersion();
        Device.publish();
        // An alarm does nothing while the app is in front. In the background on a mobile network,
        // with the default setting, it does nothing either.
        device.tap("alarm");
        assertEquals("not while the app is in front", installed, new SelfUpdateInfo(device.app).getVersion());
        device.tap("home");
        device.network("mobile");
        device.tap("alarm");
        assertEquals("not on a mobile network", installed, new SelfUpdateInfo(device.app).getVersion());

        device.network("wifi");
        // Sending the PendingIntent directly and idling the main looper lets its receiver run and
        // start the service; the assertion then reads that service intent's extras.
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent service = shadowOf(device.app).peekNextStartedService();
        // Update_NeedAsk defaults to true here, so an intent that lacks it fails the check.
        assertTrue(service.getBooleanExtra("BackgroundUpdate", false) && service.getBooleanExtra("NeedUpdate", false)
                && !service.getBooleanExtra("Update_NeedAsk", true));
        device.settle();
        assertTrue(new SelfUpdateInfo(device.app).getVersion() > installed);
        // Notification 5 carries a custom content view, which is inflated to read its title.
        assertEquals("Каталог обновлён", ((TextView) device.notification(5).contentView.apply(device.app, null).findViewById(R.id.title)).getText().toString());

        // getNextScheduledAlarm removes the alarm, unlike peek, so only the boot can bring it
        // back.
        alarms().getNextScheduledAlarm();
        assertNull(alarms().peekNextScheduledAlarm());
        device.tap("boot");
        assertNotNull("the boot arms it again", alarms().peekNextScheduledAlarm());
    }

    @Test
    public void autoUpdateIsAllowedByNetworkType() {
        // Traced: Wi-Fi is allowed by default. Mobile is refused until Auto_Network is ANY, and
        // offline is refused even then.
        assertTrue(UpdateChecker.isAutoUpdateAllowed(device.app));
        device.network("mobile");
        assertFalse(UpdateChecker.isAutoUpdateAllowed(device.app));
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("Auto_Network", "ANY").commit();
        assertTrue(UpdateChecker.isAutoUpdateAllowed(device.app));
        device.network("offline");
        assertFalse(UpdateChecker.isAutoUpdateAllowed(device.app));
    }
}

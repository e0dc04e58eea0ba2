package com.renvorix.bolidproductcatalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import app.http.HttpRequester;

import host.Device;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PartialLoadingTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = Fresh.installed();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpRequester.setProxyCredentials(null, null);
        StandInServer.reset();
    }

    private String text(String id) {
        return ((TextView) device.find(id)).getText().toString();
    }

    private boolean saved(int category) throws Exception {
        return SelfUpdateInfo.UpdateCategory.loadCategories(device.app).get(category).isChecked();
    }

    @Test
    public void choiceFromSettingsIsHonouredByTheNextUpdate() throws Exception {
        device.tap("Открыть_меню");
        device.tap("Настройки");
        device.tap("Выбор_загружаемых_разделов");
        assertTrue(device.top() instanceof PartialLoadingActivity && device.top().getIntent().hasExtra("UPDATE_INFO"));
        assertTrue(device.find("Общие") != null && device.find("Изделия") != null);
        assertEquals("the hidden one is left out", 3, ((ListView) device.find("list")).getCount());
        String selected = text("selected_size");
        device.tap("Буклеты");
        assertNotEquals(selected, text("selected_size"));

        device.tap("back");
        device.tap("Обновить_сейчас");
        assertEquals(MainActivity.class, device.top().getClass());
        assertFalse(saved(4));
        assertFalse("an unchecked category's file is removed", new File(Catalogueapp.getFilesDirectory() + "books/catalog.pdf").exists());
    }

    @Test
    public void selectAllAndNoneActOnTheCurrentTab() throws Exception {
        device.app.startActivity(new android.content.Intent(device.app, PartialLoadingActivity.class).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        device.settle();
        device.tap("Изделия");
        device.tap("select_all");
        device.tap("back");
        device.tap("Напомнить_позже");
        assertTrue(saved(1001) && saved(1002));
        assertFalse("the other tab is untouched", saved(2));
        assertTrue(Catalogueapp.isUpdateUnfinished(device.app));

        SelfUpdateInfo.UpdateCategory required = SelfUpdateInfo.UpdateCategory.loadCategories(device.app).get(7);
        required.setChecked(false);
        assertTrue("a required one stays checked", required.isChecked());
    }

    @Test
    public void missingDocumentDialog() throws Exception {
        device.tap("Извещатели_ИД");
        device.tap("Извещатель_ИД-1");
        device.tap("Сертификат_ИД");
        assertEquals("Выбранный вами документ не загружен на устройство.\n", text("message"));
        assertTrue(device.find("full_update_button").isEnabled());
        device.network("mobile");
        device.settle();
        assertFalse("not on this network", device.find("full_update_button").isEnabled());
        device.network("wifi");
        device.settle();
        device.tap("full_update_button");
        assertTrue(saved(2) && saved(1001));
        assertEquals(MainActivity.class, device.top().getClass());
        assertTrue(new File(Catalogueapp.getFilesDirectory() + "documents/id-cert.pdf").exists());
    }

    @Test
    public void proxyAsksForCredentials() throws Exception {
        StandInServer.startProxy();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "3128");
        HttpRequester.setProxyCredentials(null, null);
        Device.publish();
        device.tap("Открыть_меню");
        device.tap("Обновление");
        assertEquals(ProxyAuth.class, device.top().getClass());
        assertEquals("Прокси-сервер 127.0.0.1 требует имя пользователя и пароль", text("proxy_auth_message"));
        device.tap("login=user");
        device.tap("password=wrong");
        device.tap("enter_button");
        assertEquals("asked again", ProxyAuth.class, device.top().getClass());
        device.tap("login=user");
        device.tap("password=secret");
        device.tap("enter_button");
        assertEquals(UpdateActivity.class, device.top().getClass());
        assertTrue("checked again, through the proxy", device.find("history_button") != null);
    }
}

package com.renvorix.bolidproductcatalogue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


import host.Device;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CatalogueScreenTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = Fresh.withCatalogue();
    }

    private String page() {
        return shadowOf(device.webView()).getLastLoadDataWithBaseURL().data;
    }

    @Test
    @Config(qualifiers = "w360dp-h360dp")
    public void browseByLetterAndGroup() {
        assertEquals(MainActivity.class, device.top().getClass());
        assertEquals("@ M R ", ((TextView) device.find("letter1")).getText().toString());
        assertEquals("Б И П ", ((TextView) device.find("letter2")).getText().toString());
        ListView list = device.top().findViewById(R.id.product_catalog);
        device.tap("П");
        assertTrue("scrolled down to the section", list.getFirstVisiblePosition() > 0);
        assertEquals(6, list.getLastVisiblePosition());


        View group = ((View) device.find("Извещатели_ИД").getParent().getParent()).findViewById(R.id.group);
        device.tap("Извещатели_ИД");
        assertEquals(View.VISIBLE, group.getVisibility());
        assertEquals(2, ((android.view.ViewGroup) group).getChildCount());
        assertEquals(ProductCatalog.getAll().findById(1), CatalogueState.getCurrentCatalogue());
        device.tap("Извещатели_ИД");
        assertEquals(View.GONE, group.getVisibility());

        device.tap("Блок_питания_БП-12");
        assertTrue(page().contains("<h1>\nБлок питания БП-12</h1>"));
    }

    @Test
    public void productPageAndBack() {
        device.tap("Пульт_ПУ-10");
        String page = page();
        assertFalse("theme colours filled in", page.contains("%1$"));
        assertTrue(page.contains("Управляет приборами") && page.contains("<td>Разделов</td>") && page.contains("Версия 2.1"));
        assertTrue(page.contains("href=\"app://faq?tid=2\">Вопросы по изделию (1)</a>"));
        assertTrue(page.contains("<h3>Документация</h3>") && page.contains("href=\"app://document?id=301\">Руководство ПУ-10"));
        assertTrue(page.contains("app://video/?vids=10&idx=0&time=65\">Подключение пульта"));
        assertTrue(page.contains("forum/?tid=2") && page.contains("src=\"data:image/png;base64,"));

        device.tap("back");
        assertEquals(MainActivity.class, device.top().getClass());
        assertNull(device.webView());
        assertNotEquals("the current one is marked", ((TextView) device.find("Пульт_ПУ-10")).getCurrentTextColor(),
                ((TextView) device.find("Блок_питания_БП-12")).getCurrentTextColor());
    }

    @Test
    public void anErrorFromAnotherThreadWaitsForTheScreen() throws Exception {
        Thread loading = new Thread(() -> new MessageDialog("Ошибка", "Каталог не прочитан", device.top()) {
            @Override
            public void onDialogClosed() {
            }
        }.show());
        loading.start();
        loading.join();
        device.settle();
        assertEquals("Каталог не прочитан", ((TextView) device.topDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void pageLinks() throws Exception {
        device.tap("Пульт_ПУ-10");
        device.tap("Вопросы_по_изделию_(1)");
        assertEquals(FAQActivity.class, device.top().getClass());
        assertArrayEquals(new int[] {2}, device.top().getIntent().getIntArrayExtra("QUESTION_TIDS"));
        device.tap("back");
        shadowOf(device.webView()).getWebViewClient().shouldOverrideUrlLoading(device.webView(), "app://faq?tid=2&&full");
        device.settle();
        assertEquals("an empty part and a bare name", FAQActivity.class, device.top().getClass());
        device.tap("back");

        device.tap("Руководство_ПУ-10");
        Intent viewer = device.outside.remove(0);
        assertEquals("content", viewer.getData().getScheme());
        assertEquals("application/pdf", viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        device.tap("Подключение_пульта");
        assertEquals("https://video.example/10.mp4", device.outside.remove(0).getDataString());
        device.tap("Обсудить_на_форуме");
        assertEquals("https://partners.vendor.example/forum/?tid=2", device.outside.remove(0).getDataString());

        WebView web = device.webView();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://bigimage?devid=\"103\"");
        assertTrue(page().startsWith("<img src=\"data:image/png;base64,"));

        DocumentRegistry.parseDocuments(new java.io.ByteArrayInputStream(("<documents><document><id>301</id><name>Руководство ПУ-10</name>"
                + "<filename>pu10-manual.pdf</filename><type>Документация</type></document><document><id>302</id><name>Сертификат ИД</name>"
                + "<filename>id-cert.pdf</filename><mimetype>application/pdf</mimetype><type>Сертификаты</type></document></documents>").getBytes("UTF-8")), device.app);
        device.tap("back");
        device.tap("Пульт_ПУ-10");
        device.tap("Руководство_ПУ-10");
        assertEquals("Документ 301 нельзя открыть. Обновите каталог.", ((TextView) device.topDialog().findViewById(android.R.id.message)).getText().toString());
        device.tap("OK");

        new File(Catalogueapp.getFilesDirectory() + "documents/id-cert.pdf").delete();
        device.tap("back");
        device.tap("Извещатели_ИД");
        device.tap("Извещатель_ИД-1");
        device.tap("Сертификат_ИД");
        assertEquals(PartialLoadingDialog.class, device.top().getClass());
        assertEquals("Выбранный вами документ не загружен на устройство.\n", device.top().getIntent().getStringExtra("TEXT"));
    }

    @Test
    public void favourites() {
        FavouritesManager favourites = (FavouritesManager) ProductCatalog.getFavourites();
        CatalogueItem pu10 = ProductCatalog.getAll().findById(2);
        device.tap("long:Пульт_ПУ-10");
        device.tap("Добавить");
        assertTrue(favourites.contains(pu10));
        assertEquals("2", Catalogueapp.getPreferences().getString("Favourites", null));
        assertEquals(1, new FavouritesManager().size());

        device.tap("action_favorites");
        assertEquals("Избранное", device.top().getTitle().toString());
        assertNull(device.find("Извещатели_ИД"));

        device.tap("Пульт_ПУ-10");
        assertTrue(device.find("action_favorites_detail").isActivated());
        device.tap("action_favorites_detail");
        assertFalse(favourites.contains(pu10));
        assertEquals("the last one removed is saved too", "", Catalogueapp.getPreferences().getString("Favourites", null));
        assertEquals(0, new FavouritesManager().size());

        new HTMLHandler.WebViewJavaScriptInterface(device.webView()).Favorites_Add_in_favorites();
        assertTrue(favourites.contains(pu10));
        new HTMLHandler.WebViewJavaScriptInterface(device.webView()).Favorites_Remove_from_favorites();
        assertFalse(favourites.contains(pu10));
    }

    @Test
    public void favouritesRemovedOnTheirPages() {
        for (String product : new String[] {"Пульт_ПУ-10", "Блок_питания_БП-12"}) {
            device.tap("long:" + product);
            device.tap("Добавить");
        }
        device.tap("action_favorites");
        device.tap("Пульт_ПУ-10");
        device.tap("action_favorites_detail");
        device.tap("back");
        assertEquals("Избранное", device.top().getTitle().toString());
        assertNull(device.find("Пульт_ПУ-10"));
        device.tap("Блок_питания_БП-12");
        device.tap("action_favorites_detail");
        device.tap("back");
        assertEquals("the last one gone, the catalogue is back", "Каталог продукции", device.top().getTitle().toString());
        assertNotNull(device.find("Извещатели_ИД"));
        View toggle = device.find("action_favorites");
        assertFalse(toggle.isActivated() || toggle.isEnabled());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void paneModesOnATablet() {
        View list = device.top().findViewById(R.id.fragment_container_list), info = device.top().findViewById(R.id.fragment_container_info);
        device.tap("Пульт_ПУ-10");
        assertTrue(list.isShown() && info.isShown() && device.find("job").isActivated() == false);
        device.tap("category");
        assertFalse(list.isShown());
        assertTrue(info.isShown() && device.find("category").isActivated());
        device.tap("grid");
        assertFalse(info.isShown());
        assertTrue(list.isShown());
        device.tap("job");
        assertTrue(list.isShown() && info.isShown());
    }

    @Test
    public void drawerStartsEachScreen() {
        String[][] items = {{"Документация", "BooksActivity"}, {"История обновлений", "HistoryActivity"}, {"Видео", "VideosActivity"},
                {"Настройки", "SettingsActivity"}, {"О программе", "AboutActivity"}, {"Обновление", "UpdateActivity"}};
        for (String[] item : items) {
            device.tap("Открыть_меню");
            device.tap(item[0].replace(' ', '_'));
            assertEquals(item[1], device.top().getClass().getSimpleName());
            device.tap("back");
        }
    }
}

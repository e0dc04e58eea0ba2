/*
 * Robolectric tests that walk a catalogue-stocked Device through the FAQ, documentation, video and
 * about screens by tapping labelled views, then check list sizes, titles, toasts and the intents
 * sent out of the app. setUp builds a new device before every test, so no test sees another's back
 * stack or toasts. rows reads a list in the top screen, and drawer reaches a section through the
 * side menu.
 */
package com.renvorix.bolidproductcatalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import host.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = Fresh.withCatalogue();
    }

    /**
     * Counts every item the adapter holds, not only the visible rows; the cast fails if the id
     * belongs to another view type in the top activity.
     */
    private int rows(int listId) {
        return ((ListView) device.top().findViewById(listId)).getAdapter().getCount();
    }

    /**
     * The menu must be opened first, because the section entries are tapped by their labels inside
     * it.
     */
    private void drawer(String item) {
        device.tap("Открыть_меню");
        device.tap(item);
    }

    @Test
    public void aSearchFromOutsideAProduct() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // not from an activity; without it Android refuses the start.
        device.app.startActivity(new Intent(Intent.ACTION_SEARCH).setClass(device.app, FAQActivity.class)
                .putExtra(SearchManager.QUERY, "пароль").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.settle();
        // A search with no product behind it finds nothing. The in-product search below differs:
        // it keeps its list on an empty result.
        assertEquals(0, rows(R.id.topic_list));
        device.tap("home");
        device.stack.get(device.stack.size() - 1).saveInstanceState(new Bundle());
        // The relaunch must bring back the FAQ screen whose state was just saved, rather than
        // start over from the launcher screen.
        device.tap("launch");
        assertEquals(FAQActivity.class, device.top().getClass());
    }

    @Test
    public void faqAndItsSearch() {
        device.tap("Извещатели_ИД");
        device.tap("Извещатель_ИД-1");
        device.tap("Вопросы_по_изделию_(2)");
        assertEquals(2, rows(R.id.topic_list));
        // Only the first answer is expanded at first; the second answer appears after its question
        // is tapped.
        assertTrue("the first answer is open", device.find("Подключите_извещатель_по_схеме_из_руководства.") != null);
        assertTrue("with its picture", device.find("Схема_подключения") != null);
        device.tap("Сколько_извещателей_можно_включить_в_шлейф?");
        assertTrue(device.find("До_двадцати_извещателей.") != null);

        device.tap("search");
        device.tap("search=как_подключить_извещатель");
        assertEquals("Результаты поиска", device.top().getTitle().toString());
        assertEquals(1, rows(R.id.topic_list));
        assertEquals("Найден 1 вопрос", ShadowToast.getTextOfLatestToast());
        device.tap("back");
        device.tap("search=шлейфы");
        // Both questions match a plural form of the word, which relies on matching by stem rather
        // than by whole words.
        assertEquals("a stem found in both", 2, rows(R.id.topic_list));
        device.tap("back");
        device.tap("search=пароль");
        // The search stays within this product's questions. A query that only other products
        // answer shows the toast and leaves the two rows in place.
        assertEquals("only this product's questions: none found, the list stays", 2, rows(R.id.topic_list));
        assertEquals("Ничего не найдено. Выполните новый поиск", ShadowToast.getTextOfLatestToast());
        device.tap("search=как_подключить_извещатель");
        assertEquals("the next search shows its own result", 1, rows(R.id.topic_list));
        // The failed search added no screen, so one Back from the last results returns to the full
        // question list.
        device.tap("back");
        assertEquals("Вопросы и ответы", device.top().getTitle().toString());
        assertEquals(2, rows(R.id.topic_list));
        device.tap("back");
        assertEquals("one Back leaves the questions", MainActivity.class, device.top().getClass());
    }

    @Test
    public void booksAndNormatives() throws Exception {
        drawer("Документация");
        assertEquals("Документация", device.top().getTitle().toString());
        device.tap("Каталог_продукции");
        // The book opens in another app. Its intent is taken off device.outside, which also leaves
        // that list empty for later checks.
        assertTrue(device.outside.remove(0).getDataString().endsWith("/books/catalog.pdf"));
        drawer("Нормативы");
        // Switching drawer sections replaces the Documentation screen instead of stacking it,
        // which leaves one activity above the first.
        assertEquals(1, device.stack.size() - 1);
        assertEquals("Нормативы", device.top().getTitle().toString());
        device.tap("Свод_правил_СП-5");
        assertEquals("Книга не загружена на устройство", ShadowToast.getTextOfLatestToast());

        List<String> titles = new ArrayList<>();
        // Traced: C has no groupid and sorts ahead of group 1. A from group 1 follows, then B1 and
        // B2 from group 2 in the order they appear in the XML.
        for (BookCatalogLoader.Book book : BookCatalogLoader.parseBooks(CatalogueRulesTest.xml("<site ver='1'><catalogs>"
                + "<book><groupid>2</groupid><title>B1</title></book><book><groupid>1</groupid><title>A</title></book>"
                + "<book><groupid>2</groupid><title>B2</title></book><book><title>C</title></book></catalogs></site>")))
            titles.add(book.getTitle());
        assertEquals("by group, then in document order", "[C, A, B1, B2]", titles.toString());
    }

    @Test
    public void videos() {
        drawer("Видео");
        // There are two entries at the top level; a category is tapped before a video can be
        // chosen.
        assertEquals(2, ((RecyclerView) device.find("video_list_view")).getAdapter().getItemCount());
        device.tap("Обзоры");
        device.tap("Обзор_извещателей");
        // The video plays outside the app, from the URL of the entry with id 11.
        assertEquals("https://video.example/11.mp4", device.outside.remove(0).getDataString());
        device.tap("back");
        assertEquals("Видео", device.top().getTitle().toString());

        List<Video> two = VideoRepository.getVideosByCategory(1);
        // collectIds joins the ids of category 1's videos with a hyphen, so 10 and 11 give
        // "10-11".
        assertEquals("10-11", VideoActivity.collectIds(two));
    }

    @Test
    public void about() {
        drawer("О_программе");
        // The text is the application name, a line break, then the version line.
        assertEquals("Каталог продукции\nВерсия 1", ((TextView) device.find("about_text")).getText().toString());
    }
}

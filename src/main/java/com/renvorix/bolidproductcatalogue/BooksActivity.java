/*
 * Lists the books parsed from a catalogue XML file and opens the chosen book's file in an external
 * viewer. showBooks reads the title and the file name from the current intent each time it runs.
 * onCreate and onNewIntent both call it, so the list always matches the latest extras.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Booklets or normatives: the books of xml/PARAM_XML_NAME under the files directory, titled by the
 * string resource PARAM_NAME.
 */
public class BooksActivity extends DrawerActivity implements ProductInfoAdapter.OnProductClickListener {
    private RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_books);
        list = findViewById(R.id.books_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        showBooks();
    }

    /**
     * The drawer brings this screen back with REORDER_TO_FRONT and the other list's extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the first intent and showBooks would
        // reload the old list.
        setIntent(intent);
        showBooks();
    }

    private void showBooks() {
        setTitle(getIntent().getIntExtra("PARAM_NAME", R.string.menu_title_booklets));
        ArrayList<BookCatalogLoader.Book> books;
        try {
            books = BookCatalogLoader.parseBooks(new FileInputStream(Catalogueapp.getFilesDirectory() + "xml/" + getIntent().getStringExtra("PARAM_XML_NAME")));
        } catch (FileNotFoundException e) {
            books = new ArrayList<>();
        }
        list.setAdapter(new ProductInfoAdapter(books, this, this));
    }

    @Override
    public void onProductClick(BookCatalogLoader.Book book) {
        if (book.hasBookFile()) {
            // The type is guessed from the file name and falls back to PDF when the name gives
            // none.
            String type = URLConnection.guessContentTypeFromName(book.getBookFile().getName());
            DocumentOpener.openFile(book.getBookFile(), type != null ? type : "application/pdf", this);
        } else
            Toast.makeText(this, "Книга не загружена на устройство", Toast.LENGTH_SHORT).show();
    }
}

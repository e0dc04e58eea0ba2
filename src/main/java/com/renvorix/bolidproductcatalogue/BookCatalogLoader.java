/*
 * Reads a book catalogue from a UTF-8 XML stream into a list of Book objects, and lets each book
 * find its cover image and document under the app's files directory. parseBooks wires android.sax
 * listeners to a site/catalogs/book tree. The current book's values are gathered in static fields:
 * each book element's start clears them, and its end turns them into a Book. A running counter
 * records each book's position in the document. After parsing, the list is sorted by group id and
 * then by that position, and the input stream is closed whatever the outcome.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import app.http.BitmapDecoder;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class BookCatalogLoader
{
    /**
     * Scratch fields for the book currently being parsed, shared by the listeners below; -1 marks
     * an id or group id that the element did not supply.
     */
    static private int id = -1;
    static private String title;
    static private String description;
    static private String fileName;
    static private String image;
    static private int groupId = -1;
    /**
     * Position of the next book in document order; reset when the site element starts and
     * incremented after each book is added.
     */
    static private int order;

    /**
     * Parse errors are printed and swallowed, so the caller gets only the books collected before
     * the failure, unsorted and possibly none; the stream is closed in the finally block.
     */
    public static ArrayList<Book> parseBooks(final InputStream in)
    {
        final ArrayList<Book> books = new ArrayList<>();

        XMLReader xr = null;
        try
        {
            SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
            xr = sp.getXMLReader();
            // Both external-entity features are switched off so the parser does not resolve
            // external general or parameter entities.
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception ex)
        {

        }

        RootElement rootElement = new RootElement("site");
        rootElement.setStartElementListener(new StartElementListener()
        {
            public void start(Attributes attributes)
            {
                order = 0;

                // Only version "1" is accepted; any other value aborts the parse with a
                // RuntimeException, which parseBooks catches like any other parse error.
                String version = attributes.getValue("ver");
                if (!version.equals("1"))
                {
                    throw new RuntimeException("Несовместимая версия XML книг");
                }
            }
        });
        Element book = rootElement.getChild("catalogs").getChild("book");
        book.setElementListener(new ElementListener()
        {
            public void end()
            {
                // Runs when the book element closes, after all of its child text listeners have
                // fired, so the static fields hold this book's values.
                books.add(new Book(id, title, description, fileName, image, groupId, order));
                order++;
            }

            public void start(Attributes attributes)
            {
                // Every field is cleared so that a book omitting a child element does not inherit
                // the previous book's value; order is deliberately not reset here.
                fileName = null;
                title = null;
                image = null;
                description = null;
                id = -1;
                groupId = -1;
            }
        });

        book.getChild("file").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                fileName = body;
            }
        });

        book.getChild("description").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                description = body;
                // An empty description is stored as null, so callers only need a null check.
                if (description != null && description.equals(""))
                {
                    description = null;
                }
            }
        });

        book.getChild("title").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                title = body;
            }
        });

        book.getChild("image").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                image = body;
            }
        });

        book.getChild("id").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                // parseInt throws on non-numeric text, and that ends the whole parse rather than
                // just this book.
                id = Integer.parseInt(body);
            }
        });

        book.getChild("groupid").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                groupId = Integer.parseInt(body);
            }
        });

        xr.setContentHandler(rootElement.getContentHandler());

        InputSource is = new InputSource(in);
        is.setEncoding("utf-8");
        try
        {
            xr.parse(is);
            Collections.sort(books, new Comparator<Book>()
            {
                @Override
                public int compare(Book o1, Book o2)
                {
                    // Books are ordered by groupId ascending and keep document order within a
                    // group; books without groupid carry -1 and so come before group 0. Example:
                    // (group 2, order 0), (group 1, order 1), (group 2, order 2) sorts to orders
                    // 1, 0, 2.
                    if (o1.getGroupId() != o2.getGroupId())
                    {
                        return o1.getGroupId() - o2.getGroupId();
                    }
                    else
                    {
                        return o1.order - o2.order;
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception ignored)
            {
            }
        }

        return books;
    }

    /**
     * Immutable record of one parsed book, holding only what is needed for display and for
     * locating its files.
     */
    public static class Book
    {
        private final String title;
        private final String description;
        private final String image;
        private final String file;
        private final int groupId;
        private final int order;

        private Book(int id, String title, String description, String file, String image, int groupId, int order)
        {
            this.title = title;
            this.description = description;
            this.image = image;
            this.groupId = groupId;
            this.file = file;
            this.order = order;
        }

        public int getGroupId()
        {
            return groupId;
        }

        /**
         * Returns null when the book names no image or the cover file is absent; a decoding
         * failure propagates after the stream has been closed.
         */
        public Drawable loadCover() throws FileNotFoundException
        {
            if (image == null)
            {
                return null;
            }
            Resources res = Catalogueapp.getInstance().getResources();
            // Target size is 112 by 141 dp converted to pixels and rounded to nearest. At density
            // 1.5 this gives floor(168.5) = 168 by floor(212.0) = 212.
            int bitmapWidth = (int) Math.floor(112.0 * res.getDisplayMetrics().density + 0.5);
            int bitmapHeight = (int) Math.floor(141.0 * res.getDisplayMetrics().density + 0.5);
            // The files directory string is joined without a separator, so it must end with one.
            String coverFilePath = Catalogueapp.getFilesDirectory() + "book_covers/" + image;
            File coverFile = new File(coverFilePath);
            if (!coverFile.exists())
            {
                return null;
            }
            InputStream is = null;
            BitmapDrawable drawable;
            try
            {
                is = new BufferedInputStream(new FileInputStream(coverFilePath));
                Bitmap original = BitmapDecoder.decodeSampledStream(is, bitmapWidth, bitmapHeight);
                drawable = new BitmapDrawable(res, original);
                // Bounds match the decoded bitmap's own size, and the target density is set to the
                // screen's dpi.
                drawable.setBounds(0, 0, original.getWidth(), original.getHeight());
                drawable.setTargetDensity(res.getDisplayMetrics().densityDpi);
            }
            finally
            {
                try
                {
                    if (is != null)
                    {
                        is.close();
                    }
                }
                catch (Exception ignored)
                {
                }
            }
            return drawable;
        }

        public String getTitle()
        {
            // A missing title falls back to a fixed placeholder label.
            return title != null ? title : "Безимянная книга";
        }

        public String getDescription()
        {
            return description;
        }

        public File getBookFile()
        {
            // Books live under books/ in the files directory; the File is built on each call and
            // may not exist, which is what hasBookFile checks.
            return new File(Catalogueapp.getFilesDirectory() + "books/" + file);
        }

        public boolean hasBookFile()
        {
            return getBookFile().exists();
        }
    }
}

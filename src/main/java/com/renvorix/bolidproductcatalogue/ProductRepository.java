/*
 * Holds one static map from product id to Product, filled from a products XML stream by load and
 * read by getProduct. load parses on the calling thread, adding each product as its element
 * closes. It then sets the volatile loaded flag, wakes one waiting thread and calls the registered
 * listeners. getProduct polls that flag, waiting up to 10 ms at a time, so a reader on another
 * thread blocks until a load has finished or failed, and before the first load it keeps waiting.
 */
package com.renvorix.bolidproductcatalogue;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Оболочка над коллекцией продуктов с синхронизацией
 */

public class ProductRepository {
    private static final ProductRepository instance = new ProductRepository();
    private SparseArray<Product> products;
    private final ArrayList<OnProductsLoadedListener> listeners = new ArrayList<>();
    /**
     * Volatile so that the polling loop in getProduct sees the change made by the loading thread.
     */
    private volatile boolean loaded = false;


    private ProductRepository() {

    }

    public static boolean isLoaded() {
        return instance.loaded;
    }

    private void notifyListeners() {
        // A copy, so a listener may remove itself, or another thread add one, meanwhile.
        for (OnProductsLoadedListener listener : new ArrayList<>(listeners)) {
            listener.onLoaded();
        }
    }


    public static void removeListener(OnProductsLoadedListener listener) {
        instance.listeners.remove(listener);
    }
    public static void addListener(OnProductsLoadedListener listener) {
        instance.listeners.add(listener);
    }

    public static void load(final InputStream productsXml) {

        // The flag is cleared and then the old map dropped before parsing, so getProduct blocks
        // until this load finishes instead of reading the new, empty map.
        instance.loaded = false;
        instance.products = new SparseArray<>();

        try {

            // One-element arrays let the anonymous listeners, which can only capture effectively
            // final locals, write the values of the product being parsed.
            final int[] id = new int[1];
            final String[] title = new String[1];
            final String[] fullname = new String[1];
            final String[] brief = new String[1];
            final String[] description = new String[1];
            final String[] firmwares = new String[1];
            final String[] photo = new String[1];
            final String[] parameters = new String[1];

            RootElement roots = new RootElement("products");

            Element product = roots.getChild("product");
            product.setElementListener(new ElementListener() {
                @Override
                public void end() {
                    // SparseArray.put replaces a product with the same id, so a later duplicate
                    // wins; a product with no id element is stored under -1.
                    instance.products.put(id[0], new Product(id[0], title[0], fullname[0], brief[0], description[0], firmwares[0], photo[0], parameters[0]));
                }

                @Override
                public void start(Attributes attributes) {
                    // Resetting at each product start keeps a missing child element null and the
                    // id at -1, rather than left over from the previous product.
                    id[0] = -1;
                    title[0] = null;
                    fullname[0] = null;
                    brief[0] = null;
                    description[0] = null;
                    firmwares[0] = null;
                    photo[0] = null;
                    parameters[0] = null;
                }
            });
            roots.getChild("product").getChild("id").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    // Text that is not a plain integer throws NumberFormatException from inside
                    // the parse.
                    id[0] = Integer.valueOf(s);
                }
            });

            roots.getChild("product").getChild("title").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    title[0] = s;
                }
            });

            roots.getChild("product").getChild("fullname").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    fullname[0] = body;
                }
            });

            roots.getChild("product").getChild("brief").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    brief[0] = s;
                }
            });

            roots.getChild("product").getChild("description").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    description[0] = s;
                }
            });

            roots.getChild("product").getChild("photo").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    photo[0] = s;
                }
            });

            roots.getChild("product").getChild("parameters").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    parameters[0] = s;
                }
            });

            roots.getChild("product").getChild("firmwares").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    firmwares[0] = s;
                }
            });


            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(roots.getContentHandler());
            reader.parse(new InputSource(productsXml));

        } catch (IOException | SAXException ex) {
            // A failed load has ended too: getProduct gives what was read rather than waiting on.
            instance.loaded = true;
            throw new Product.ProductParseException();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            instance.loaded = true;
            throw new Product.ProductParseException();
        }

        // notify wakes at most one thread blocked in wait; any others see the flag when their 10
        // ms timeout runs out.
        synchronized (instance) {
            instance.loaded = true;
            instance.notify();
        }

        // Listeners are called only after a successful parse, on the thread that ran load, because
        // both failure paths throw before here.
        instance.notifyListeners();


    }

    public static Product getProduct(int productId) {

        while (!instance.loaded) {
            try {
                synchronized (instance) {
                    // The short timeout makes this a poll, so a missed notify costs at most 10 ms.
                    instance.wait(10);
                }
            } catch (InterruptedException e) {
                // The interrupt status is restored and the loop keeps polling until the flag is
                // set.
                Thread.currentThread().interrupt();
            }
        }


        // Gives null for an id not in the map.
        return instance.products.get(productId);
    }

    public interface OnProductsLoadedListener {
        void onLoaded();
    }
}

/*
 * Loads the catalogue's XML files from the app's files directory on a background thread and, if no
 * error dialog has been shown, reopens a target activity on the main thread. load stores the
 * context, activity and target class in one shared instance, checks that five required files
 * exist, then starts a worker that runs xmlLoader (tags, then links) followed by parseAllXml,
 * which parses videos, products, documents and FAQ on four parallel threads and waits for them.
 * Every parse failure goes through showError, which sets errorShown and marks the update
 * unsuccessful, so startActivityOnMain then skips the relaunch.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.sax.RootElement;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class CatalogueLoader {

    /**
     * Eagerly created single instance; load works on its fields rather than on a new object, so a
     * second load call sees the loading flag and thread left by the first.
     */
    private static final CatalogueLoader instance = new CatalogueLoader(); //static - для одинаковой блокировки
    /**
     * Both references are weak, so a pending load does not keep the caller's context or activity
     * alive; each get() may return null once they are collected.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<FragmentActivity> activityRef;
    /**
     * Activity class to start after loading; when it is null, startActivityOnMain ends without
     * navigation.
     */
    private Class<? extends FragmentActivity> activityClass;
    /**
     * Set only by showError and read from several threads; once true it stays true for the life of
     * the instance, so no later load relaunches an activity or restores the update flag.
     */
    private volatile boolean errorShown = false;
    /**
     * True from the moment load starts a worker until startActivityOnMain runs; a load call made
     * while it is true either returns or, with forceLoad, interrupts the running worker.
     */
    private volatile boolean loading = false;
    /**
     * Worker started by the latest load call; forceLoad interrupts it.
     */
    private Thread loadingThread = null;

    private CatalogueLoader() {
    }

    /**
     * Last step of the worker: clears the loading flag first, even after an error, so a later load
     * can start; then, if no error was shown, posts the relaunch through a Handler on the main
     * looper so the activity calls run on the UI thread.
     */
    private void startActivityOnMain() {
        synchronized (instance) {
            instance.loading = false;
        }

        if (errorShown)
            return;

        ProductCatalog.clear();

        FragmentActivity activity = activityRef.get();
        // Falls back to the process main looper once the activity has been collected; either way
        // the Handler posts to the main thread.
        Looper looper = activity != null ? activity.getMainLooper() : Looper.getMainLooper();
        Handler mainHandler = new Handler(looper);


        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // contextRef and activityClass are read when the Runnable runs, not when it is
                // posted, so a load call made in between with another class changes which activity
                // opens.
                intent.setClass(contextRef.get(), activityClass);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("ACTIVITY_LAUNCHED_FROM_WAITING_ACTIVITY", true);
                // With CLEAR_TOP, an instance of the target already in the task has the activities
                // above it removed instead of a duplicate being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // activity was captured before posting; it finishes itself and then starts the
                // target from its own task.
                if (activity != null) {
                    activity.finish();
                    activity.startActivity(intent);
                }
                else
                {
                    // Starting from the application object needs NEW_TASK; setFlags replaces
                    // CLEAR_TOP here instead of adding to it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Catalogueapp.getInstance().startActivity(intent);
                }
            }
        };

        if (activityClass != null)
            mainHandler.post(myRunnable);
    }

    /**
     * Stores the caller's references, guards against a concurrent load, verifies the XML files and
     * starts the worker, then returns at once; the outcome arrives later through
     * startActivityOnMain or showError. A missing file throws CatalogueException on the caller's
     * thread before loading is set, so no worker starts and a retry can proceed.
     */
    public static void load(final Context cntx,
                            final FragmentActivity activity,
                            final Class<? extends FragmentActivity> activityClass,
                            boolean forceLoad) {
        // References are replaced even while a load is running, so that running load finishes into
        // the newest caller's activity and class.
        synchronized (instance) {
            instance.contextRef = new WeakReference<>(cntx);
            instance.activityRef = new WeakReference<>(activity);
            instance.activityClass = activityClass;
        }

        // The old worker checks its interrupt flag only between its three steps and in
        // parseAllXml's joins, so it stops at the next check rather than at once.
        if (instance.loading) {
            if (forceLoad) {
                //все же грохнем кровавыми руками
                Thread toKill = instance.loadingThread;
                if (toKill != null && toKill.isAlive())
                    toKill.interrupt();
            }
            else
                return; //уже загружается
        }
        // Concatenation adds no separator before xml/.
        final String xmlPath = Catalogueapp.getFilesDirectory() + "xml/";

        //если не все готово, то и делать нечего
        File fileProducts = new File(xmlPath + "products2.xml");
        File fileDocuments = new File(xmlPath + "documents.xml");
        File fileTags = new File(xmlPath + "tags.xml");
        File fileFaq = new File(xmlPath + "faq.xml");
        File fileLinks = new File(xmlPath + "links2.xml");

        // video.xml is not among these checks; parseAllXml opens it anyway, and a missing video
        // file reaches showError through the generic Exception catch.
        if (!fileProducts.exists() || !fileTags.exists() || !fileFaq.exists() || !fileLinks.exists() || !fileDocuments.exists())
            throw new ProductCatalog.CatalogueException("Нет нужных для запуска XML.", null);
        instance.loading = true;

        // Runs the three steps in order and checks the interrupt flag before each, so an
        // interrupted load stops without relaunching anything.
        instance.loadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is marked unsuccessful before the work and restored only after parsing
                // without an error. If the process dies or the thread is interrupted in between, it
                // stays true.
                boolean updateUnsuccessfulValue = Catalogueapp.isUpdateUnsuccessful(cntx);

                if (!Thread.currentThread().isInterrupted()) {
                        Catalogueapp.setUpdateUnsuccessful(cntx, true);
                        // Errors here are reported through showError but do not stop the worker;
                        // parseAllXml still runs afterwards.
                        instance.xmlLoader.run();
                }

                if (!Thread.currentThread().isInterrupted()) {
                    instance.parseAllXml.run();
                    //восстанавливаем прежнее значение флага, если ошибки не было
                    if (!instance.errorShown)
                        Catalogueapp.setUpdateUnsuccessful(cntx, updateUnsuccessfulValue);
                }

                // Reached even after an error; startActivityOnMain itself checks errorShown and
                // still clears loading.
                if (!Thread.currentThread().isInterrupted())
                    instance.startActivityOnMain();
            }
        });
        instance.loadingThread.setName("loadingThread");
        instance.loadingThread.start();
    }

    /**
     * Parses tags.xml through ProductCatalog.loadTags, then links2.xml in one SAX pass: a
     * RootElement named links is handed to three parsers that register their element listeners
     * before parsing, so all three fill from the same stream.
     */
    private final Runnable xmlLoader = new Runnable() {
        @Override
        public void run() {
            final String xmlPath = Catalogueapp.getFilesDirectory() + "xml/";
            try {
                File fileTags = new File(xmlPath + "tags.xml");
                FileInputStream fisTags = new FileInputStream(fileTags);
                ProductCatalog.loadTags(fisTags);
                fisTags.close();

                File fileLinks = new File(xmlPath + "links2.xml");
                FileInputStream fisLinks = new FileInputStream(fileLinks);
                RootElement linksRoot = new RootElement("links");
                ((ProductXmlParser)ProductCatalog.getAll()).defineParser(linksRoot);
                ((CategoryParser)ProductCatalog.getCategoryParser()).parseCategories(linksRoot);
                ((DocumentLinkList)ProductCatalog.getDocumentLinkList()).parseLinks(linksRoot);

                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // The reader's content handler is the RootElement's, which routes SAX events to
                // the listeners registered above.
                xr.setContentHandler(linksRoot.getContentHandler());
                xr.parse(new InputSource(fisLinks));
                fisLinks.close();

            } catch (ParserConfigurationException | IOException | SAXException e) {
                // Shows the catalogue-load dialog and marks the update unsuccessful, then returns
                // normally so the worker goes on to parseAllXml.
                e.printStackTrace();
                showError(contextRef.get().getResources().getString(R.string.dialog_catalogue_load_title), true);
                Catalogueapp.setUpdateUnsuccessful(contextRef.get(), true);
            }

        }
    };

    /**
     * Builds one thread per file, each parsing into its own store; ProductParseException reports
     * with the catalogue-load title, any other exception with the products-load title, and both
     * mark the update unsuccessful. LocalDataLoader runs on the calling thread before the four
     * threads start, and the threads are then joined in turn, so this returns only after every
     * parse ends or the wait is interrupted.
     */
    private final Runnable parseAllXml = new Runnable() {
        @Override
        public void run() {
            final Thread videosThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    FileInputStream fis = null;
                    try {
                        final String xmlPath = Catalogueapp.getFilesDirectory() + "xml/";

                        File fileVideo = new File(xmlPath + "video.xml");
                        fis = new FileInputStream(fileVideo);
                        VideoRepository.load(fis);

                    }
                    catch (Product.ProductParseException ppe) {
                        showError(contextRef.get().getResources().getString(R.string.dialog_catalogue_load_title), true);
                        Catalogueapp.setUpdateUnsuccessful(contextRef.get(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError(contextRef.get().getResources().getString(R.string.dialog_products_load_title), true);
                        Catalogueapp.setUpdateUnsuccessful(contextRef.get(), true);
                    }
                    finally {
                        // Closes the stream whether or not parsing succeeded; close errors are
                        // ignored.
                        try {
                            if (fis != null)
                                fis.close();
                        }
                        catch (Exception ignored) {
                        }
                    }
                }
            });
            videosThread.setName("videosThread");

            final Thread productsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    FileInputStream fis = null;
                    try {
                        final String xmlPath = Catalogueapp.getFilesDirectory() + "xml/";

                        File fileProducts = new File(xmlPath + "products2.xml");
                        fis = new FileInputStream(fileProducts);
                        ProductRepository.load(fis);
                    }
                    catch (Product.ProductParseException ppe) {
                        showError(contextRef.get().getResources().getString(R.string.dialog_catalogue_load_title), true);
                        Catalogueapp.setUpdateUnsuccessful(contextRef.get(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError(contextRef.get().getResources().getString(R.string.dialog_products_load_title), true);
                        Catalogueapp.setUpdateUnsuccessful(contextRef.get(), true);
                    }
                    finally {
                        try {
                            if (fis != null)
                                fis.close();
                        }
                        catch (Exception ignored) {
                        }
                    }
                }
            });
            productsThread.setName("productsThread");

            final Thread documentsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    FileInputStream fis = null;
                    try {
                        final String xmlPath = Catalogueapp.getFilesDirectory() + "xml/";

                        File fileDocuments = new File(xmlPath + "documents.xml");
                        fis = new FileInputStream(fileDocuments);
                        DocumentRegistry.parseDocuments(fis, Catalogueapp.getInstance());
                    }
                    catch (Product.ProductParseException ppe) {
                        showError(contextRef.get().getResources().getString(R.string.dialog_catalogue_load_title), true);
                        Catalogueapp.setUpdateUnsuccessful(contextRef.get(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError(contextRef.get().getResources().getString(R.string.dialog_products_load_title), true);
                        Catalogueapp.setUpdateUnsuccessful(contextRef.get(), true);
                    }
                    finally {
                        try {
                            if (fis != null)
                                fis.close();
                        }
                        catch (Exception ignored) {
                        }
                    }
                }
            });
            documentsThread.setName("documentsThread");

            final Thread faqThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    FileInputStream fis = null;
                    try {
                        final String xmlPath = Catalogueapp.getFilesDirectory() + "xml/";

                        File fileFaq = new File(xmlPath + "faq.xml");
                        fis = new FileInputStream(fileFaq);
                        FaqStore.load(fis);
                    }
                    catch (Product.ProductParseException ppe) {
                        showError(contextRef.get().getResources().getString(R.string.dialog_catalogue_load_title), true);
                        Catalogueapp.setUpdateUnsuccessful(contextRef.get(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError(contextRef.get().getResources().getString(R.string.dialog_products_load_title), true);
                        Catalogueapp.setUpdateUnsuccessful(contextRef.get(), true);
                    }
                    finally {
                        try {
                            if (fis != null)
                                fis.close();
                        }
                        catch (Exception ignored) {
                        }
                    }
                }
            });
            faqThread.setName("faqThread");

            LocalDataLoader.load(contextRef.get()); //вне длинных парсингов

            videosThread.start();
            productsThread.start();
            documentsThread.start();
            faqThread.start();

            // If the worker is interrupted, the wait stops at the current join and the interrupt
            // flag is set again so the worker's next check sees it; parse threads already started
            // keep running on their own.
            try {
                videosThread.join();
                productsThread.join();
                documentsThread.join();
                faqThread.join();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    };

    /**
     * Builds a dialog on the stored activity; closing it marks the update unsuccessful and
     * finishes that activity if it is still alive. errorShown is set before show, so it holds even
     * if showing the dialog fails.
     */
    private void showError(final String message, boolean dismissible) {
        MessageDialog dialog = new MessageDialog("Ошибка", message, activityRef.get()) {
            @Override
            public void onDialogClosed() {
                Catalogueapp.setUpdateUnsuccessful(contextRef.get(), true);
                FragmentActivity activity = activityRef.get();
                if (activity != null)
                    activity.finish();
            }
        };

        errorShown = true;

        dialog.show();
    }
}

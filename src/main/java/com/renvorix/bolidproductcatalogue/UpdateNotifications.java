/*
 * Keeps a device's server-issued notifications in step with a local XML file, shows them as
 * Android notifications, and also builds the update-check, progress and self-update notifications.
 * syncNotifications drives the main path: it parses the file with parseNotifications, asks the
 * server for its current ids with fetchNotificationIds, fetches those items with
 * fetchNotifications, merges and rewrites the file with writeNotifications, then posts or cancels
 * each item. markNotificationRead flips a read flag in the same file and reports the id through
 * registerNotifications, which keeps unsent ids in preferences until a later sync resends them.
 * Parsing goes through static fields that every parse shares, and the update, progress and
 * self-update notifications share fixed ids 5 and 6 and one weakly held builder.
 */
package com.renvorix.bolidproductcatalogue;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.http.HttpRequester;
import app.http.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class UpdateNotifications {
    /**
     * Scratch state for the notification element being parsed: the start listener sets the id and
     * read flag, the text listeners set the rest, and the end listener copies them all into a
     * NotificationItem. Nothing resets them between elements, so a notification lacking a child
     * element inherits the previous element's value for it.
     */
    private static long currentId;
    private static String currentTitle;
    private static String currentAnnounce;
    private static Date currentEnd;
    private static Date currentStart;
    private static String currentHtmlContent;
    private static String currentUri;
    private static boolean currentIsRead;

    /**
     * Shared by buildUpdateNotification and showProgressNotification so repeated progress updates
     * reuse one builder while something still holds it; once it has been collected, the next call
     * creates and caches a new one.
     */
    private static WeakReference<NotificationCompat.Builder> cachedUpdateBuilder = new WeakReference<>(null);

    /**
     * Each channel is created lazily, once per process, on API 26 and above. For updateChannel,
     * whichever method runs first sets the importance: LOW from buildUpdateNotification, DEFAULT
     * from the other two, and later calls skip creation because the field is already set.
     */
    private static NotificationChannel notificationsChannel;
    private static NotificationChannel updateChannel;

    /**
     * Posts one item with custom collapsed and expanded views; tapping and dismissing both send
     * broadcasts to UpdateTimeBroadcastReceiver carrying the item id under "ID".
     */
    public static void showNotification(Context context, NotificationItem item) {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationsChannel == null) {
            String name = Catalogueapp.getInstance().getString(R.string.channel_notifications);
            notificationsChannel = new NotificationChannel("notifications", name, NotificationManager.IMPORTANCE_DEFAULT);
            mNM.createNotificationChannel(notificationsChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notifications");
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification));
        builder.setColor(ContextCompat.getColor(context, R.color.notification_color));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notification);
        } else {
            builder.setSmallIcon(R.drawable.ic_notification_small);
        }

        String uri = item.uri;
        if(!uri.contains("://")) {
            uri = "https://" + uri;
        }
        Intent onShowIntent = new Intent("com.renvorix.bolidproductcatalogue.FOLLOW_NOTIFICATION", Uri.parse(uri));
        onShowIntent.putExtra("ID", item.id);
        onShowIntent.setClass(context, UpdateTimeBroadcastReceiver.class);
        // The request code is the id truncated to int, so each item gets its own PendingIntent;
        // the tap and dismiss intents for the same item still differ by action.
        builder.setContentIntent(PendingIntent.getBroadcast(context, (int)item.id, onShowIntent, 0));

        Intent onDeleteIntent = new Intent("com.renvorix.bolidproductcatalogue.REMOVE_NOTIFICATION");
        onDeleteIntent.putExtra("ID", item.id);
        onDeleteIntent.setClass(context, UpdateTimeBroadcastReceiver.class);
        builder.setDeleteIntent(PendingIntent.getBroadcast(context,(int) item.id,onDeleteIntent, 0));

        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // The collapsed layout is filled with the same title and announce text as the expanded one
        // below.
        RemoteViews contentView = new RemoteViews("com.renvorix.bolidproductcatalogue", R.layout.notification_collapsed);
        contentView.setTextViewText(R.id.title, item.title);
        contentView.setTextViewText(R.id.content, item.announce);
        builder.setContent(contentView);
        Notification notification = builder.build();
        // The expanded view is attached to the already built Notification rather than through the
        // builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RemoteViews expandedView = new RemoteViews("com.renvorix.bolidproductcatalogue", R.layout.notification_expanded);
            expandedView.setTextViewText(R.id.title, item.title);
            expandedView.setTextViewText(R.id.content, item.announce);
            notification.bigContentView = expandedView;
        }
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        try {
            // The id is offset by 1000 so that, for non-negative item ids, it stays clear of the
            // fixed ids 5 and 6; cancelNotification computes the same number.
            mNM.notify((int) item.id + 1000, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the full items for the given ids as XML and parses them. An empty id array returns
     * an empty list without any request; an interrupt or a proxy asking for credentials returns
     * null; any other failure closes the stream and rethrows.
     */
    public static List<NotificationItem> fetchNotifications(long[] ids, String devId, String host, int port) throws IOException {
        if(ids.length <= 0) {
            return new ArrayList<>();
        }
        URI uri;
        try {
            StringBuilder query = new StringBuilder();

            // Joins all but the last id with "+", then the last is appended alone, so ids {3, 7,
            // 12} give nid=3+7+12 with no trailing separator.
            for(int i = 0; i < ids.length - 1; i++) {
                query.append(ids[i]).append("+");
            }

            query.append(ids[ids.length - 1]);

            // The multi-argument URI constructor quotes characters that are illegal in a query, so
            // the device id does not need escaping here.
            uri = new URI("https", null, host, port, "/run/get_notification.php", "devid=" + devId + "&nid=" + query.toString(), null);
        } catch (URISyntaxException e) {
            throw new IOException("Bad URI");
        }
        URL url = uri.toURL();

        List<NotificationItem> ret = null;

        HttpRequester.ResponseStream responseStream = null;
        try {
            responseStream = HttpRequester.fetchStream(url, false);
            ret = parseNotifications(responseStream);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; ret stays null, which syncNotifications
            // treats as a reason to stop.
            Thread.currentThread().interrupt();
        } catch (HttpRequester.ProxyAuthException e) {
            // returns null
        } catch (Throwable e) {
            // The stream is closed on both the failure path here and the normal path below, and
            // close errors are ignored on both.
            if(responseStream != null) {
                try{ responseStream.close(); }catch(Exception ex){}
            }
            throw e;
        }
        if(responseStream != null) {
            try{ responseStream.close(); }catch(Exception ex){}
        }
        return ret;
    }

    /**
     * Builds, but does not post, an indeterminate "checking for updates" notification with a fixed
     * Russian title and text; tapping it opens WaitingActivity.
     */
    public static Notification buildUpdateNotification(Context context) {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && updateChannel == null) {
            String name = context.getString(R.string.channel_update);
            updateChannel = new NotificationChannel("update", name, NotificationManager.IMPORTANCE_LOW);
            mNM.createNotificationChannel(updateChannel);
        }
        // Reusing the cached builder means settings left by an earlier showProgressNotification
        // call, such as a delete intent, carry over into this notification.
        NotificationCompat.Builder builder = cachedUpdateBuilder.get();
        if(builder == null) {
            builder = new NotificationCompat.Builder(context, "update");
            cachedUpdateBuilder = new WeakReference<>(builder);
        }

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification));
        builder.setColor(ContextCompat.getColor(context, R.color.notification_color));
        builder.setContentTitle("Обновление");
        builder.setContentText("Идёт проверка обновлений...");
        // Max 1, progress 0 and indeterminate true show an animated bar with no value.
        builder.setProgress(1, 0, true);

        Intent alldataIntent = new Intent(Intent.ACTION_VIEW);
        alldataIntent.setClass(context, WaitingActivity.class);

        builder.setContentIntent(PendingIntent.getActivity(context, 0, alldataIntent, 0));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setSmallIcon(R.drawable.ic_notification);
        else
            builder.setSmallIcon(R.drawable.ic_notification_small);

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        return builder.build();
    }

    /**
     * Posts or updates the progress notification under id 6 through the shared builder. Exceptions
     * from building or posting are printed and swallowed, so callers never see a failure.
     */
    public static void showProgressNotification(Context context, String title, CharSequence message,
                                                Class<? extends FragmentActivity> openActivity, Bundle openIntentExtras,
                                                long total, long progress, boolean indeterminate,
                                                PendingIntent cancelIntent) {
        try {
            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && updateChannel == null) {
                String name = Catalogueapp.getInstance().getString(R.string.channel_update);
                updateChannel = new NotificationChannel("update", name, NotificationManager.IMPORTANCE_DEFAULT);
                mNM.createNotificationChannel(updateChannel);
            }

            NotificationCompat.Builder builder = cachedUpdateBuilder.get();
            if (builder == null) {
                builder = new NotificationCompat.Builder(context, "update");
                cachedUpdateBuilder = new WeakReference<>(builder);
            }

            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification));
            builder.setColor(ContextCompat.getColor(context, R.color.notification_color));
            builder.setContentTitle(title);
            builder.setContentText(message);

            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            openIntent.setClass(context, openActivity);
            if (openIntentExtras != null) {
                openIntent.putExtras(openIntentExtras);
            }
            // Updated, so a later call's extras replace the first one's.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_notification);
            } else {
                builder.setSmallIcon(R.drawable.ic_notification_small);
            }

            builder.setPriority(NotificationCompat.PRIORITY_HIGH);

            // Only set when given; because the builder is reused, a delete intent from an earlier
            // call stays in place when a later call passes null.
            if(cancelIntent != null) {
                builder.setDeleteIntent(cancelIntent);
            }

            // A negative progress or a total below 1 removes the bar altogether instead of
            // dividing by zero.
            if(progress < 0 || total < 1) {
                builder.setProgress(0, 0, false);
            } else {
                // Progress is scaled to a fixed range of 20000 so long totals fit the int API; for
                // example 150 of 600 gives 0.25 × 20000 = 5000.
                builder.setProgress(20000, (int)((double)progress / (double)total * 20000.0), indeterminate);
            }

            // Id 6 is shared with cancelUpdateNotification and with the cancel in
            // showSelfUpdateNotification.
            mNM.notify(6, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the progress or update-check notification posted under id 6, swallowing any error.
     */
    public static void cancelUpdateNotification(Context context) {
        try {
            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.cancel(6);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports ids to the server as a form POST. An empty array returns without any request or
     * storage; a bad URI is thrown as IOException, while any failure of the request itself is
     * caught and the ids are stored for a later sync.
     */
    private static void registerNotifications(long[] ids, String devId, String host, int port) throws IOException {
        if(ids.length <= 0)
            return;

        URI uri;
        try {
            uri = new URI("https", null, host, port, "/run/register_notification.php", null, null);
        } catch (URISyntaxException e) {
            throw new IOException("Bad URI");
        }

        try {
            URL url = uri.toURL();

            StringBuilder postData = new StringBuilder();
            // The body takes the form devid=<id>&nid=3+7, using the same "+" joining as the GET
            // query in fetchNotifications.
            postData.append("devid").append("=").append(devId).append("&");
            postData.append("nid").append("=");
            for(int i = 0; i < ids.length - 1; i++) {
                postData.append(ids[i]).append("+");
            }

            postData.append(ids[ids.length - 1]);
            HttpRequester.postSync(url, "application/x-www-form-urlencoded", postData.toString().getBytes("UTF-8"), true);
        } catch (Exception e) {
            // Keep the ids to send them on the next sync, joined by "+" as they are read back
            String oldRow = Catalogueapp.getPreferences().getString("Not_sended_NotifyIDs", "");
            StringBuilder strBuilder = new StringBuilder(oldRow);
            // The separator is only added after existing content: an empty stored value with
            // failing ids {11} becomes "11", and a stored "4+9" becomes "4+9+11".
            if(!oldRow.isEmpty()) {
                strBuilder.append("+");
            }
            for(int i = 0; i < ids.length - 1; i++) {
                strBuilder.append(ids[i]).append("+");
            }
            strBuilder.append(ids[ids.length - 1]);
            Catalogueapp.getPreferences().edit().putString("Not_sended_NotifyIDs", strBuilder.toString()).apply();
        }
    }

    /**
     * Posts the app self-update notification under id 5 with a fresh builder each time, unlike the
     * progress notifications, then clears the progress notification. The collapsed view shows a
     * short line while the expanded view shows the change list.
     */
    @SuppressLint("NewApi")
    public static void showSelfUpdateNotification(Context context, boolean isDownloaded, SelfUpdateInfo info,
                                                  PendingIntent updateIntent, PendingIntent downloadIntent) {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && updateChannel == null) {
            String name = Catalogueapp.getInstance().getString(R.string.channel_update);
            updateChannel = new NotificationChannel("update", name, NotificationManager.IMPORTANCE_DEFAULT);
            mNM.createNotificationChannel(updateChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "update");

        builder.setColor(ContextCompat.getColor(context, R.color.notification_color));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notification);
        } else {
            builder.setSmallIcon(R.drawable.ic_notification_small);
        }

        // The update intent fires when the user dismisses the notification, not when they tap it.
        if(updateIntent != null) {
            builder.setDeleteIntent(updateIntent);
        }

        // The tap target is chosen in order: the given download intent, else HistoryActivity
        // limited to 5 entries when the update is already downloaded, else WaitingActivity.
        if(downloadIntent != null) {
            builder.setContentIntent(downloadIntent);
        } else {
            PendingIntent historyIntent;
            if (isDownloaded) {
                Intent alldataIntent = new Intent(Intent.ACTION_VIEW);
                alldataIntent.setClass(context, HistoryActivity.class);
                alldataIntent.putExtra("HISTORY_LIMIT", 5);
                historyIntent = PendingIntent.getActivity(context, 5, alldataIntent, 0);
            } else {
                Intent alldataIntent = new Intent(Intent.ACTION_VIEW);
                alldataIntent.setClass(context, WaitingActivity.class);
                historyIntent = PendingIntent.getActivity(context, 5, alldataIntent, 0);
            }
            builder.setContentIntent(historyIntent);
        }

        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // The change list is wrapped in html tags and converted to styled text; only the expanded
        // view shows it.
        Spanned content = Html.fromHtml("<html>" + info.getChanges() + "</html>");
        String title, body;
        if(isDownloaded) {
            title = context.getString(R.string.update_downloaded_title);
            body = Catalogueapp.getInstance().getString(R.string.update_downloaded_text);
        } else {
            title = context.getString(R.string.update_available_title);
            // For an available update, the body is the release date in the device's locale date
            // format.
            body = DateFormat.getDateFormat(context).format(info.getDate());
        }

        RemoteViews contentView = new RemoteViews("com.renvorix.bolidproductcatalogue", R.layout.notification_collapsed);
        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.content, body);
        builder.setContent(contentView);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RemoteViews expandedView = new RemoteViews("com.renvorix.bolidproductcatalogue", R.layout.notification_expanded);
            expandedView.setTextViewText(R.id.title, title);
            expandedView.setTextViewText(R.id.content, content);
            builder.setCustomBigContentView(expandedView);
        }
        Notification notification = builder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        try {
            // Posting 5 and then cancelling 6 replaces the check or progress notification with
            // this result.
            mNM.notify(5, notification);
            mNM.cancel(6);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same id + 1000 as showNotification, so it removes exactly that item's notification
     * and silently does nothing if none is showing.
     */
    public static void cancelNotification(Context context, NotificationItem item) {
        try {
            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.cancel((int) item.id + 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the server's current notification ids as comma-separated text. Only a bad URI escapes
     * as IOException; any network, read or number error returns an empty array instead.
     */
    public static long[] fetchNotificationIds(String devId, String host, int port) throws IOException {
        URI uri;
        try {
            // Without a device id the query string is omitted entirely.
            if(devId != null)
                uri = new URI("https", null, host, port, "/run/get_notification.php", "devid=" + devId, null);
            else
                uri = new URI("https", null, host, port, "/run/get_notification.php", null, null);
        } catch (URISyntaxException e) {
            throw new IOException("Bad URI");
        }
        URL url = uri.toURL();

        HttpRequester.ResponseStream responseStream = null;
        try {
            responseStream = HttpRequester.fetchStream(url, false);

            String text = IoUtils.readToString(responseStream, (int)responseStream.contentLength());
            // Splits on a comma followed by any number of spaces, so "3, 7,12" gives {3, 7, 12};
            // an empty body gives one empty string, which fails parseLong and returns an empty
            // array.
            String[] strs = text.split(", *");

            long[] ret = new long[strs.length];
            for(int i = 0; i < strs.length; i++) {
                ret[i] = Long.parseLong(strs[i]);
            }
            return ret;
        } catch (Exception e) {
            // ignore
            return new long[0];
        }
        finally {
            if(responseStream != null) {
                try{ responseStream.close(); }catch(Exception ex){}
            }
        }
    }

    /**
     * Replaces the file with an XML document holding one notification element per unexpired item.
     * Element names, the IsRead attribute and the date pattern match what parseNotifications reads
     * back, including the spelling "anounce".
     */
    @SuppressLint("SimpleDateFormat")
    public static void writeNotifications(List<NotificationItem> items, File output) throws IOException{
        // Any previous content is discarded, so the file holds only what this call writes.
        if(output.exists())
            output.delete();

        output.createNewFile();
        FileWriter out = null;
        try {
            out = new FileWriter(output);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            out.write("<notifications>\n");
            Date now = new Date();
            for(NotificationItem item:items) {

                // Items whose end time has passed are dropped, so expired notifications disappear
                // from the file at the next write.
                if(now.after(item.end))
                    continue;

                out.write("<notification ID='");

                out.write(Long.toString(item.id));

                // The attribute is only written for read items; parseNotifications treats its
                // absence as unread.
                if(item.isRead)
                    out.write("' IsRead='Yes");

                out.write("'>\n");

                // Text fields go into CDATA so markup in titles and HTML content is kept as
                // written rather than parsed.
                out.write("<title><![CDATA[");
                out.write(item.title);
                out.write("]]></title>\n");

                out.write("<anounce><![CDATA[");
                out.write(item.announce);
                out.write("]]></anounce>\n");

                out.write("<htmlcontent><![CDATA[");
                out.write(item.htmlContent);
                out.write("]]></htmlcontent>\n");

                out.write("<uri><![CDATA[");
                out.write(item.uri);
                out.write("]]></uri>\n");

                // Dates use the same pattern as the parser so the file round-trips.
                out.write("<start>");
                out.write(dateFormat.format(item.start));
                out.write("</start>\n");

                out.write("<end>");
                out.write(dateFormat.format(item.end));
                out.write("</end>\n");

                out.write("</notification>\n");
            }
            out.write("</notifications>\n");
        } finally {
            if(out != null) {
                try{ out.close(); }catch(Exception ex){}
            }
        }
    }

    /**
     * Parses the notifications XML through android.sax listeners into a list in document order.
     * SAX errors are rethrown as IOException; a date that fails to parse is printed and leaves the
     * previous value in place.
     */
    @SuppressLint("SimpleDateFormat")
    public static List<NotificationItem> parseNotifications(InputStream responseStream) throws IOException {
        final List<NotificationItem> items = new ArrayList<>();

        // One formatter is shared by the start and end listeners and must use the same pattern as
        // writeNotifications.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

        XMLReader reader = null;
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            SAXParser parser = parserFactory.newSAXParser();
            reader = parser.getXMLReader();
            // Do not resolve external entities
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only notification elements directly under a notifications root are matched; other
        // elements are ignored.
        RootElement root = new RootElement("notifications");
        root.getChild("notification").setElementListener(new ElementListener() {
            @Override
            public void end() {
                // Each item is built from the static fields when its element closes, so the child
                // listeners must have run by then.
                items.add(new NotificationItem(
                        currentId,
                        currentTitle,
                        currentAnnounce,
                        currentHtmlContent,
                        currentUri,
                        currentStart,
                        currentEnd,
                        currentIsRead
                ));
            }

            @Override
            public void start(Attributes attributes) {
                // The ID is read as an int and widened to long; an ID outside the int range throws
                // NumberFormatException out of the parse.
                currentId = Integer.parseInt(attributes.getValue("ID"));
                // Only the exact value "Yes" counts as read; a missing attribute yields null and
                // so false.
                currentIsRead = "Yes".equals(attributes.getValue("IsRead"));
            }
        });

        root.getChild("notification").getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentTitle = body;
            }
        });

        root.getChild("notification").getChild("anounce").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentAnnounce = body;
            }
        });

        root.getChild("notification").getChild("htmlcontent").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentHtmlContent = body;
            }
        });

        root.getChild("notification").getChild("uri").setEndTextElementListener(new EndTextElementListener(){
            @Override
            public void end(String body) {
                currentUri = body;
            }
        });

        // Start and end are parsed separately; a ParseException is printed and keeps whatever date
        // the previous element left.
        root.getChild("notification").getChild("start").setEndTextElementListener(new EndTextElementListener(){
            @Override
            public void end(String body) {
                try {
                    currentStart = dateFormat.parse(body);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        root.getChild("notification").getChild("end").setEndTextElementListener(new EndTextElementListener(){
            @Override
            public void end(String body) {
                try {
                    currentEnd = dateFormat.parse(body);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // Input is decoded as UTF-8 regardless of the stream's own declaration.
        reader.setContentHandler(root.getContentHandler());
        InputSource source = new InputSource(responseStream);
        source.setEncoding("utf-8");
        try {
            reader.parse(source);
        } catch (SAXException e) {
            throw new IOException(e);
        }
        return items;
    }

    /**
     * Sets the read flag on every stored item with this id, rewrites the file, then tells the
     * server. A missing file throws before anything is changed; a server failure is printed, and
     * registerNotifications has already stored the id for a later sync.
     */
    public static void markNotificationRead(long id, String devId, String host, int port, File file) throws IOException {
        List<NotificationItem> allItems;
        try (FileInputStream in = new FileInputStream(file)) {
            allItems = parseNotifications(in);
        }
        // Duplicates are all marked, since the loop does not stop at the first match.
        for(NotificationItem nt : allItems) {
            if(id == nt.id) {
                nt.isRead = true;
            }
        }
        // Rewriting also drops any items that have expired since the last write.
        writeNotifications(allItems, file);
        try {
            // The id is sent wrapped in a one-element array.
            registerNotifications(new long[]{id}, devId, host, port);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Brings the local file in line with the server and then posts or cancels each notification.
     * Network failures in the id fetch end up as an empty id list, so the file is rewritten with
     * the local items only.
     */
    @SuppressLint("NewApi")
    public static void syncNotifications(Context context, String host, int port, File file) throws IOException {
        // On API 24 and above, a sync is skipped entirely, leaving the file untouched, when the
        // user has turned notifications off.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(!mNM.areNotificationsEnabled()) {
                return;
            }
        }

        List<NotificationItem> allItems;
        // A missing file means a first sync starting from no stored items.
        if(file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                allItems = parseNotifications(in);
            }
        } else {
            // writeNotifications makes the file; an empty one left by a failed sync would break
            // every later parse.
            allItems = new ArrayList<>();
        }

        // Every id the server lists is refetched, whether or not it is already stored.
        long[] lastIds = fetchNotificationIds(Catalogueapp.getDeviceUid(), host, port);

        List<Long> unreadIds = new ArrayList<>();

        // Each server id is queued for fetching and its first stored copy is removed, so the
        // fetched version replaces it. For example, if the file holds 3 and 5 and the server lists
        // 5 and 8, 3 stays, while 5 and 8 are fetched, giving 3, 5, 8.
        for(long id:lastIds) {
            unreadIds.add(id);

            // Remove fetched ids from list
            int i = 0;
            while(i < allItems.size()) {
                NotificationItem test = allItems.get(i);

                // Only the first match is removed because of the break; any further duplicate with
                // the same id stays.
                if(test.id == id) {
                    allItems.remove(i);
                    break;
                }
                i++;
            }
        }

        long[] unreadIdsArr = new long[unreadIds.size()];
        for(int j = 0; j < unreadIds.size(); j++) {
            unreadIdsArr[j] = unreadIds.get(j);
        }

        // The read flag of a refetched item comes from the server's XML, not from the removed
        // local copy.
        List<NotificationItem> fetched = fetchNotifications(unreadIdsArr, Catalogueapp.getDeviceUid(), host, port);
        // Null after an interrupt or a proxy that wants credentials: the sync stops here and the
        // file keeps its items.
        if(fetched == null)
            return;

        // Remaining local items come first, followed by the fetched ones in server order.
        ArrayList<NotificationItem> newItems = new ArrayList<>(allItems);
        newItems.addAll(fetched);

        writeNotifications(newItems, file);


        // Unexpired unread items are posted again on every sync, while items whose end is not
        // after the current moment, including one ending exactly now, are cancelled. This list
        // still holds the expired items that writeNotifications left out of the file.
        for(NotificationItem item : newItems) {
            if(item.end.after(new Date())) {
                if(!item.isRead) {
                    showNotification(context, item);
                }
            } else {
                cancelNotification(context, item);
            }
        }

        // Ids that earlier reports failed to send are stored as a "+"-joined string, for example
        // "4+9+11".
        String notSendedIds = Catalogueapp.getPreferences().getString("Not_sended_NotifyIDs", "");
        if(!notSendedIds.isEmpty()) {
            // The "+" is escaped because split takes a regular expression.
            String[] strIds = notSendedIds.split("\\+");
            long[] ids = new long[strIds.length];
            for(int i = 0; i < ids.length; i++) {
                ids[i] = Long.parseLong(strIds[i]);
            }
            // Cleared before the resend, which stores again whatever it can't send.
            Catalogueapp.getPreferences().edit().putString("Not_sended_NotifyIDs", "").apply();
            // Only a bad URI escapes from this call; a failed request stores the ids again for the
            // next sync.
            registerNotifications(ids, Catalogueapp.getDeviceUid(), host, port);
        }
    }
}

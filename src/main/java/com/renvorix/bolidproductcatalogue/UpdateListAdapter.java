/*
 * Shows a list that mixes two kinds of entries: version-history items (kind UPDTYPE_HISTORY) and
 * news notifications (kind UPDTYPE_NEWS), each drawn with its own layout. The constructor fills
 * the shared items list from local data chosen by the type bit mask: the installed version's info
 * and a stored Notifications.xml. loadUpdates later fetches more entries over HTTPS on background
 * threads. It then merges them into items on the UI thread, re-sorts and removes duplicates
 * through sortAndDedupe, and notifies the list. Every change to items is made while holding the
 * lock on the list itself.
 */
package com.renvorix.bolidproductcatalogue;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.http.HttpRequester;
import app.http.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UpdateListAdapter extends BaseAdapter {
    /**
     * One row of the list. kind picks the layout in getView and is turned into a view type by
     * getItemViewType, while updateId together with kind decides duplicates in sortAndDedupe.
     */
    public static class UpdateItem {
        final long updateId;
        final Date date;
        final CharSequence text;
        final String title;
        final int kind;

        /**
         * Built from one parsed server history entry; title stays null, since only the news layout
         * shows a title.
         */
        public UpdateItem(long updateId, CharSequence text, Date date) {
            this.updateId = updateId;
            this.date = date;
            this.text = text;
            this.title = null;
            kind = UPDTYPE_HISTORY;
        }
        /**
         * Copies id, start date, announce text and title from a notification and marks the item as
         * news.
         */
        public UpdateItem(NotificationItem notificationItem) {
            this.updateId = notificationItem.id;
            this.date = notificationItem.start;
            this.text = notificationItem.announce;
            this.title = notificationItem.title;
            kind = UPDTYPE_NEWS;
        }
        /**
         * Wraps the installed version's info; the version number becomes updateId, which the
         * adapter's constructor requires to be above zero before adding the item.
         */
        public UpdateItem(SelfUpdateInfo info) {
            this.updateId = info.getVersion();
            this.date = info.getDate();
            this.text = info.getChanges();
            this.title = null;
            kind = UPDTYPE_HISTORY;
        }
    }

    private final String host;
    private final int port;
    private final ArrayList<UpdateItem> items = new ArrayList<>();

    /**
     * type is a bit mask of UPDTYPE_NEWS and UPDTYPE_HISTORY; for example 3 loads both sources and
     * 2 only history. Each source fails on its own: the exception is printed and that source is
     * skipped, so a missing Notifications.xml just leaves no news entries.
     */
    public UpdateListAdapter(String host, int port, int type) {
        this.port = port;
        this.host = host;
        if ((type & UPDTYPE_HISTORY) == UPDTYPE_HISTORY) {
            try {
                SelfUpdateInfo info = new SelfUpdateInfo(Catalogueapp.getInstance());
                UpdateItem item = new UpdateItem(info);
                synchronized (items) {
                    // An updateId of zero or less counts as no usable version info and is left
                    // out.
                    if (item.updateId > 0) items.add(item);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if ((type & UPDTYPE_NEWS) == UPDTYPE_NEWS) {
            FileInputStream fis = null;
            try {
                File notificationsFile = new File(Catalogueapp.getInstance().getFilesDir(), "Notifications.xml");
                fis = new FileInputStream(notificationsFile);

                List<NotificationItem> notifications = UpdateNotifications.parseNotifications(fis);
                synchronized (items) {
                    for (NotificationItem n : notifications) items.add(new UpdateItem(n));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // The stream is closed whether or not parsing succeeded; fis stays null when the
                // file could not be opened.
                if (fis != null) try {
                    fis.close();
                }
                catch (Exception e) {
                    // close failures are ignored
                }
            }
        }
        // The two local sources can overlap, so the list is ordered and cleaned before its first
        // display.
        sortAndDedupe();
    }
    // bits of the type mask
    static final int UPDTYPE_NEWS = 1;
    /**
     * The two values are distinct bits so both can be set in one mask; they are also the kind
     * values, and kind - 1 turns them into view types 0 and 1.
     */
    static final int UPDTYPE_HISTORY = 2;

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so rows neither react to taps nor show selection.
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Maps kind into the range 0..getViewTypeCount()-1: news (1) gives 0 and history (2) gives
        // 1. The list then hands a row only a recycled view of the same kind, which is what makes
        // the tag casts in the two create methods hold.
        return items.get(position).kind - 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        UpdateItem item = items.get(i);
        // Any kind other than the two constants throws a RuntimeException; the UpdateItem
        // constructors assign only those two.
        switch (item.kind) {
            case UPDTYPE_HISTORY:
                return createHistoryView(inflater, item, view, viewGroup);
            case UPDTYPE_NEWS:
                return createNotificationView(inflater, item, view, viewGroup);
            default:
                throw new RuntimeException("ЧёЗа?");
        }
    }
    /**
     * Inflates list_history_item only when no recycled view is passed in, and keeps the child
     * views in a ViewHolder stored as the tag so reused rows skip findViewById. History rows have
     * no title view.
     */
    private View createHistoryView(LayoutInflater inflater, UpdateItem item, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_history_item, viewGroup, false);
            holder = new ViewHolder();
            view.setTag(holder);

            holder.date = view.findViewById(R.id.n_item_date);
            holder.text = view.findViewById(R.id.n_item_content);
            holder.progress = view.findViewById(R.id.n_item_progress);
        }
        else holder = (ViewHolder)view.getTag();

        // A null item shows the loading text in place of the content and hides the date and
        // progress views.
        if (item == null) {
            holder.text.setText(Catalogueapp.getInstance().getResources().getString(R.string.msg_loading));
            holder.date.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
        }
        else {
            // The date uses the device's short date format, taken from the view's context.
            java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(holder.date.getContext());
            holder.date.setText(df.format(item.date));
            // History text is parsed as HTML and rendered as styled text.
            holder.text.setText(Html.fromHtml(item.text.toString()));
            holder.date.setVisibility(View.VISIBLE);
            holder.text.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.GONE);
        }

        return view;
    }
    /**
     * Follows the same recycling scheme as createHistoryView, but with list_news_item2, which also
     * has a title view.
     */
    private View createNotificationView(LayoutInflater inflater, UpdateItem item, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_news_item2, viewGroup, false);
            holder = new ViewHolder();
            view.setTag(holder);

            holder.title = view.findViewById(R.id.n_item_title);
            holder.date = view.findViewById(R.id.n_item_date);
            holder.text = view.findViewById(R.id.n_item_content);
            holder.progress = view.findViewById(R.id.n_item_progress);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        if (item == null) {
            holder.title.setText(Catalogueapp.getInstance().getResources().getString(R.string.msg_loading));
            holder.date.setVisibility(View.GONE);
            holder.text.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
        }
        else {
            holder.title.setText(item.title);
            java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(holder.date.getContext());
            holder.date.setText(df.format(item.date));
            // Notification text is shown as stored, without HTML parsing.
            holder.text.setText(item.text);
            holder.date.setVisibility(View.VISIBLE);
            holder.text.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.GONE);
        }

        return view;
    }

    // Sorts newest first and drops an item when the next one has the same kind and id;
    // items with id 0 count as duplicates only when they fall on the same day.
    private void sortAndDedupe() {
        synchronized (items) {
            Collections.sort(items, new Comparator<UpdateItem>() {
                @Override
                public int compare(UpdateListAdapter.UpdateItem o1, UpdateListAdapter.UpdateItem o2) {
                    return o2.date.compareTo(o1.date);
                }
            });
            ArrayList<UpdateItem> toRemove = new ArrayList<>();
            SimpleDateFormat dFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            // Only neighbours are compared, so a duplicate is caught only when sorting has placed
            // it next to its twin; Collections.sort is stable, so items with equal dates keep
            // their earlier order.
            for (int i = 0; i < items.size()-1; i++) {
                UpdateItem i1 = items.get(i), i2 = items.get(i+1);
                // Example: two history items with id 42 at positions 0 and 1. The one at 0, which
                // is the newer, is marked, and the one at 1 stays. For id 0, two items dated on
                // the same calendar day collapse to one, while an item from another day survives.
                if (i1.kind == i2.kind && i1.updateId == i2.updateId) {
                    if (i1.updateId == 0) {
                        if (dFormat.format(i1.date).equals(dFormat.format(i2.date))) toRemove.add(i1);
                    } else toRemove.add(i1);
                }
            }

            // Marked items are collected first and removed after the loop, so indices do not shift
            // during the scan. UpdateItem does not override equals, so removeAll removes exactly
            // the marked objects.
            items.removeAll(toRemove);
        }
    }

    /**
     * Fetches history entry number i from /run/get_history.php?n=i on the adapter's host and port.
     * The reply holds a version number on the first line, a yyyy-MM-dd HH:mm:ss timestamp on the
     * second and the text on the rest. Lines are split on LF or CRLF and joined back with no
     * separator, so text lines "a" and "b" give "ab". Returns null for an empty reply or after an
     * interrupt; a malformed version or date throws.
     */
    private UpdateItem loadHistoryItem(int i) throws HttpRequester.ProxyAuthException, IOException, ParseException  {
        URL url;
        try {
            String query = "n=" + Integer.toString(i);
            url = new URI("https", null, host, port, "/run/get_history.php", query, null).toURL();
        }
        catch (Exception e) {
            // Any URI construction error is rethrown as IOException, so callers handle a single
            // exception type.
            throw new IOException("Не удалось построить правильный URI для элемента истории «" + Integer.toString(i) + "»");
        }

        HttpRequester.ResponseStream stream = null;
        String historyItemStr;
        try {
            stream = HttpRequester.fetchStream(url, false);
            historyItemStr = IoUtils.readToString(stream, (int) stream.contentLength());
        }
        catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can see it, and the entry is then
            // treated as empty.
            Thread.currentThread().interrupt();
            historyItemStr = null;
        }
        finally {
            if (stream != null) try {
                stream.close();
            }
            catch (Exception e) {
                // close failures are ignored
            }
        }
        if (historyItemStr == null || historyItemStr.equals("")) return null;
        String[] lines = historyItemStr.split("\\r?\\n");
        long version = Long.parseLong(lines[0]);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US);
        Date date = sdf.parse(lines[1]);

        StringBuilder historyText = new StringBuilder();
        for (int j = 2; j < lines.length; j++) {
            historyText.append(lines[j]);
        }

        return new UpdateItem(version, historyText, date);
    }

    /**
     * Returns at once and does the work on a thread named "Update thread". That thread starts the
     * history fetch and the news fetch, each on its own thread as chosen by the type mask. It
     * waits for both, then posts the merge to the UI thread of context. count caps how many
     * history entries are fetched; zero or less means all the entries the server reports.
     */
    public void loadUpdates(final String host, final int port, final String newsHost, final int newsPort, final int count, final int type, final FragmentActivity context) {
        Thread wt = new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<UpdateListAdapter.UpdateItem> downloadedItems = new ArrayList<>();
                Thread tHistory;
                if ((type & UPDTYPE_HISTORY) == UPDTYPE_HISTORY) {
                    tHistory = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The query n=CountRequest asks the server for the number of
                                // history entries in place of a single entry; the reply body is
                                // parsed as an int.
                                URL u = new URI("https", null, host, port, "/run/get_history.php", "n=" + "CountRequest", null).toURL();
                                int cntItems;
                                String buff = null;
                                HttpRequester.ResponseStream stream = null;
                                try {
                                    stream = HttpRequester.fetchStream(u, false);
                                    buff = IoUtils.readToString(stream, (int) stream.contentLength());
                                }
                                finally {
                                    if (stream != null) try {
                                        stream.close();
                                    }
                                    catch (Exception e) {
                                        // close failures are ignored
                                    }
                                }
                                cntItems = Integer.parseInt(buff);
                                // Example: the server reports 30. A count of 10 gives requests for
                                // entries 0 to 9, and a count of 0 gives all 30.
                                if (count > 0) cntItems = Math.min(cntItems, count);

                                for (int i = 0; i < cntItems; i++) {
                                    // Both fetch threads add to downloadedItems, so each add holds
                                    // its lock.
                                    synchronized (downloadedItems) {
                                        final UpdateListAdapter.UpdateItem hItem = loadHistoryItem(i);
                                        // Entries load in order from 0; the first failure ends the
                                        // loop, and the entries already fetched are kept. An empty
                                        // entry gives null and is left out.
                                        if (hItem != null)
                                            downloadedItems.add(hItem);
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                else {
                    tHistory = null;
                }

                Thread tUpdates;
                if ((type & UPDTYPE_NEWS) == UPDTYPE_NEWS) {
                    tUpdates = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // News ids are fetched first, then the notifications for those ids
                                // and this device. Any failure drops all news from this run, while
                                // history carries on in its own thread.
                                long[] ids = UpdateNotifications.fetchNotificationIds(
                                        null, newsHost, newsPort);
                                for (NotificationItem n : UpdateNotifications.fetchNotifications(
                                        ids, Catalogueapp.getDeviceUid(), newsHost, newsPort)) {
                                    synchronized (downloadedItems) {
                                        downloadedItems.add(new UpdateListAdapter.UpdateItem(n));
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                else {
                    tUpdates = null;
                }

                if (tHistory != null) {
                    tHistory.setName("Update history");
                    tHistory.start();
                }
                if (tUpdates != null) {
                    tUpdates.setName("Update notifications");
                    tUpdates.start();
                }

                try {
                    // Both joins finish before the post, so downloadedItems is complete and no
                    // longer being written when it is merged.
                    if (tHistory != null) tHistory.join();
                    if (tUpdates != null) tUpdates.join();
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // items is changed on the UI thread, where the list reads it, and
                            // notifyDataSetChanged follows so the rows are redrawn.
                            synchronized (items) {
                                items.addAll(downloadedItems);
                                sortAndDedupe();
                            }
                            notifyDataSetChanged();
                        }
                    });
                }
                catch (InterruptedException e) {
                    // When this thread is interrupted while waiting, nothing is posted and the
                    // downloaded items are discarded.
                    Thread.currentThread().interrupt();
                }
            }
        });
        wt.setName("Update thread");
        wt.start();
    }

    /**
     * Cached child views of one row, stored in the row's tag; title stays null for history rows.
     */
    static class ViewHolder {
        TextView date, title;
        TextView text;
        ProgressBar progress;
    }
}

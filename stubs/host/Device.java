// Stand-in: the device that hosts the app, Robolectric plus the system's part (see README).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the device that hosts the app: Robolectric's Android, plus the system's part that
 * Robolectric only records. It starts the activities and services the app starts (task stack,
 * REORDER_TO_FRONT, CLEAR_TOP, singleTop, results), runs the main looper while the app's threads
 * work, and prints each screen. The start command (README) runs run() with the taps in -Dtaps:
 * a view-id name or a visible text, "long:" before one for a long press, "id=text" to type,
 * a link text of the shown page, the device's own back, home, launch, alarm, boot,
 * notification:N, dismiss:N, offline, wifi and mobile, and publish (new content on the server). Tests drive the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<ActivityController<?>, Activity> resultTo = new HashMap<>();
    private final Map<Intent.FilterComparison, Activity> startedForResult = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** threads that ran before this device, but the app's HTTP threads, which outlive a device */
    private final Set<Thread> systemThreads = Thread.getAllStackTraces().keySet().stream()
            .filter(t -> !t.getName().startsWith("OkHttp")).collect(Collectors.toSet());
    /** what the app handed to other apps: browser, viewers, mail */
    public final List<Intent> outside = new ArrayList<>();
    private boolean background;
    private int toastsShown;
    private long serverLogRead;

    /** Without a network every connection of the app fails, as the proxy it is sent to is closed. */
    private static volatile boolean offline;
    private static final ProxySelector NETWORK = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            return List.of(offline ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    };

    /** A touchscreen device on Wi-Fi with free storage. */
    public Device() {
        offline = false;
        ProxySelector.setDefault(NETWORK);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Storage keeps these fixed counts for the whole run, since the app's writes never lower
        // them, whereas a device's free space shrinks as files are written.
        ShadowStatFs.registerStats("/", 1_000_000, 500_000, 500_000);
    }

    @Test
    public void run() {
        if (!System.getProperty("qualifiers", "").isEmpty())
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        launch();
        print();
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (tap.isEmpty())
                continue;
            System.out.println("\n> " + tap);
            tap(tap);
            print();
        }
    }

    /** The device's network: none, Wi-Fi or mobile; the app's network callbacks hear of it. */
    public void network(String kind) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        boolean on = !kind.equals("offline");
        offline = !on;
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Every registered callback hears the change, whatever its request asked for, where
        // Android tells only callbacks whose request the network matches; a loss comes as a new
        // Network with id 0.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            if (on)
                callback.onAvailable(cm.getActiveNetwork());
            else
                callback.onLost(ShadowNetwork.newInstance(0));
    }

    /** The update server gets new content: its catalogue file is changed, so it serves a newer version. */
    public static void publish() {
        File products = new File(System.getProperty("server.content", "target/server/content"), "xml/products2.xml");
        products.setLastModified(Math.max(System.currentTimeMillis(), products.lastModified() + 1000));
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Opens the app from the launcher: a new task, or the running one brought back. */
    public void launch() {
        if (stack.isEmpty())
            start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
        else if (background) {
            background = false;
            stack.get(stack.size() - 1).restart().resume();
        }
        settle();
    }

    public void tap(String tap) {
        if (tap.equals("back")) {
            // Back goes straight to onBackPressed of the dialog or activity with no key event, so
            // onKeyDown or dispatchKeyEvent overrides never see it as they would on a device.
            Dialog dialog = topDialog();
            if (dialog != null)
                dialog.onBackPressed();
            else if (top() != null)
                top().onBackPressed();
        } else if (tap.equals("launch"))
            launch();
        else if (tap.equals("home")) {
            background = true;
            toBackground(stack.get(stack.size() - 1));
        } else if (tap.equals("alarm")) {
            // The next alarm fires at once, whatever its time, and is only peeked, so it stays
            // scheduled and a second alarm tap fires it again; Android drops a one-shot alarm once
            // delivered.
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
            if (alarm != null)
                send(alarm.operation);
            else
                System.out.println("  (no alarm set)");
        } else if (tap.equals("offline") || tap.equals("wifi") || tap.equals("mobile"))
            network(tap);
        else if (tap.equals("publish"))
            publish();
        else if (tap.equals("boot"))
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        else if (tap.startsWith("notification:") || tap.startsWith("dismiss:")) {
            int id = Integer.parseInt(tap.substring(tap.indexOf(':') + 1));
            Notification n = notification(id);
            if (tap.startsWith("dismiss:") || (n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                app.getSystemService(NotificationManager.class).cancel(id);
            send(tap.startsWith("dismiss:") ? n.deleteIntent : n.contentIntent);
        } else if (tap.contains("=")) {
            View view = find(tap.substring(0, tap.indexOf('=')));
            String text = tap.substring(tap.indexOf('=') + 1).replace('_', ' ');
            if (view == null)
                System.out.println("  (nothing to type into: " + tap + ")");
            else if (view instanceof SearchView)
                ((SearchView) view).setQuery(text, true);
            else if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                for (int i = 0; i < spinner.getCount(); i++)
                    if (String.valueOf(spinner.getItemAtPosition(i)).equals(text))
                        spinner.setSelection(i);
            } else
                ((EditText) view).setText(text);
        } else if (tap.startsWith("long:"))
            clickable(find(tap.substring(5))).performLongClick();
        else {
            View view = find(tap);
            if (view != null)
                click(view);
            else if (!follow(tap.replace('_', ' ')) && !span(tap.replace('_', ' ')))
                System.out.println("  (nothing to tap: " + tap + ")");
        }
        settle();
    }

    /**
     * Clicks call performClick or performItemClick directly, so touch listeners and onTouchEvent
     * never run, while on a device a tap reaches them first.
     */
    private void click(View view) {
        View target = clickable(view);
        if (!target.hasOnClickListeners() && target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else
            target.performClick();
    }

    private static View clickable(View view) {
        View target = view;
        while (!target.isClickable() && !target.isLongClickable() && target.getParent() instanceof View
                && !(target.getParent() instanceof AdapterView))
            target = (View) target.getParent();
        return target.isClickable() || target.isLongClickable() || target.getParent() instanceof AdapterView ? target : view;
    }

    /** A link inside a text on screen. */
    private boolean span(String text) {
        List<View> views = new ArrayList<>();
        collect(top().getWindow().getDecorView(), views);
        for (View v : views)
            if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
                Spanned spanned = (Spanned) ((TextView) v).getText();
                for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class))
                    if (spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString().equals(text)) {
                        link.onClick(v);
                        return true;
                    }
            }
        return false;
    }

    /** A link of the page on screen, as WebView hands a tap on it to the page's client. */
    private boolean follow(String text) {
        WebView web = webView();
        String html = web == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
        for (String[] link : links(html))
            if (link[1].equals(text) || link[0].equals(text)) {
                if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link[0]))
                    web.loadUrl(link[0]);
                return true;
            }
        return false;
    }

    private static List<String[]> links(String html) {
        List<String[]> links = new ArrayList<>();
        Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").matcher(html);
        while (m.find())
            links.add(new String[] {m.group(1).replace("&amp;", "&"), m.group(2).replaceAll("<[^>]*>", "").trim()});
        return links;
    }

    private void send(PendingIntent intent) {
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A view shown on the top dialog or else the top screen, by id name, text or description. */
    public View find(String tap) {
        String name = tap.replace('_', ' ');
        List<View> views = new ArrayList<>();
        Dialog dialog = topDialog();
        collect(dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView(), views);
        for (View v : views) {
            CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
            if (tap.equals(idName(v)) || (text != null && name.equals(text.toString().replace('\u00a0', ' ').trim()))
                    || (v.getContentDescription() != null && name.equals(v.getContentDescription().toString())))
                return v;
        }
        return null;
    }

    private static void collect(View view, List<View> views) {
        // what lies outside the window, like a closed drawer or another page, isn't shown
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
            return;
        views.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), views);
    }

    private static String idName(View view) {
        try {
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing())
                return shown.get(i);
        return null;
    }

    public WebView webView() {
        return top() == null ? null : webView(top().getWindow().getDecorView());
    }

    private static WebView webView(View view) {
        if (view instanceof WebView && view.isShown())
            return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    public Notification notification(int id) {
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications())
            if (n.getId() == id)
                return n.getNotification();
        return null;
    }

    /**
     * Runs the main looper and plays the system's part until the app rests: no task left on the
     * looper and none of the app's threads running for a while.
     */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            frame();
            if (system() || busy())
                quietSince = System.currentTimeMillis();
            // the main thread waits between frames, as an idle device's does
            java.util.concurrent.locks.LockSupport.parkNanos(5_000_000);
        }
    }

    /** Draws the screen, as the device does each frame; scrolling views move on only then. */
    private void frame() {
        // Every showing window is drawn on each pass into a new bitmap whether or not anything was
        // invalidated, unlike a device, which draws only after an invalidate.
        List<View> windows = new ArrayList<>();
        if (top() != null)
            windows.add(top().getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                windows.add(d.getWindow().getDecorView());
        for (View w : windows)
            if (w.getWidth() > 0 && w.getHeight() > 0)
                w.draw(new Canvas(Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private boolean busy() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!systemThreads.contains(t) && t != Thread.currentThread() && !t.isDaemon()
                    && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED))
                return true;
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The system's part: started activities and services, finished ones. True if it acted. */
    private boolean system() {
        boolean acted = false;
        if (top() != null)
            for (ShadowActivity.IntentForResult r; (r = shadowOf(top()).getNextStartedActivityForResult()) != null; )
                startedForResult.put(new Intent.FilterComparison(r.intent), top());
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; acted = true)
            start(intent, startedForResult.remove(new Intent.FilterComparison(intent)));
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; acted = true) {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(serviceClass(intent), intent).create();
                services.put(intent.getComponent().getClassName(), service);
            }
            // Every start is delivered with start id 1 and flags 0, where Android gives each start
            // a higher id that stopSelfResult checks against the latest.
            service.withIntent(intent).startCommand(0, 1);
        }
        for (Map.Entry<String, ServiceController<? extends Service>> s : new ArrayList<>(services.entrySet()))
            if (shadowOf(s.getValue().get()).isStoppedBySelf()) {
                s.getValue().destroy();
                services.remove(s.getKey());
            }
        for (int i = stack.size() - 1; i >= 0; i--)
            if (stack.get(i).get().isFinishing()) {
                acted = true;
                finish(stack.remove(i));
            }
        if (!stack.isEmpty() && !background && !top().isResumed())
            stack.get(stack.size() - 1).restart().resume();
        return acted;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void toBackground(ActivityController<? extends Activity> c) {
        if (c.get().isResumed())
            c.pause().stop();
    }

    private void finish(ActivityController<? extends Activity> c) {
        // The finished activity is stopped and destroyed before the one below gets its result and
        // resumes; on Android it only pauses first, and stops after the one below has resumed.
        toBackground(c);
        c.destroy();
        Activity parent = resultTo.remove(c);
        if (parent != null && !parent.isDestroyed())
            shadowOf(parent).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Activity parent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // An intent no activity of the app answers is only recorded; when nothing at all resolves
        // it, Android's startActivity would have thrown ActivityNotFoundException.
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            outside.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        background = false;
        int flags = intent.getFlags();
        // All activities share one stack: new-task, clear-task, singleTask and singleInstance
        // rules are not applied, so only reorder-to-front, single-top launch mode and clear-top
        // change where an activity lands.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().getClass() != cls || c.get().isFinishing())
                continue;
            boolean isTop = i == stack.size() - 1;
            if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 || (isTop && info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)) {
                if (!isTop) {
                    toBackground(stack.get(stack.size() - 1));
                    stack.remove(i);
                    stack.add(c);
                    c.newIntent(intent).restart().resume();
                } else
                    c.pause().newIntent(intent).resume();
                return;
            }
            // The found activity is finished and made anew even with FLAG_ACTIVITY_SINGLE_TOP,
            // which this code never reads; on Android that flag keeps it and hands it the intent
            // through onNewIntent.
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
                while (stack.size() > i)
                    finish(stack.remove(stack.size() - 1));
            break;
        }
        // The current top is paused and stopped before the new activity is built, where Android
        // pauses it, resumes the new one, and stops it only afterwards.
        if (!stack.isEmpty())
            toBackground(stack.get(stack.size() - 1));
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(c);
        if (parent != null)
            resultTo.put(c, parent);
    }

    /**
     * Prints the screen: the top activity and dialog with their visible texts, the page, toasts,
     * notifications, what the update server logged (-Dserver.log) and what went to other apps.
     */
    public void print() {
        Activity top = top();
        System.out.println("== " + (top == null ? "(no screen)" : top.getClass().getSimpleName() + ": " + top.getTitle())
                + (background ? " (in the background)" : ""));
        if (top != null)
            printViews(top.getWindow().getDecorView(), "  ");
        WebView web = webView();
        if (web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null) {
            String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
            Matcher h = Pattern.compile("<h[12][^>]*>(.*?)</h[12]>", Pattern.DOTALL).matcher(html);
            StringBuilder page = new StringBuilder();
            while (h.find())
                page.append(" | ").append(h.group(1).replaceAll("<[^>]*>", "").trim());
            System.out.println("  [page]" + page);
            for (String[] link : links(html))
                System.out.println("  [link] " + link[1] + " -> " + link[0]);
        }
        Dialog dialog = topDialog();
        if (dialog != null) {
            System.out.println("  [dialog]");
            printViews(dialog.getWindow().getDecorView(), "    ");
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++)
            System.out.println("  [toast] " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            List<String> texts = new ArrayList<>();
            RemoteViews views = n.getNotification().contentView;
            if (views != null)
                texts(views.apply(app, null), texts);
            CharSequence title = n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            if (title != null)
                texts.add(title + " / " + text);
            System.out.println("  [notification:" + n.getId() + "] " + String.join(" / ", texts));
        }
        String log = System.getProperty("server.log");
        if (log != null)
            try (java.io.RandomAccessFile server = new java.io.RandomAccessFile(log, "r")) {
                server.seek(serverLogRead);
                for (String line; (line = server.readLine()) != null; )
                    System.out.println("  [server] " + new String(line.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), java.nio.charset.StandardCharsets.UTF_8));
                serverLogRead = server.getFilePointer();
            } catch (java.io.IOException e) {
                System.out.println("  [server log] " + e);
            }
        for (Intent intent : outside)
            System.out.println("  [to another app] " + intent.getAction() + " " + (intent.getData() != null ? intent.getData() : intent.getType()));
        outside.clear();
    }

    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static List<View> flat(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        return views;
    }

    private static void printViews(View root, String indent) {
        for (View v : flat(root)) {
            if (v instanceof WebView || v.getParent() instanceof Spinner || (v instanceof ViewGroup && !(v instanceof Spinner)))
                continue;
            String id = idName(v);
            String text = null;
            if (v instanceof Spinner)
                text = String.valueOf(((Spinner) v).getSelectedItem());
            else if (v instanceof TextView)
                text = ((TextView) v).getText().toString().trim();
            if (v instanceof Checkable)
                text = (((Checkable) v).isChecked() ? "[x] " : "[ ] ") + text;
            if ((text == null || text.isEmpty()) && v.getContentDescription() != null && v.isClickable())
                text = "(" + v.getContentDescription() + ")" + (v.isActivated() ? " on" : "");
            if (text == null || text.isEmpty())
                continue;
            System.out.println(indent + (id != null ? id + ": " : "") + text.replace("\n", " ") + (v.isEnabled() ? "" : " (disabled)"));
        }
    }
}

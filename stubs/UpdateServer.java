/*
 * Stand-in for the catalogue's update server (run: java stubs/UpdateServer.java <content dir> <state dir>).
 * HTTPS on 127.0.0.1:4433 for every host name the app calls (stubs/hosts maps them here), with a
 * certificate made by keytool at the first start (state dir: server.p12, trust.p12 for the client).
 * It serves the content folder: /update.json built from the files present (version and date from
 * their modification times, md5 and size computed, categories from categories.txt beside the
 * folder), /update.json.md5, each file under /content/, /run/get_history.php from history.txt,
 * /run/get_notification.php from notifications.xml, and logs the POSTs to
 * /run/register_notification.php, /run/regstat.php and /run/regerror.php.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    static final String[] NAMES = {"mc.catalogue.example", "updates.example", "mc.renvorix.ru",
            "updates.vendor.example", "reports.example", "errors.example", "localhost"};
    static final char[] PASSWORD = "changeit".toCharArray();

    static Path content, beside;
    /** notification ids each device has registered as read */
    static final Map<String, Set<String>> registered = new HashMap<>();

    public static void main(String[] args) throws Exception {
        content = Path.of(args[0]).toAbsolutePath();
        beside = content.getParent();
        File state = new File(args[1]);
        state.mkdirs();
        File keys = new File(state, "server.p12");
        if (!keys.exists())
            makeCertificate(state);

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", args.length > 2 ? Integer.parseInt(args[2]) : 4433), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", UpdateServer::handle);
        server.start();
        System.out.println("update server: listening on 127.0.0.1:4433, content " + content);
    }

    static void makeCertificate(File state) throws Exception {
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        String san = "SAN=" + Stream.of(NAMES).map(n -> "dns:" + n).collect(Collectors.joining(",")) + ",ip:127.0.0.1";
        run(state, keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=update-server", "-ext", san, "-keystore", "server.p12", "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit");
        run(state, keytool, "-exportcert", "-alias", "server", "-keystore", "server.p12", "-storepass", "changeit",
                "-rfc", "-file", "server.crt");
        run(state, keytool, "-importcert", "-noprompt", "-alias", "server", "-file", "server.crt", "-keystore",
                "trust.p12", "-storetype", "PKCS12", "-storepass", "changeit");
    }

    static void run(File dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir).inheritIO().start();
        if (p.waitFor() != 0)
            throw new IOException("failed: " + String.join(" ", command));
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (ex.getRequestMethod().equals("POST")) {
                Map<String, String> body = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                System.out.println("update server: " + path + " " + body);
                if (path.equals("/run/register_notification.php"))
                    synchronized (registered) {
                        registered.computeIfAbsent(body.get("devid"), k -> new HashSet<>()).addAll(List.of(body.get("nid").split("[+ ]")));
                    }
                send(ex, 200, "OK");
            } else if (path.equals("/update.json"))
                send(ex, 200, updateJson());
            else if (path.equals("/update.json.md5"))
                send(ex, 200, md5(updateJson().getBytes(StandardCharsets.UTF_8)));
            else if (path.equals("/run/get_history.php"))
                history(ex, query.get("n"));
            else if (path.equals("/run/get_notification.php"))
                notifications(ex, query.get("devid"), query.get("nid"));
            else if (path.startsWith("/content/") && !path.contains("..") && Files.isRegularFile(content.resolve(path.substring(9))))
                send(ex, 200, Files.readAllBytes(content.resolve(path.substring(9))));
            else
                send(ex, 404, "Not found");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty())
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return map;
    }

    static void send(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Lines of history.txt: version|yyyy-MM-dd HH:mm:ss|html, newest first; "current|html" is the
     * update being served, with its version and date; a blank line is an entry with no text.
     */
    static List<String[]> historyItems() throws IOException {
        List<String[]> items = Files.readAllLines(beside.resolve("history.txt")).stream().filter(l -> !l.startsWith("#"))
                .map(l -> l.isBlank() ? new String[0] : l.split("\\|", 3)).collect(Collectors.toList());
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).length > 0 && items.get(i)[0].equals("current")) {
                long newest = newest();
                items.set(i, new String[] {String.valueOf(newest / 1000),
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(newest)), items.get(i)[1]});
            }
        return items;
    }

    /** the newest modification time of the content, a file's or a folder's */
    static long newest() throws IOException {
        try (Stream<Path> walk = Files.walk(content)) {
            return walk.mapToLong(p -> p.toFile().lastModified()).max().getAsLong();
        }
    }

    static void history(HttpExchange ex, String n) throws IOException {
        List<String[]> items = historyItems();
        if ("CountRequest".equals(n))
            send(ex, 200, String.valueOf(items.size()));
        else {
            String[] item = items.get(Integer.parseInt(n));
            send(ex, 200, item.length == 0 ? "" : item[0] + "\n" + item[1] + "\n" + item[2]);
        }
    }

    static void notifications(HttpExchange ex, String devid, String nid) throws IOException {
        String xml = Files.readString(beside.resolve("notifications.xml"));
        Matcher m = Pattern.compile("<notification ID='(\\d+)'.*?</notification>\\s*", Pattern.DOTALL).matcher(xml);
        Set<String> read;
        synchronized (registered) {
            read = new HashSet<>(registered.getOrDefault(devid, Set.of()));
        }
        List<String> ids = new ArrayList<>();
        StringBuilder items = new StringBuilder();
        Set<String> wanted = nid == null ? null : Set.of(nid.split("[+ ]"));
        while (m.find()) {
            if (wanted == null && !read.contains(m.group(1)))
                ids.add(m.group(1));
            else if (wanted != null && wanted.contains(m.group(1)))
                items.append(m.group());
        }
        if (wanted == null)
            send(ex, 200, String.join(", ", ids));
        else
            send(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<notifications>\n" + items + "</notifications>\n");
    }

    /**
     * The manifest of the files present. A file's version is its modification time in seconds, and
     * the update's version is the newest time of any file or folder, so a change, a new file or a
     * removed one gives a higher version.
     */
    static String updateJson() throws Exception {
        List<String> sets = new ArrayList<>(), categories = new ArrayList<>();
        List<String[]> rules = new ArrayList<>();
        for (String line : Files.readAllLines(beside.resolve("categories.txt"))) {
            String[] w = line.trim().split(" +", 5);
            if (w[0].equals("set"))
                sets.add("{\"id\":" + w[1] + ",\"name\":" + quote(line.trim().split(" +", 3)[2]) + "}");
            else if (w[0].equals("category"))
                categories.add("{\"id\":" + w[1] + ",\"set\":" + w[2] + ",\"required\":" + w[3].contains("required")
                        + ",\"hidden\":" + w[3].contains("hidden") + ",\"checked\":" + w[3].contains("checked") + ",\"name\":" + quote(w[4]) + "}");
            else if (w[0].equals("file"))
                rules.add(line.trim().split(" +"));
        }

        long newest = newest();
        StringBuilder files = new StringBuilder();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(content)) {
            paths = walk.sorted().collect(Collectors.toList());
        }
        for (Path file : paths) {
            if (!Files.isRegularFile(file))
                continue;
            String name = content.relativize(file).toString().replace(File.separatorChar, '/');
            String cats = "";
            for (String[] rule : rules) {
                PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + rule[1]);
                if (matcher.matches(Path.of(name))) {
                    cats = String.join(",", List.of(rule).subList(2, rule.length));
                    break;
                }
            }
            files.append(files.length() == 0 ? "" : ",").append(quote(name)).append(":{\"version\":")
                    .append(Files.getLastModifiedTime(file).toMillis() / 1000).append(",\"md5\":\"").append(md5(Files.readAllBytes(file)))
                    .append("\",\"size\":").append(Files.size(file)).append(",\"filename\":").append(quote("/content/" + name))
                    .append(",\"categories\":[").append(cats).append("]}");
        }
        List<String[]> history = historyItems();
        return "{\"info\":{\"version\":" + newest / 1000 + ",\"date\":"
                + quote(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(newest)))
                + ",\"changes\":" + quote(history.isEmpty() || history.get(0).length == 0 ? "" : history.get(0)[2]) + "},\n\"sets\":[" + String.join(",", sets)
                + "],\n\"categories\":[" + String.join(",", categories) + "],\n\"files\":{" + files + "}}\n";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

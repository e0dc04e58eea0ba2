/*
 * Starts the update server and the proxy as separate JVM processes from single-file Java sources
 * in stubs, and waits until each accepts connections. The processes sit in static fields, so every
 * test class in the JVM shares them; repeated start calls return at once under the class lock.
 * reset rebuilds the served folder from stubs, and tests read the server's output through log.
 */
package com.renvorix.bolidproductcatalogue;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Runs stubs/UpdateServer.java in its own process, once per test JVM, on a copy of stubs/ that a
 * test may change; reset() brings the copy back. The proxy of stubs/ProxyServer.java likewise.
 */
final class StandInServer {
    /**
     * Relative paths resolve against the working directory, so tests must run from the project
     * root.
     */
    static final Path STUBS = Path.of("stubs").toAbsolutePath();
    static final Path COPY = Path.of("target", "server").toAbsolutePath();
    static final Path CONTENT = COPY.resolve("content");
    static final Path LOG = COPY.resolve("server.log");
    /**
     * Once set, these are never cleared, so a later start call returns even if the process has
     * exited.
     */
    private static Process process, proxy;

    static synchronized void start() throws Exception {
        if (process != null)
            return;
        // Runs before the launch so the server starts on fresh content and the folder for the log
        // exists for the redirect.
        reset();
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                STUBS.resolve("UpdateServer.java").toString(), CONTENT.toString(), Path.of("target", "stubs").toString())
                .redirectErrorStream(true).redirectOutput(LOG.toFile()).start();
        // Kills the child process when the test JVM exits, so no server outlives the run.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        waitFor(4433, process);
    }

    /** The stand-in proxy on 127.0.0.1:3128, which wants user:secret. */
    static synchronized void startProxy() throws Exception {
        if (proxy != null)
            return;
        // jdk.net.hosts.file makes the proxy resolve host names from the hosts file in stubs
        // instead of the system resolver. Its log goes into COPY, which reset() creates, so
        // start() must have run first.
        proxy = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=" + STUBS.resolve("hosts"), STUBS.resolve("ProxyServer.java").toString(), "3128", "user:secret")
                .redirectErrorStream(true).redirectOutput(COPY.resolve("proxy.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(proxy::destroy));
        waitFor(3128, proxy);
    }

    private static void waitFor(int port, Process process) throws Exception {
        // Polls every 200 ms for up to 60 seconds. It fails early if the process has died, with
        // the server log in the message.
        for (long until = System.currentTimeMillis() + 60_000; ; ) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > until || !process.isAlive())
                    throw new IllegalStateException("a stand-in did not start: " + Files.readString(LOG));
                Thread.sleep(200);
            }
        }
    }

    /** The server's content and the files beside it as in stubs/. */
    static void reset() throws IOException {
        if (Files.exists(CONTENT))
            try (Stream<Path> old = Files.walk(CONTENT)) {
                // Reverse order puts children before their parents, so each folder is empty when
                // it is deleted.
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        copy(STUBS.resolve("content"), CONTENT);
        for (String name : new String[] {"categories.txt", "history.txt", "notifications.xml"})
            Files.copy(STUBS.resolve(name), COPY.resolve(name), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copies a folder, as the catalogue on a device or the server's content. */
    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Resolving the string form keeps the call valid even where the two paths belong
                // to different file systems.
                Path target = to.resolve(from.relativize(f).toString());
                // Files.walk yields a folder before its contents, so each target folder exists
                // before files are copied into it.
                if (Files.isDirectory(f))
                    Files.createDirectories(target);
                else
                    Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Returns the whole log since the server started; callers cut off what earlier tests wrote.
     */
    static String log() throws IOException {
        return Files.readString(LOG);
    }
}

/*
 * Wraps one shared OkHttpClient to run GET and POST requests, optionally through an HTTP proxy
 * taken from the https.proxyHost and https.proxyPort system properties, with Basic credentials set
 * through setProxyCredentials. The client is built lazily by getClient and rebuilt after the
 * credentials change. Its DNS resolver runs each lookup on its own thread with a bounded wait and
 * caches results in a map that survives rebuilds. fetchStream and postSync return a ResponseStream
 * that owns the response body, which the caller must close. downloadFiles runs all its downloads
 * in parallel on OkHttp's dispatcher and blocks until they finish or one cancels the batch.
 */
package app.http;

import android.os.Build;

import com.renvorix.bolidproductcatalogue.Catalogueapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

/*
    Небольшая обёртка для okhttp. Позволяет выполнять GET и POST запросы, в том числе через
    HTTP прокси с базовой аутентификацией.
    Операции DNS выполняются в дополнительном потоке, результаты кэшируются.

 */

public final class HttpRequester {
    /**
     * Base type for request failures, so callers can catch proxy rejections together with other
     * request errors.
     */
    public static class RequestException extends Exception {
        public RequestException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }


    /**
     * Raised when the proxy answers 407, or rejects the tunnel or the supplied credentials.
     */
    public static class ProxyAuthException extends RequestException {
        public ProxyAuthException() {
            super("Proxy authorization required.", null);
        }
    }


    /**
     * The only instance; its monitor guards the client rebuild, the creation of calls and the DNS
     * cache.
     */
    private static final HttpRequester INSTANCE = new HttpRequester();

    /**
     * Overwritten from system properties on every loadProxySettings call, so these reflect the
     * last read and not a fixed configuration.
     */
    private String proxyHost = null;
    private int proxyPort = 0;
    /**
     * Set by setProxyCredentials and cleared at the start of rebuildClient; getClient rebuilds
     * while it is true.
     */
    private boolean configStale = false;

    private String proxyUser = null;
    private String proxyPassword = null;

    private OkHttpClient client;

    /**
     * Maps hostname to resolved addresses; entries are only added, so a host resolves once for the
     * life of the process.
     */
    private final HashMap<String, List<InetAddress>> dnsCache = new HashMap<String, List<InetAddress>>();



    /**
     * Re-reads both properties on each call and reports whether a usable port is set. A missing
     * port becomes -1, giving false; "8080" gives true; a non-numeric port makes parseInt throw
     * NumberFormatException.
     */
    private static boolean loadProxySettings() {
        INSTANCE.proxyHost = System.getProperty("https.proxyHost");

        String strPort = System.getProperty("https.proxyPort");

        if (strPort == null) {
            strPort = "-1";
        }

        INSTANCE.proxyPort = Integer.parseInt(strPort);

        return (INSTANCE.proxyPort > 0);
    }

    private HttpRequester() {

    }


    /**
     * Re-reads the properties, so a change to them is seen here immediately, even before the
     * client is rebuilt.
     */
    public static String getProxyHost() {
        return loadProxySettings() ? INSTANCE.proxyHost : null;
    }

    public static int getProxyPort() {
        return loadProxySettings() ? INSTANCE.proxyPort : -1;
    }

    /**
     * Replaces the client with one built from the current proxy properties and credentials. Calls
     * created earlier keep the old client. Locking INSTANCE keeps two threads from building at
     * once.
     */
    private void rebuildClient() {
        synchronized (INSTANCE) {

            configStale = false;
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder
                    .connectTimeout(6, TimeUnit.SECONDS)
                    .writeTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(6, TimeUnit.SECONDS)
                    .cache(null)
                    .addInterceptor(new Interceptor() {
                                // header() replaces any User-Agent the request already had, so
                                // every request carries the app identifier, the device id and a
                                // fixed numeric suffix.
                                public Response intercept(Chain chain) throws IOException {

                                    Request newRequest = chain.request()
                                            .newBuilder()
                                            .header("User-Agent", "com.example.catalogapp_" + Catalogueapp.getDeviceUid() + "_" + String.valueOf(720935))
                                            .build();
                                    return chain.proceed(newRequest);
                                }
                            }
                    )
                    .dns(new Dns() {
                             @Override
                             public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
                                 // The cache is checked under the lock, but the lookup itself runs
                                 // outside it, so a slow host does not block lookups of others.
                                 // Two threads missing the same host may both resolve it; the
                                 // later put wins.
                                 synchronized (INSTANCE) {
                                     final List<InetAddress> entry = dnsCache.get(hostname);
                                     if (entry != null) return entry;
                                 }

                                 // A one-element array lets the anonymous Runnable hand its result
                                 // back, because captured locals must be effectively final.
                                 final Object[] addresses = new Object[1];

                                 //noinspection ConstantConditions
                                 addresses[0] = null;

                                 // A separate thread lets the wait be capped by join, whatever
                                 // timeout the system resolver would apply.
                                 Thread lookupThread = new Thread(new Runnable() {
                                     public void run() {
                                         try {
                                             addresses[0] = InetAddress.getAllByName(hostname);
                                         } catch (Throwable withoutDns) {
                                             addresses[0] = null;
                                         }
                                     }
                                 });
                                 lookupThread.setName("DNS lookup thread");
                                 lookupThread.start();

                                 try {
                                     // If the lookup has not finished after 8000 ms, the slot is
                                     // still null and the host is reported unknown. The thread
                                     // keeps running, and its late result is not cached.
                                     lookupThread.join(8000);

                                     // instanceof is false for null, so both a failed lookup and a
                                     // timed-out one take the else branch.
                                     if (addresses[0] instanceof InetAddress[]) {
                                         final List<InetAddress> addrList = Arrays.asList((InetAddress[]) addresses[0]);
                                         synchronized (INSTANCE) {
                                             dnsCache.put(hostname, addrList);
                                         }
                                         return addrList;
                                     } else {
                                         throw new UnknownHostException(hostname);
                                     }
                                 } catch (Throwable e) {
                                     // Any other failure, including an interrupt during join, is
                                     // reported as UnknownHostException, which OkHttp treats as a
                                     // failed connection.
                                     throw new UnknownHostException(hostname);
                                 }
                             }
                         }
                    );


            if (loadProxySettings()) {

                // getProxyHost and getProxyPort read the properties again here. The proxy is set
                // only when the port is positive; otherwise the builder keeps OkHttp's default
                // proxy selection.
                builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(getProxyHost(), getProxyPort())));

                // With no credentials, no authenticator is installed, and a proxy 407 reaches the
                // callers unanswered.
                if(proxyUser != null) {
                    builder.proxyAuthenticator(
                            new Authenticator() {
                                // OkHttp calls this after a 407 from the proxy, and the same
                                // request is retried with a Basic Proxy-Authorization header. A 407
                                // to a request that already carried it means the credentials are
                                // wrong: null gives up, which the callers turn into
                                // ProxyAuthException.
                                public Request authenticate(Route route, Response response) {
                                    if (response.request().header("Proxy-Authorization") != null)
                                        return null;
                                    // Credentials.basic builds the "Basic " header value from
                                    // user:password encoded in Base64.
                                    String authToken = Credentials.basic(proxyUser, proxyPassword);

                                    return response.request().newBuilder()
                                            .header("Proxy-Authorization", authToken)
                                            .build();

                                }
                            }
                    );
                }
            }

            client = builder.build();
        }
    }


    /**
     * Not synchronized itself. The static request methods call it inside synchronized(INSTANCE),
     * and rebuildClient takes the same lock, so a rebuild cannot interleave with creating a call.
     */
    public OkHttpClient getClient() {

        if(client == null || configStale) {
            rebuildClient();
        }

        return client;
    }

                           
    /**
     * The new values take effect only on the next getClient call, which rebuilds the client. The
     * DNS cache is kept.
     */
    public static void setProxyCredentials(String user, String password) {
        INSTANCE.proxyUser = user;
        INSTANCE.proxyPassword = password;

        INSTANCE.configStale = true;
    }

    /**
     * Blocks until the response headers arrive. On success the caller owns the returned stream and
     * must close it to release the connection.
     */
    public static ResponseStream fetchStream(URL url, boolean disableCompression) throws ProxyAuthException, IOException, InterruptedException {
        final Request.Builder reqBuilder = new Request.Builder().url(url).get();

        if(disableCompression) {
            // Without this header OkHttp asks for gzip and unzips it transparently. Identity keeps
            // the body as the server sent it, so contentLength matches the bytes read.
            reqBuilder.addHeader("Accept-Encoding", "identity");
        }
        final Request request = reqBuilder.build();

        final Call call;

        // Creating the call under the lock binds it to the client current at that moment, even if
        // a rebuild follows.
        synchronized (INSTANCE) {
            call = INSTANCE.getClient().newCall(request);
        }

        final Response response;
        try {
            response = call.execute();
        } catch (IOException e) {
            // An https proxy answers 407 to the tunnel, and OkHttp reports that only as this message.
            if ("Failed to authenticate with proxy".equals(e.getMessage()))
                throw new ProxyAuthException();
            throw e;
        }

        // The body is not read here; it is passed on unconsumed inside ResponseStream.
        if(response.isSuccessful()) {
            final ResponseBody body;

            try {
                body = response.body();

                if(body == null) {
                    throw new IOException(String.format("Ответ на запрос «%s %s» не содержит тела ответа", call.request().method(), call.request().url().toString()));
                }

            } catch (Exception e) {
                // An exception raised while the call has been cancelled is reported as
                // InterruptedException rather than as an I/O error.
                if(call.isCanceled()) {
                    throw new InterruptedException();
                } else {
                    throw e;
                }
            }

            return new ResponseStream(body);
        } else {
            // The status code was already parsed, so closing first only releases the connection
            // and does not affect response.code().
            response.close();
            // A plain HTTP proxy's 407 arrives as a normal response, either when no authenticator
            // is installed or after the authenticator gave up.
            if (response.code() == 407) {
                throw new ProxyAuthException();
            } else {
                throw new IOException(String.format("Не удалось выполнить запрос «%s %s», сервер вернул код состояния: %d.", call.request().method(), call.request().url().toString(), response.code()));
            }
        }

    }


    /**
     * Returns at once. The callback runs on an OkHttp dispatcher thread and must close the
     * response itself. MediaType.get throws IllegalArgumentException on a malformed media type.
     */
    public static void postAsync(URL url, String mediaType, byte[] data, Callback callback) {
        final RequestBody body = RequestBody.create(MediaType.get(mediaType), data);

        final Request request = new Request.Builder().url(url).post(body).build();

        final Call call;

        synchronized (INSTANCE) {
            call = INSTANCE.getClient().newCall(request);
        }
        call.enqueue(callback);
    }



    /**
     * With async true the POST is fire-and-forget: the response is closed unread, failures are
     * dropped and null is returned. Otherwise it blocks and returns the body stream, as
     * fetchStream does.
     */
    public static ResponseStream postSync(URL url, String mediaType, byte[] data, boolean async) throws ProxyAuthException, IOException, InterruptedException {
        final RequestBody body = RequestBody.create(MediaType.get(mediaType), data);

        final Request request = new Request.Builder().url(url).post(body).build();

        final Call call;

        synchronized (INSTANCE) {
            call = INSTANCE.getClient().newCall(request);
        }

        if(async) {

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {}

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            });

            return null;
        }

        // Unlike fetchStream, an IOException from execute is not mapped to ProxyAuthException
        // here; it propagates as thrown.
        final Response response = call.execute();

        final ResponseBody responseBody;

        try {
            if (!response.isSuccessful()) {
                response.close();
                if (response.code() == 407) {
                    throw new ProxyAuthException();
                } else {
                    throw new IOException(String.format("Не удалось выполнить запрос «%s %s», сервер вернул код состояния: %d.", call.request().method(), call.request().url().toString(), response.code()));
                }
            }

            try {
                responseBody = response.body();

                if (responseBody == null) {
                    throw new IOException(String.format("Ответ на запрос «%s %s» не содержит тела ответа", call.request().method(), call.request().url().toString()));
                }
            } catch (Exception e) {
                if (call.isCanceled()) {
                    throw new InterruptedException();
                } else {
                    throw e;
                }
            }
        }catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }

        return new ResponseStream(responseBody);
    }


    /**
     * The arrays are parallel, one entry per file. An md5s entry may be null to skip verification,
     * and approxSizes may be null. The calling thread prepares the files, enqueues every request,
     * then waits on a latch.
     */
    public static void downloadFiles(final URL[] urls, final File[] files, final String[] md5s, final long[] approxSizes, final IoUtils.ProgressListener listener, final boolean cancelOnError) throws IoUtils.ReadException, IoUtils.StreamException, IoUtils.WriteException, ProxyAuthException, IOException, InterruptedException {
        if(urls.length != files.length) {
            throw new IllegalArgumentException("Inconsistent arrays length");
        }
        if(files.length != md5s.length) {
            throw new IllegalArgumentException("Inconsistent arrays length");
        }

        if(approxSizes != null && approxSizes.length != files.length) {
            throw new IllegalArgumentException("Inconsistent arrays length");
        }

        // One slot shared by all callbacks; a later failure overwrites an earlier one, so only the
        // last recorded error is thrown.
        final Exception[] errors = new Exception[1];
        errors[0] = null;

        // Captured so callbacks on dispatcher threads can interrupt this thread's latch.await and
        // cancel the wait.
        final Thread downloadThread = Thread.currentThread();

        final OkHttpClient client = INSTANCE.getClient();

        // One count per URL. Each success counts down, and so do failures when cancelOnError is
        // false; a 407 never does, it interrupts instead.
        final CountDownLatch latch = new CountDownLatch(urls.length);

        // Merges the progress of all parallel downloads into one running total. Calls are
        // serialized on the caller's listener because several dispatcher threads report at once.
        final IoUtils.ProgressListener combinedListener = (listener == null) ? null : new IoUtils.ProgressListener() {
            long progress = 0;
            public void onTotalBytes(long bytes) {
                synchronized (listener) {

                    // A positive value passed to onTotalBytes is also added to the total. Failure
                    // paths use this to count a failed file's approxSize as done. Example:
                    // progress 100 and a failure with approxSize 200 gives onTotalBytes(200) then
                    // onProgress(300). The -1 used when sizes are absent is forwarded but not
                    // added.
                    if(bytes > 0) {
                        progress += bytes;
                    }

                    listener.onTotalBytes(bytes);
                    listener.onProgress(progress);
                }
            }

            public void onProgress(long delta) {
                synchronized (listener) {
                    progress += delta;
                    listener.onProgress(progress);
                }
            }
        };

        for (int i = 0; i < urls.length; ++i) {
            final File file = files[i];

            boolean pathNotCreated = false;

            // An existing file is deleted and a missing parent directory created. Either step
            // failing stops the method with WriteException before this file's request is sent.
            if (!file.exists()) {
                if (!file.getParentFile().exists()) {
                    if (!file.getParentFile().mkdirs()) {
                        pathNotCreated = true;
                    }
                }
            } else if (!file.delete()) {
                pathNotCreated = true;
            }

            if(pathNotCreated) {
                throw new IoUtils.WriteException(new IOException("Не удалось создать пути к файлам на устройстве хранения"));
            }

            final String md5 = md5s[i];
            // -1 marks an unknown size when no approximate sizes were given.
            final long approxSize = (approxSizes != null) ? approxSizes[i] : -1;

            final Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(urls[i]);
            reqBuilder.get();

            final Call call = client.newCall(reqBuilder.build());

            call.enqueue(new Callback() {

                // Network-level failure. With cancelOnError the latch is not released; the waiting
                // thread is interrupted instead. Otherwise the file's approximate size is reported
                // as done and the latch released.
                public void onFailure(Call call, IOException ex) {
                    errors[0] = ex;

                    if(cancelOnError) {
                        Thread.currentThread().interrupt();
                        downloadThread.interrupt();
                    } else if(combinedListener != null) {
                        combinedListener.onTotalBytes(approxSize);
                    }

                    latch.countDown();
                }

                public void onResponse(Call call, final Response response) throws IOException {
                    {
                        if (response.isSuccessful()) {
                            OutputStream out = null;
                            InputStream in = null;

                            try {
                                // MD5 is a standard algorithm. Its absence is treated as fatal: it
                                // is wrapped unchecked rather than recorded as a download error.
                                MessageDigest digest = MessageDigest.getInstance("MD5");

                                // Счётчик уменьшается после закрытия потоков, при отмене загрузки — не уменьшается
                                boolean releaseLatch = false;

                                try {
                                    // Both branches create the file, or truncate it if it
                                    // reappeared after the delete above.
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        out = Files.newOutputStream(file.toPath());
                                    } else {
                                        out = new FileOutputStream(file);
                                    }

                                    ResponseBody body = response.body();

                                    // The return still runs the finally block, which closes the
                                    // output. releaseLatch stays false there, so the latch is
                                    // released at most once, by the explicit countDown.
                                    if (body == null) {
                                        errors[0] = new IOException(String.format("Ответ на запрос «%s %s» не содержит тела ответа", call.request().method(), call.request().url().toString()));

                                        if (cancelOnError) {
                                            Thread.currentThread().interrupt();
                                            downloadThread.interrupt();
                                        } else if (combinedListener != null) {
                                            combinedListener.onTotalBytes(approxSize);
                                        }

                                        if (!cancelOnError) {
                                            latch.countDown();
                                        }

                                        return;
                                    }

                                    in = body.byteStream();


                                    // When an MD5 is expected, DigestInputStream feeds every byte
                                    // passing through the copy into digest, so no second pass over
                                    // the file is needed.
                                    IoUtils.copy(md5 != null ? new DigestInputStream(in, digest) : in, out, combinedListener);

                                    if (md5 != null) {
                                        byte[] digestData = digest.digest();
                                        StringBuilder fingerprint = new StringBuilder();

                                        // Each byte becomes two lowercase hex digits, e.g. 0x0A
                                        // gives "0a", so a 16-byte digest yields 32 characters.
                                        // The comparison is case-sensitive, so expected values
                                        // must be lowercase.
                                        for (byte b : digestData) {
                                            fingerprint.append(String.format("%02x", b));
                                        }

                                        if (!fingerprint.toString().equals(md5)) {
                                            // A checksum mismatch is caught just below and
                                            // recorded like any other failure; the written file is
                                            // left in place.
                                            throw new IoUtils.StreamException(null);
                                        }
                                    }

                                    releaseLatch = true;

                                } catch (Exception e) {
                                    // Any failure while writing or verifying lands here and is
                                    // recorded. In cancel mode the latch stays held and the wait
                                    // ends by interrupt.
                                    errors[0] = e;

                                    if (cancelOnError) {
                                        Thread.currentThread().interrupt();
                                        downloadThread.interrupt();
                                    } else if (combinedListener != null) {
                                        combinedListener.onTotalBytes(approxSize);
                                    }

                                    releaseLatch = !cancelOnError;

                                } finally {
                                    if (out != null) {
                                        try {
                                            out.close();
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                    if (in != null) {
                                        try {
                                            in.close();
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                    if (releaseLatch) {
                                        latch.countDown();
                                    }
                                }

                            } catch (NoSuchAlgorithmException e) {
                                throw new RuntimeException(e);
                            }
                        } else {
                            // A 407 cancels the whole batch even when cancelOnError is false,
                            // because the other downloads through the same proxy would be rejected
                            // too. This branch does not report progress for the file.
                            response.close();
                            if (response.code() == 407) {
                                errors[0] = new ProxyAuthException();
                                Thread.currentThread().interrupt();
                                downloadThread.interrupt();
                            } else {
                                // Recorded before the count down, so the waiting caller sees the
                                // failure; an exception thrown here would only reach OkHttp's log.
                                errors[0] = new IOException(String.format("Не удалось выполнить запрос «%s %s», сервер вернул код состояния: %d.", call.request().method(), call.request().url().toString(), response.code()));
                                latch.countDown();
                            }
                        }
                    }
                }
            });
        }

        // Ends normally when every count is released, or through an interrupt from a callback or
        // from outside.
        try {
            latch.await();
        } catch (InterruptedException e) {
            // No recorded error means the interrupt came from outside; the flag is restored and
            // the interrupt propagated.
            if (errors[0] == null) {
                Thread.currentThread().interrupt();
                throw e;
            } else if (errors[0] instanceof InterruptedException) {
                throw (InterruptedException) errors[0];
            } else if(errors[0] instanceof ProxyAuthException) {
                throw (ProxyAuthException) errors[0];
            } else if (errors[0] instanceof IoUtils.ReadException) {
                throw (IoUtils.ReadException) errors[0];
            } else if (errors[0] instanceof IoUtils.WriteException) {
                throw (IoUtils.WriteException) errors[0];
            } else if (errors[0] instanceof IOException) {
                throw (IOException) errors[0];
            } else if (errors[0] instanceof IoUtils.StreamException) {
                throw (IoUtils.StreamException) errors[0];
            } else {
                throw new RuntimeException(errors[0]);
            }
        }

        // Reached when all counts were released. In non-cancelling mode a file may still have
        // failed, so the recorded error is rethrown with the same type order as above.
        if (errors[0] != null) {
            if (errors[0] instanceof InterruptedException) {
                throw (InterruptedException) errors[0];
            } else if (errors[0] instanceof ProxyAuthException) {
                throw (ProxyAuthException) errors[0];
            } else if (errors[0] instanceof IoUtils.ReadException) {
                throw (IoUtils.ReadException) errors[0];
            } else if (errors[0] instanceof IoUtils.WriteException) {
                throw (IoUtils.WriteException) errors[0];
            } else if (errors[0] instanceof IOException) {
                throw (IOException) errors[0];
            } else if (errors[0] instanceof IoUtils.StreamException) {
                throw (IoUtils.StreamException) errors[0];
            } else {
                throw new RuntimeException(errors[0]);
            }
        }
    }



    /**
     * Forwards reads to the body's byte stream. Closing closes both the stream and the
     * ResponseBody, which frees the connection. The constructor is private, so only this class
     * creates instances, always from a non-null body.
     */
    public static class ResponseStream extends InputStream {
        private final ResponseBody body;
        private final InputStream stream;

        public long contentLength() {
            // OkHttp returns -1 when the length is unknown, e.g. for a chunked response.
            return body.contentLength();
        }

        private ResponseStream(ResponseBody body) {
            this.body = body;
            this.stream = body.byteStream();
        }

        public int available() throws IOException {
            return stream.available();
        }

        public void close() throws IOException{
            stream.close();
            body.close();
        }

        /**
         * Synchronized only to match InputStream's own declaration; the actual mark support is the
         * underlying stream's.
         */
        public synchronized void mark(int readlimit) {
            stream.mark(readlimit);
        }

        public boolean markSupported() {
            return stream.markSupported();
        }

        public int read(byte[] buffer, int start, int length) throws IOException {
            return stream.read(buffer, start, length);
        }

        public int read() throws IOException {
            return stream.read();
        }

        public int read(byte[] buffer) throws IOException {
            return stream.read(buffer);
        }

        @Override
        public synchronized void reset() throws IOException {
            stream.reset();
        }

        @Override
        public long skip(long cnt) throws IOException {
            return stream.skip(cnt);
        }
    }


}

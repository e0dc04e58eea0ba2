/*
 * Stand-in for an HTTPS proxy that asks for credentials (run: java -Djdk.net.hosts.file=stubs/hosts
 * stubs/ProxyServer.java <port> <user:password>). It answers CONNECT on 127.0.0.1 with 407 until the
 * request carries those credentials as Basic Proxy-Authorization, then tunnels the bytes to the
 * requested host and port.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ProxyServer {
    public static void main(String[] args) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString(args[1].getBytes(StandardCharsets.UTF_8));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("proxy: listening on 127.0.0.1:" + args[0]);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client, expected)).start();
            }
        }
    }

    static void serve(Socket client, String expected) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String[] head = readHead(in).split("\r\n");
            boolean allowed = false;
            for (String line : head)
                if (line.regionMatches(true, 0, "Proxy-Authorization:", 0, 20) && line.substring(20).trim().equals(expected))
                    allowed = true;
            String[] request = head[0].split(" ");
            // Any method other than CONNECT gets the same 407, even with the right credentials,
            // where a general HTTP proxy would forward plain requests.
            if (!request[0].equals("CONNECT") || !allowed) {
                System.out.println("proxy: " + head[0] + " refused, credentials needed");
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
                        + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            String host = request[1].substring(0, request[1].lastIndexOf(':'));
            try (Socket target = new Socket(host, Integer.parseInt(request[1].substring(request[1].lastIndexOf(':') + 1)))) {
                System.out.println("proxy: " + head[0] + " tunnelled");
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread back = new Thread(() -> pipe(target, c));
                back.start();
                pipe(c, target);
                back.join();
            }
        } catch (Exception e) {
            System.out.println("proxy: " + e);
        }
    }

    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
                break;
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}

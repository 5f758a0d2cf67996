// Stand-in for the two servers that the library talks to and that can't be had here, on one loopback
// port that this JVM reaches as its HTTP and HTTPS proxy (no change to the library's URLs):
// - download.example: /jump/<code> answers 302 to /awp_core.apk on the same host, which serves the
//   given core's bytes from the offset of the request's Range header (206), or whole (200) while
//   rangeIgnored is set, or 404 when no core is given;
// - ping.example: a CONNECT tunnel speaking TLS with the self-signed certificate of stubs/ping.p12,
//   which keeps each POST body (the start report) for the caller and answers 200.
// Creating it points the JVM's proxy settings and its default HTTPS trust at it; closing it clears the proxies.
package servers;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer implements AutoCloseable {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** The paths that download.example was asked for, in order. */
    public final List<String> downloads = new CopyOnWriteArrayList<>();
    /** The bodies posted to ping.example. */
    public final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    /** Whether download.example answers a Range with the whole core, as some servers do. */
    public volatile boolean rangeIgnored;

    private final byte[] core;
    private final SSLContext tls;
    private final ServerSocket serverSocket;

    public StandInServer(byte[] core) throws Exception {
        this.core = core;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/ping.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String host = serverSocket.getInetAddress().getHostAddress();
        String port = String.valueOf(serverSocket.getLocalPort());
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", host);
            System.setProperty(scheme + ".proxyPort", port);
        }
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket socket) {
        try (Socket closing = socket) {
            handle(socket);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String[] request = readLine(in).split(" ");
        int contentLength = 0;
        int offset = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            String name = header.toLowerCase(Locale.ROOT);
            if (name.startsWith("content-length:")) {
                contentLength = Integer.parseInt(header.substring(15).trim());
            } else if (name.startsWith("range: bytes=")) {
                offset = Integer.parseInt(header.substring(13, header.indexOf('-')));
            }
        }
        if (request[0].equals("CONNECT")) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            SSLSocket tlsSocket = (SSLSocket) tls.getSocketFactory().createSocket(socket, request[1].split(":")[0], socket.getPort(), true);
            tlsSocket.setUseClientMode(false);
            handle(tlsSocket);
            return;
        }
        String path = URI.create(request[1]).getPath();
        if (request[0].equals("POST")) {
            byte[] body = new byte[contentLength];
            new DataInputStream(in).readFully(body);
            reports.add(new String(body, StandardCharsets.UTF_8));
            respond(out, "200 OK", "", new byte[0], 0);
            return;
        }
        downloads.add(path);
        if (path.startsWith("/jump/")) {
            respond(out, "302 Found", "Location: http://download.example/awp_core.apk\r\n", new byte[0], 0);
        } else if (path.equals("/awp_core.apk") && core != null && rangeIgnored) {
            respond(out, "200 OK", "", core, 0);
        } else if (path.equals("/awp_core.apk") && core != null) {
            String range = "Content-Range: bytes " + offset + "-" + (core.length - 1) + "/" + core.length + "\r\n";
            respond(out, "206 Partial Content", range, core, offset);
        } else {
            respond(out, "404 Not Found", "", new byte[0], 0);
        }
    }

    private static void respond(OutputStream out, String status, String headers, byte[] body, int offset) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + (body.length - offset) + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body, offset, body.length - offset);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (String scheme : new String[] {"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
    }
}

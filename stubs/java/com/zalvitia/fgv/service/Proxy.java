/*
 * Stand-in for the app's native proxy engine (in the real app a native library behind this
 * class). It is a small, real HTTP proxy written in plain Java:
 *  - listens on 127.0.0.1 on an ephemeral port, or on all interfaces on the given port in
 *    public mode (PublicProxyOnPort: "proxy server for other devices");
 *  - forwards plain HTTP requests (absolute URI -> origin form, one request per connection,
 *    "Connection: close") and CONNECT tunnels (bidirectional relay).
 *
 * Setting: system property "fgv.hosts" points host names at other addresses instead of DNS:
 *     -Dfgv.hosts=homepage.example=127.0.0.1:18080,m.homepage.example=127.0.0.1:18080,updates.example=127.0.0.1:18080
 * Format: comma-separated "name=address:port" or "name=address" (then the request's port is kept);
 * names match case-insensitively. It is read for each connection. Other hosts are reached directly.
 */
package com.zalvitia.fgv.service;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Proxy {
    public static final String HOSTS_PROPERTY = "fgv.hosts";

    public enum eServiceStatus { Stopped, Starting, Ready, Error }

    private static final Proxy INSTANCE = new Proxy();
    private static volatile String sCfIpCache = "{}";

    private volatile eServiceStatus mStatus = eServiceStatus.Stopped;
    private ServerSocket mServer;
    private int mGeneration = 0; // bumped by each launch and stop; an older listen thread gives up
    private boolean mPublic = false;
    private int mPublicPort = 0;
    private String mClientId = "", mAppVersion = "";

    public static Proxy getInstance() {
        return INSTANCE;
    }

    public static void NativeSetCfIpCache(String json) {
        sCfIpCache = json == null ? "" : json;
    }

    public static String NativeGetCfIpCache() {
        return sCfIpCache;
    }

    public synchronized void NativeSetClientInfo(String clientId, String appVersion) {
        mClientId = clientId;
        mAppVersion = appVersion;
    }

    public synchronized String NativeGetLocalPort() {
        return String.valueOf(mServer == null ? 0 : mServer.getLocalPort());
    }

    public eServiceStatus getStatus() {
        return mStatus;
    }

    public synchronized void PublicProxyOnPort(int port) {
        mPublic = true;
        mPublicPort = port;
    }

    public synchronized void PublicProxyOff() {
        mPublic = false;
    }

    public synchronized void launchProxyThread() {
        mStatus = eServiceStatus.Starting;
        final boolean pub = mPublic;
        final int port = pub ? mPublicPort : 0;
        final int gen = ++mGeneration;
        Thread t = new Thread(() -> listen(gen, pub, port), "proxy-listen");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stopProxy() {
        closeQuietly(mServer);
        mServer = null;
        mGeneration++;
        mStatus = eServiceStatus.Stopped;
    }

    private void listen(int gen, boolean pub, int port) {
        ServerSocket server;
        synchronized (this) {
            if (gen != mGeneration) return; // stopped or relaunched before it began
            try {
                server = new ServerSocket();
                server.setReuseAddress(true);
                server.bind(pub ? new InetSocketAddress(port)
                        : new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            } catch (IOException e) {
                mStatus = eServiceStatus.Error;
                return;
            }
            mServer = server;
            mStatus = eServiceStatus.Ready;
        }
        try {
            while (true) {
                final Socket client = server.accept();
                Thread t = new Thread(() -> serve(client), "proxy-conn");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed by stopProxy (or a later launch replaced it)
        }
    }

    private void serve(Socket client) {
        Socket upstream = null;
        try {
            InputStream cin = new BufferedInputStream(client.getInputStream());
            OutputStream cout = client.getOutputStream();
            List<String> head = readHead(cin);
            if (head == null) return;
            String[] req = head.get(0).split(" ");
            if (req.length != 3) {
                cout.write("HTTP/1.1 400 Bad Request\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            boolean connect = req[0].equalsIgnoreCase("CONNECT");
            String host;
            int port;
            String target;
            if (connect) {
                int colon = req[1].lastIndexOf(':');
                host = req[1].substring(0, colon);
                port = Integer.parseInt(req[1].substring(colon + 1));
                target = null;
            } else {
                URI uri = new URI(req[1]);
                host = uri.getHost();
                if (host == null) throw new IOException("not an absolute URI: " + req[1]);
                port = uri.getPort() < 0 ? 80 : uri.getPort();
                target = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                if (uri.getRawQuery() != null) target += "?" + uri.getRawQuery();
            }
            upstream = new Socket(java.net.Proxy.NO_PROXY);
            try {
                upstream.connect(resolve(host, port), 10000);
            } catch (IOException e) {
                cout.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            InputStream uin = new BufferedInputStream(upstream.getInputStream());
            OutputStream uout = upstream.getOutputStream();
            if (connect) {
                cout.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                cout.flush();
            } else {
                head.set(0, req[0] + " " + target + " " + req[2]);
                writeHead(uout, head);
            }
            pump(cin, uout, upstream); // request body / tunnel data
            if (!connect) {
                List<String> resp = readHead(uin);
                if (resp == null) return;
                writeHead(cout, resp);
            }
            pump(uin, cout, null).join();
        } catch (Exception e) {
            // connection dropped or malformed request: just close it
        } finally {
            closeQuietly(upstream);
            closeQuietly(client);
        }
    }

    /** Looks the host up in the "fgv.hosts" setting; unmapped hosts are resolved normally. */
    static InetSocketAddress resolve(String host, int port) {
        String map = System.getProperty(HOSTS_PROPERTY, "");
        for (String entry : map.split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0 && entry.substring(0, eq).trim().equalsIgnoreCase(host)) {
                String to = entry.substring(eq + 1).trim();
                int colon = to.lastIndexOf(':');
                if (colon < 0) return new InetSocketAddress(to, port);
                return new InetSocketAddress(to.substring(0, colon), Integer.parseInt(to.substring(colon + 1)));
            }
        }
        return new InetSocketAddress(host, port);
    }

    /** Reads a request/response head up to the empty line; null on end of stream. */
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                int n = sb.length();
                String line = (n > 0 && sb.charAt(n - 1) == '\r') ? sb.substring(0, n - 1) : sb.toString();
                sb.setLength(0);
                if (line.isEmpty()) return lines.isEmpty() ? null : lines;
                lines.add(line);
            } else sb.append((char) c);
        }
        return null;
    }

    /** Writes the head without hop-by-hop connection headers, adding "Connection: close". */
    private static void writeHead(OutputStream out, List<String> head) throws IOException {
        StringBuilder sb = new StringBuilder(head.get(0)).append("\r\n");
        for (String h : head.subList(1, head.size())) {
            String name = h.substring(0, Math.max(h.indexOf(':'), 0)).trim().toLowerCase();
            if (name.equals("connection") || name.equals("proxy-connection")
                    || name.equals("keep-alive") || name.equals("proxy-authorization")) continue;
            sb.append(h).append("\r\n");
        }
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Copies in to out on a new thread until end of stream; then half-closes toShutdown. */
    private static Thread pump(final InputStream in, final OutputStream out, final Socket toShutdown) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[16384];
            int n;
            try {
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                    out.flush();
                }
                if (toShutdown != null) toShutdown.shutdownOutput();
            } catch (IOException e) {
                // other side closed
            }
        }, "proxy-pump");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}

/*
 * Stand-in for the app's servers (homepage, update file, streams): a small HTTP/1.1 file server
 * on 127.0.0.1 serving a folder (stubs/www). GET and HEAD, Content-Type by extension, byte ranges
 * (206 / 416), 404 for missing files, index.htm / index.html for directories, one request per
 * connection ("Connection: close"). Paths cannot leave the root. Given a TLS context, it serves
 * HTTPS instead (the update host).
 *
 * Standalone: java stubs.WebServer <root dir> <port>      (port 0 = ephemeral)
 * Point the app's host names at it with the proxy stand-in's "fgv.hosts" setting.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class WebServer {
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("htm", "text/html; charset=utf-8");
        TYPES.put("html", "text/html; charset=utf-8");
        TYPES.put("txt", "text/plain; charset=utf-8");
        // .php files are sent as plain text and are not run, so a page that depends on server-side
        // code returns its source here.
        TYPES.put("php", "text/plain; charset=utf-8");
        TYPES.put("css", "text/css");
        TYPES.put("js", "application/javascript");
        TYPES.put("json", "application/json");
        TYPES.put("png", "image/png");
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("gif", "image/gif");
        TYPES.put("m3u8", "application/vnd.apple.mpegurl");
        TYPES.put("ts", "video/mp2t");
        TYPES.put("mp4", "video/mp4");
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("aac", "audio/aac");
        TYPES.put("apk", "application/vnd.android.package-archive");
    }

    private final File mRoot;
    private final int mPort;
    private final SSLContext mTls;
    private ServerSocket mServer;

    public WebServer(File root, int port) throws IOException {
        this(root, port, null);
    }

    public WebServer(File root, int port, SSLContext tls) throws IOException {
        mRoot = root.getCanonicalFile();
        mPort = port;
        mTls = tls;
    }

    public synchronized void start() throws IOException {
        mServer = mTls != null ? mTls.getServerSocketFactory().createServerSocket() : new ServerSocket();
        mServer.setReuseAddress(true);
        // Binds only the loopback address, so unlike a server reached over the network it accepts
        // connections from this machine alone.
        mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort));
        final ServerSocket server = mServer;
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    final Socket s = server.accept();
                    Thread c = new Thread(() -> handle(s), "web-conn");
                    c.setDaemon(true);
                    c.start();
                }
            } catch (IOException e) {
                // stopped
            }
        }, "web-listen");
        t.setDaemon(true);
        t.start();
    }

    public synchronized int getPort() {
        return mServer == null ? -1 : mServer.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (mServer != null) mServer.close();
        } catch (IOException e) {
            // already closed
        }
        mServer = null;
    }

    private void handle(Socket s) {
        try {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] req = readLine(in).split(" ");
            String range = null;
            String line;
            while (!(line = readLine(in)).isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range"))
                    range = line.substring(colon + 1).trim();
            }
            if (req.length != 3) {
                send(out, "400 Bad Request", null, 0, null);
                return;
            }
            boolean head = req[0].equals("HEAD");
            if (!head && !req[0].equals("GET")) {
                send(out, "405 Method Not Allowed", null, 0, "Allow: GET, HEAD\r\n");
                return;
            }
            File f = map(req[1]);
            if (f == null) {
                send(out, "404 Not Found", null, 0, null);
                return;
            }
            long len = f.length();
            long from = 0, to = len - 1;
            String status = "200 OK";
            String extra = "Accept-Ranges: bytes\r\n";
            // A Range naming several spans is ignored and the whole file goes out with 200, where
            // a full HTTP server may answer with a multipart/byteranges body; a range it cannot
            // parse is treated the same way.
            if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
                String spec = range.substring(6).trim();
                int dash = spec.indexOf('-');
                try {
                    String a = spec.substring(0, dash).trim(), b = spec.substring(dash + 1).trim();
                    if (a.isEmpty()) { // suffix: last b bytes
                        from = Math.max(0, len - Long.parseLong(b));
                    } else {
                        from = Long.parseLong(a);
                        if (!b.isEmpty()) to = Math.min(Long.parseLong(b), len - 1);
                    }
                    if (from >= len || from > to) {
                        send(out, "416 Range Not Satisfiable", null, 0, "Content-Range: bytes */" + len + "\r\n");
                        return;
                    }
                    status = "206 Partial Content";
                    extra += "Content-Range: bytes " + from + "-" + to + "/" + len + "\r\n";
                } catch (RuntimeException e) {
                    from = 0; // unparsable range: ignore it, send the whole file
                    to = len - 1;
                }
            }
            long count = to - from + 1;
            send(out, status, typeOf(f.getName()), count, extra);
            if (!head) {
                try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                    raf.seek(from);
                    byte[] buf = new byte[16384];
                    while (count > 0) {
                        int n = raf.read(buf, 0, (int) Math.min(buf.length, count));
                        if (n < 0) break;
                        out.write(buf, 0, n);
                        count -= n;
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            // client went away
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /** Maps a request target to a readable file under the root, or null. */
    private File map(String target) {
        String path;
        try {
            // Only the path selects the file and any query string is dropped, so, unlike a dynamic
            // server, the same file is returned whatever the query.
            path = new URI(target).getPath(); // decodes %xx; accepts absolute URIs as well
        } catch (Exception e) {
            return null;
        }
        if (path == null || !path.startsWith("/")) return null;
        try {
            File f = new File(mRoot, path).getCanonicalFile();
            if (!f.equals(mRoot) && !f.getPath().startsWith(mRoot.getPath() + File.separator)) return null;
            if (f.isDirectory()) {
                File idx = new File(f, "index.htm");
                f = idx.isFile() ? idx : new File(f, "index.html");
            }
            return f.isFile() && f.canRead() ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String typeOf(String name) {
        int dot = name.lastIndexOf('.');
        String t = dot < 0 ? null : TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return t == null ? "application/octet-stream" : t;
    }

    private static void send(OutputStream out, String status, String type, long length, String extra) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        if (type != null) sb.append("Content-Type: ").append(type).append("\r\n");
        sb.append("Content-Length: ").append(length).append("\r\n");
        if (extra != null) sb.append(extra);
        // Every reply closes the connection, so unlike a persistent HTTP/1.1 server each request
        // needs a connection of its own.
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        if (c < 0 && sb.length() == 0) throw new IOException("end of stream");
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "stubs/www");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
        WebServer server = new WebServer(root, port);
        server.start();
        System.out.println("Serving " + root.getCanonicalPath() + " on http://127.0.0.1:" + server.getPort() + "/");
        Thread.currentThread().join();
    }
}

/*
 * An embedded HTTP/1.1 server for the bridge. The constructor binds the listening socket, route()
 * registers handlers, and start() launches a daemon accept thread that hands each connection to a
 * cached pool of daemon threads. Each connection runs serve(), which repeats readRequest, dispatch
 * and writeResponse for keep-alive requests. It stops at EOF, when a close is requested, or when a
 * handler hijacks the socket. Routes are expected to be registered before start(), because worker
 * threads read the route list without locking.
 */
package dev.bririlor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Minimal embedded HTTP/1.1 server (JDK only). Just enough for an MCP POST
 * endpoint plus the WebSocket upgrade: keep-alive connections, fixed-size and
 * chunked request bodies, thread-pooled.
 */
public final class HttpCore implements AutoCloseable {

    /**
     * Applies to both Content-Length and chunked bodies: 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    private static final int MAX_BODY_BYTES = 8 * 1024 * 1024; // 8 MiB hard cap

    /**
     * One parsed request. It also carries the socket and the buffered streams, so a handler that
     * takes over the connection can keep reading and writing on it.
     */
    public static final class Request {
        public final String method;
        /** path without query string */
        public final String path;
        /** raw request target as sent */
        public final String target;
        /** query parameters */
        public final Map<String, String> query = new LinkedHashMap<>();
        /** headers, lowercased names */
        public final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * Stays empty when the request has neither Content-Length nor chunked encoding.
         */
        public byte[] body = new byte[0];

        final Socket socket;
        final InputStream in;
        final OutputStream out;

        Request(String method, String target, Socket socket, InputStream in, OutputStream out) {
            this.method = method;
            this.target = target;
            this.socket = socket;
            this.in = in;
            this.out = out;
            // Splits at the first '?'. For example, "/mcp?token=a%20b&x" gives path "/mcp" and
            // query {token="a b", x=""}. Keys and values are decoded separately, a repeated key
            // keeps its last value, and the empty pairs left by "&&" are skipped.
            int q = target.indexOf('?');
            this.path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(urlDecode(k), urlDecode(v));
                }
            }
        }

        public String header(String name) {
            // readRequest stores header names lowercased, so lookups here are case-insensitive.
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Body parsed as a JSON object ({} when empty). */
        public JsonObject bodyJson() {
            String s = bodyText().trim();
            // A body that is not a JSON object, such as an array, makes getAsJsonObject throw, and
            // malformed text throws from the parser. Unless the caller catches it, serve turns the
            // exception into a 500 response.
            return s.isEmpty() ? Json.obj() : JsonParser.parseString(s).getAsJsonObject();
        }

        public String param(String k, String def) {
            String v = query.get(k);
            return v == null ? def : v;
        }

        /** Remote socket address, or "?" when unknown. */
        public String remote() {
            return socket.getRemoteSocketAddress() == null ? "?" : socket.getRemoteSocketAddress().toString();
        }

        private static String urlDecode(String s) {
            try {
                // URLDecoder also turns '+' into a space. On a malformed escape such as "%zz" it
                // throws, and the raw text is kept instead.
                return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
            } catch (Exception e) {
                return s;
            }
        }
    }

    /**
     * A mutable response that a handler fills in and writeResponse serializes after the handler
     * returns. The setters return this so calls can be chained.
     */
    public static final class Response {
        public int status = 200;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];
        /** set by handlers that took over the socket (WebSocket upgrade) */
        public boolean hijacked = false;

        public Response status(int s) {
            this.status = s;
            return this;
        }

        public Response header(String k, String v) {
            headers.put(k, v);
            return this;
        }

        /**
         * text and json overwrite Content-Type. A header() call made afterwards with the same key
         * replaces that entry again.
         */
        public Response text(int status, String text) {
            this.status = status;
            this.body = text.getBytes(StandardCharsets.UTF_8);
            headers.put("Content-Type", "text/plain; charset=utf-8");
            return this;
        }

        public Response json(int status, JsonObject json) {
            this.status = status;
            this.body = json.toString().getBytes(StandardCharsets.UTF_8);
            headers.put("Content-Type", "application/json; charset=utf-8");
            return this;
        }
    }

    @FunctionalInterface
    public interface Handler {
        void handle(Request req, Response resp) throws Exception;
    }

    private final ServerSocket serverSocket;
    private final List<Route> routes = new ArrayList<>();
    private final AtomicInteger threadSeq = new AtomicInteger();
    /**
     * The cached pool runs one thread per concurrent connection. Daemon threads do not keep the
     * JVM alive, and the counter names them bririlor-http-1, bririlor-http-2, and so on.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "bririlor-http-" + threadSeq.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    /**
     * Volatile so that the accept thread sees a close() made from another thread.
     */
    private volatile boolean closed = false;

    private record Route(String method, String path, Handler h) {}

    public HttpCore(String host, int port) throws IOException {
        this.serverSocket = new ServerSocket();
        this.serverSocket.setReuseAddress(true);
        // Reuse-address must be set before bind. It lets a restart bind the port again while old
        // connections linger. The backlog of 64 caps queued connections. Because binding happens
        // here, a port that is already taken throws IOException from the constructor.
        this.serverSocket.bind(new InetSocketAddress(host, port), 64);
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void route(String method, String path, Handler h) {
        // Methods are uppercased when registered but compared against the request method exactly
        // as sent. "*" matches any method, and the first route that matches wins.
        routes.add(new Route(method.toUpperCase(Locale.ROOT), path, h));
    }

    public void start() {
        Thread t = new Thread(this::acceptLoop, "bririlor-accept");
        t.setDaemon(true);
        t.start();
    }

    /**
     * close() makes accept() throw, and the closed flag then ends the loop quietly. Other accept
     * errors are logged and the loop tries again, unless the server socket itself is closed.
     */
    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = serverSocket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (closed) return;
                BririLor.LOG.warn("[bririlor] accept failed: {}", e.toString());
                if (serverSocket.isClosed()) return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            // If a client stays idle for 120 seconds, during a request or between keep-alive
            // requests, the read throws SocketTimeoutException and the connection is closed.
            s.setSoTimeout(120_000);
            s.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(s.getInputStream(), 16 * 1024);
            OutputStream out = new BufferedOutputStream(s.getOutputStream(), 16 * 1024);
            // Serve sequential keep-alive requests until the client asks to close,
            // the stream ends, or a handler takes over the socket.
            try {
                while (true) {
                    Request req = readRequest(s, in, out);   // null on clean EOF
                    if (req == null) return;
                    Response resp = new Response();
                    try {
                        dispatch(req, resp);
                    } catch (Exception e) {
                        BririLor.LOG.warn("[bririlor] handler error {} {}", req.method, req.path, e);
                        // A fresh Response drops whatever the handler had partly set, including a
                        // hijacked flag, so the client receives a plain 500.
                        resp = new Response().text(500, "internal error: " + e);
                    }
                    // The protocol handler that took the socket served it to its end before
                    // returning, so the finally's flush and close only release it.
                    if (resp.hijacked) return; // socket was owned by a protocol handler
                    boolean close = wantsClose(req);
                    writeResponse(out, resp, close);
                    if (close) return;
                }
            } finally {
                // The flush can fail when the peer is gone, and the close still runs afterwards.
                try { out.flush(); } catch (IOException ignored) {}
                s.close();
            }
        } catch (SocketTimeoutException e) {
            try { s.close(); } catch (IOException ignored) {}
        } catch (IOException e) {
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    /** True when the client (or the request itself) asked to not keep the connection. */
    private static boolean wantsClose(Request r) {
        // HTTP/1.1 keeps the connection open by default. It closes only for a Connection header
        // containing "close" or an HTTP/1.0 request line, so an HTTP/1.0 client that sends
        // Connection: keep-alive still gets closed.
        String conn = r.header("connection");
        if (conn != null && conn.toLowerCase(Locale.ROOT).contains("close")) return true;
        return "HTTP/1.0".equals(r.header("x-http-version"));   // only on explicit HTTP/1.0
    }

    private void dispatch(Request req, Response resp) throws Exception {
        Route matched = null;
        for (Route r : routes) {
            // The path must match exactly, so "/mcp/" or "/MCP" falls through to the 404 response.
            if ((r.method.equals(req.method) || "*".equals(r.method)) && r.path.equals(req.path)) {
                matched = r;
                break;
            }
        }
        if (matched == null) {
            resp.text(404, "no route: " + req.method + " " + req.path);
            return;
        }
        matched.h.handle(req, resp);
    }

    /** Parses one request off the stream; null on clean EOF before a request line. */
    private Request readRequest(Socket socket, InputStream in, OutputStream out) throws IOException {
        String line;
        // skip blank lines between keep-alive requests
        do {
            // Each line is capped at 8 KiB. EOF before any request line returns null, so serve
            // exits without an error.
            line = readLine(in, 8 * 1024);
            if (line == null) return null;
        } while (line.isEmpty());
        // The line is split on single spaces: "POST /mcp HTTP/1.1" gives the method, the target
        // and the version. Only the first two parts are required.
        String[] parts = line.split(" ");
        if (parts.length < 2) throw new IOException("bad request line: " + line);
        Request req = new Request(parts[0], parts[1], socket, in, out);
        // The version is stored as a pseudo-header so that wantsClose can read it later.
        if (parts.length >= 3) req.headers.put("x-http-version", parts[2]);
        while (true) {
            String h = readLine(in, 8 * 1024);
            if (h == null) throw new IOException("eof in headers");
            if (h.isEmpty()) break;
            int c = h.indexOf(':');
            // Lines with no colon, or with a colon as the first character, are skipped. A repeated
            // header keeps its last value.
            if (c <= 0) continue;
            req.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
        }
        String te = req.header("transfer-encoding");
        String cl = req.header("content-length");
        // Chunked encoding takes precedence when both headers are present.
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            req.body = readChunked(in);
        } else if (cl != null) {
            int n;
            try { n = Integer.parseInt(cl.trim()); } catch (NumberFormatException e) { throw new IOException("bad content-length: " + cl); }
            if (n < 0 || n > MAX_BODY_BYTES) throw new IOException("body too large: " + n);
            req.body = readFully(in, n);
        }
        return req;
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = readLine(in, 1024);
            if (sizeLine == null) throw new IOException("eof in chunked body");
            int semi = sizeLine.indexOf(';');
            String hex = (semi < 0 ? sizeLine : sizeLine.substring(0, semi)).trim();
            int size;
            try { size = Integer.parseInt(hex, 16); } catch (NumberFormatException e) { throw new IOException("bad chunk size: " + hex); }
            // Comparing size against the remaining budget, instead of adding it to buf.size(),
            // cannot overflow an int. With 8,388,000 bytes already buffered, only 608 bytes
            // remain, so a 1,000-byte chunk is rejected.
            if (size < 0 || size > MAX_BODY_BYTES - buf.size()) throw new IOException("chunked body too large or invalid chunk size: " + size);
            if (size == 0) {                  // final chunk; skip optional trailer headers
                String trailer;
                // Reads up to the blank line that ends the trailers, or to EOF.
                while ((trailer = readLine(in, 1024)) != null && !trailer.isEmpty()) { /* drop */ }
                return buf.toByteArray();
            }
            buf.write(readFully(in, size));
            // At EOF readLine returns null here, which also fails this check.
            String crlf = readLine(in, 1024); // must be empty
            if (!"".equals(crlf)) throw new IOException("missing CRLF after chunk");
        }
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        int off = 0;
        while (off < n) {
            // read may return fewer bytes than requested, so the loop continues until exactly n
            // bytes have arrived.
            int r = in.read(data, off, n - off);
            if (r < 0) throw new IOException("eof in body");
            off += r;
        }
        return data;
    }

    /**
     * Reads byte by byte, and each byte becomes one char of the same value. LF ends the line and a
     * single trailing CR is removed, so both CRLF and bare LF endings work. At EOF a partial line
     * is returned as it is, and an empty one gives null.
     */
    static String readLine(InputStream in, int max) throws IOException {
        StringBuilder sb = new StringBuilder(64);
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                int n = sb.length();
                if (n > 0 && sb.charAt(n - 1) == '\r') sb.setLength(n - 1);
                return sb.toString();
            }
            sb.append((char) b);
            // Throwing once the line passes max bounds memory use for a peer that never sends a
            // newline.
            if (sb.length() > max) throw new IOException("line too long");
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static void writeResponse(OutputStream out, Response resp, boolean closeConnection) throws IOException {
        StringBuilder sb = new StringBuilder(256);
        sb.append("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n");
        // putIfAbsent keeps any value the handler already set. Content-Length comes from the body:
        // the 2-byte body "ok" gets Content-Length: 2.
        resp.headers.putIfAbsent("Content-Type", "text/plain; charset=utf-8");
        resp.headers.putIfAbsent("Content-Length", Integer.toString(resp.body.length));
        resp.headers.putIfAbsent("Connection", closeConnection ? "close" : "keep-alive");
        for (Map.Entry<String, String> h : resp.headers.entrySet()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append("\r\n");
        // The header block is encoded as ISO-8859-1, one byte per char, which matches how readLine
        // reads.
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(resp.body);
        out.flush();
    }

    /**
     * Used only for the status-line text. Codes not listed still send their number, with a generic
     * phrase.
     */
    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 202 -> "Accepted";
            case 204 -> "No Content";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 500 -> "Internal Server Error";
            default -> "Status";
        };
    }

    @Override
    public void close() {
        // The flag is set first so that acceptLoop treats the exception from the closed socket as
        // a normal shutdown. shutdownNow then interrupts the pool's threads and refuses new tasks.
        closed = true;
        try { serverSocket.close(); } catch (IOException ignored) {}
        pool.shutdownNow();
    }
}

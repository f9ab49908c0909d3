/*
 * Runs the server side of a WebSocket on a socket whose HTTP request HttpCore has already parsed.
 * run checks the upgrade headers and writes the 101 reply with the derived accept key. It then
 * blocks in readLoop on the caller's thread, handing each complete text message to the Listener
 * until the peer closes or the stream fails, after which onClose runs once. Sends may come from
 * other threads: sendFrame is synchronized so frames never interleave, and the volatile closed
 * flag makes sends after the end fail.
 */
package dev.bririlor;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

/**
 * A server-side RFC 6455 WebSocket on a connection taken over from {@link HttpCore}: the
 * handshake, then text frames in and out on the calling thread until the connection closes.
 */
public final class WebSocketConn {

    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * Cap on one reassembled message, checked against the running total of its fragments plus the
     * incoming frame.
     */
    private static final int MAX_MESSAGE_BYTES = 8 * 1024 * 1024;

    public interface Listener {
        void onOpen(WebSocketConn conn);

        void onMessage(WebSocketConn conn, String message);

        void onClose(WebSocketConn conn);
    }

    private final HttpCore.Request req;
    private final OutputStream out;
    private volatile String name = "ws";
    private volatile boolean closed;

    private WebSocketConn(HttpCore.Request req) {
        this.req = req;
        this.out = req.out;
    }

    /** Answers the handshake and serves the connection until it closes; 400 without a handshake. */
    public static void run(HttpCore.Request req, HttpCore.Response resp, Listener listener) throws IOException {
        String upgrade = req.header("upgrade");
        String key = req.header("sec-websocket-key");
        if (upgrade == null || !upgrade.toLowerCase(Locale.ROOT).contains("websocket") || key == null) {
            resp.text(400, "expected a WebSocket upgrade");
            return;
        }
        // Set before anything is written straight to req.out, marking the reply as written by this
        // handler.
        resp.hijacked = true;
        String accept;
        try {
            // The accept value is base64 of the SHA-1 of the trimmed client key joined to GUID,
            // which the client checks against its own key.
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key.trim() + GUID).getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        String head = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
            + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n";
        req.out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        req.out.flush();
        // The live channel stays open while idle; only HTTP requests are bound by the read timeout.
        req.socket.setSoTimeout(0);

        WebSocketConn conn = new WebSocketConn(req);
        // onOpen runs before any frame is read, so the listener can register the connection before
        // its first message.
        listener.onOpen(conn);
        try {
            conn.readLoop(listener);
        } catch (IOException e) {
            // the peer went away
        } finally {
            // closed is set before onClose, so sends made from onClose or other threads throw
            // instead of writing to a finished socket.
            conn.closed = true;
            listener.onClose(conn);
        }
    }

    private void readLoop(Listener listener) throws IOException {
        InputStream in = req.in;
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = 0;
        while (true) {
            int b0 = in.read();
            int b1 = in.read();
            // End of stream between frames ends the loop normally.
            if (b0 < 0 || b1 < 0) return;
            boolean fin = (b0 & 0x80) != 0;
            int opcode = b0 & 0x0F;
            long len = b1 & 0x7F;
            // Length 126 means a 16-bit length follows and 127 a 64-bit one; for example, bytes
            // 0x01 0x00 after 126 give 256.
            if (len == 126) len = (readByte(in) << 8) | readByte(in);
            else if (len == 127) {
                len = 0;
                for (int i = 0; i < 8; i++) len = (len << 8) | readByte(in);
            }
            // len < 0 catches a 64-bit length with its top bit set.
            if (len < 0 || len + message.size() > MAX_MESSAGE_BYTES) throw new IOException("frame too large");
            byte[] mask = (b1 & 0x80) != 0 ? readFully(in, 4) : null;
            byte[] payload = readFully(in, (int) len);
            if (mask != null) {
                // Client frames carry a 4-byte mask: each payload byte is XORed with mask[i mod
                // 4].
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
            }
            switch (opcode) {
                case 0x8 -> {
                    // A close frame is echoed with the same payload, and the read loop ends.
                    sendFrame(0x8, payload);
                    return;
                }
                // A ping is answered with a pong carrying the same payload.
                case 0x9 -> sendFrame(0xA, payload);
                case 0xA -> { /* pong: nothing to do */ }
                default -> {
                    // 0x0 continues the message begun by a text (0x1) or binary (0x2) frame.
                    if (opcode != 0x0) {
                        messageOpcode = opcode;
                        message.reset();
                    }
                    message.write(payload);
                    if (fin) {
                        // Only finished text messages reach the listener; a message begun with any
                        // other opcode is dropped. A new non-continuation frame discards an
                        // unfinished message.
                        if (messageOpcode == 0x1) listener.onMessage(this, message.toString(StandardCharsets.UTF_8));
                        message.reset();
                    }
                }
            }
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new IOException("eof in frame");
        return b;
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] data = in.readNBytes(n);
        if (data.length < n) throw new IOException("eof in frame");
        return data;
    }

    /** Sends one text message; a failed send throws, so the hub can drop the connection. */
    public void send(String text) {
        try {
            sendFrame(0x1, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void sendJson(JsonObject o) {
        send(o.toString());
    }

    private synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
        if (closed) throw new IOException("connection closed");
        int n = payload.length;
        byte[] head;
        // Server frames are unmasked and always carry FIN. The length takes the 7-, 16- or 64-bit
        // form; for example, a 300-byte text frame starts 0x81 0x7E 0x01 0x2C.
        if (n < 126) {
            head = new byte[] {(byte) (0x80 | opcode), (byte) n};
        } else if (n < 65536) {
            head = new byte[] {(byte) (0x80 | opcode), 126, (byte) (n >> 8), (byte) n};
        } else {
            head = new byte[10];
            head[0] = (byte) (0x80 | opcode);
            head[1] = 127;
            for (int i = 0; i < 8; i++) head[9 - i] = (byte) ((long) n >> (8 * i));
        }
        out.write(head);
        out.write(payload);
        out.flush();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String remote() {
        return req.remote();
    }

    @Override
    public String toString() {
        // Log label: the name from setName (ws by default), then the peer address.
        return name + "@" + remote();
    }
}

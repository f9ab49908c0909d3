package dev.bririlor;

import com.google.gson.JsonObject;

import devhost.DevHost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Test fixture: the dev host in-process with a temporary game dir and home dir and
 * {@code "port": 0}, plus an HTTP and a WebSocket client for the bridge. Each test class runs in
 * its own JVM (see the pom), so each starts one host.
 */
final class TestHost {

    final Path gameDir;
    final Path home;
    final DevHost host;

    private TestHost(String extraConfig) throws Exception {
        home = Files.createTempDirectory("bririlor-home");
        // Set before the host starts, so each test class gets its own pointer directory under a
        // temporary home.
        System.setProperty("user.home", home.toString());
        gameDir = Files.createTempDirectory("bririlor-game");
        Files.createDirectories(gameDir.resolve("config"));
        // No token is written; tests take it from AgentConfig after start and the port from
        // BririLor.port(), never a fixed value.
        Files.writeString(gameDir.resolve("config/agentinminecraft.json"),
            "{\"port\": 0" + extraConfig + "}", StandardCharsets.UTF_8);
        host = DevHost.start(gameDir, BririLorMod.class.getName());
    }

    /** Starts the dev host; extraConfig is appended to the config object, e.g. {@code , "allowWrite": true}. */
    static TestHost start(String extraConfig) throws Exception {
        return new TestHost(extraConfig);
    }

    static TestHost start() throws Exception {
        return start("");
    }

    String token() {
        return AgentConfig.get().token;
    }

    /** One HTTP exchange: status code, then the body. */
    static final class Reply {
        final int status;
        final String body;
        Reply(int status, String body) { this.status = status; this.body = body; }
        JsonObject json() { return Json.parseObject(body); }
    }

    Reply http(String method, String path, String body, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BririLor.port() + path).openConnection();
        c.setRequestMethod(method);
        // Headers come as name, value pairs; a trailing name without a value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // getInputStream throws on an error status; getErrorStream may be null when there is no
        // body, which gives "".
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new Reply(status, text);
    }

    /** A JSON-RPC request on POST /mcp with the token. */
    JsonObject rpc(String method, JsonObject params) throws IOException {
        JsonObject req = Json.obj();
        req.addProperty("jsonrpc", "2.0");
        req.addProperty("id", 1);
        req.addProperty("method", method);
        if (params != null) req.add("params", params);
        return http("POST", "/mcp", req.toString(), "Authorization", "Bearer " + token()).json();
    }

    /** tools/call; returns the result object (content, isError). */
    JsonObject call(String tool, String argsJson) throws IOException {
        JsonObject params = Json.obj();
        params.addProperty("name", tool);
        params.add("arguments", Json.parseObject(argsJson));
        // A JSON-RPC error reply has no result member, so this returns null then.
        return rpc("tools/call", params).getAsJsonObject("result");
    }

    /** The first text item of a tool's result. */
    String text(String tool, String argsJson) throws IOException {
        return call(tool, argsJson).getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString();
    }

    /** A minimal WebSocket client on GET /ws. */
    WsClient ws() throws IOException {
        return new WsClient(BririLor.port(), token());
    }

    static final class WsClient implements AutoCloseable {
        final Socket socket;
        final InputStream in;
        final OutputStream out;

        WsClient(int port, String token) throws IOException {
            socket = new Socket("127.0.0.1", port);
            // A missing message fails with SocketTimeoutException after 10 seconds instead of
            // hanging the test.
            socket.setSoTimeout(10_000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            String key = Base64.getEncoder().encodeToString("bririlor-test-key".getBytes(StandardCharsets.UTF_8));
            out.write(("GET /ws?token=" + token + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\n"
                + "Connection: Upgrade\r\nSec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
            String status = HttpCore.readLine(in, 1024);
            // Only the 101 status is checked; Sec-WebSocket-Accept is never compared with the key.
            if (status == null || !status.contains(" 101 ")) throw new IOException("no upgrade: " + status);
            while (!HttpCore.readLine(in, 8192).isEmpty()) { /* headers */ }
        }

        void send(String text) throws IOException {
            frame(0x1, text.getBytes(StandardCharsets.UTF_8));
        }

        void frame(int opcode, byte[] data) throws IOException {
            // Client frames must be masked; the server unmasks with whatever key is sent, so a
            // fixed one does.
            byte[] mask = {1, 2, 3, 4};
            out.write(0x80 | opcode);
            // One length byte with the mask bit, so data must be at most 125 bytes; 0x80 in the
            // first byte sets FIN, making each message one frame.
            out.write(0x80 | data.length);
            out.write(mask);
            // i & 3 walks the 4-byte mask: byte 5 uses mask[0] again.
            for (int i = 0; i < data.length; i++) out.write(data[i] ^ mask[i & 3]);
            out.flush();
        }

        /** The next frame: its opcode, then its text. */
        String[] nextFrame() throws IOException {
            int b0 = in.read();
            // Server frames are read as unmasked; 126 means a 16-bit length follows, e.g. 0x01
            // 0x2C for 300 bytes.
            int len = in.read() & 0x7F;
            if (len == 126) len = (in.read() << 8) | in.read();
            else if (len == 127) throw new IOException("frame too large for the test client");
            byte[] data = in.readNBytes(len);
            return new String[] {Integer.toString(b0 & 0x0F), new String(data, StandardCharsets.UTF_8)};
        }

        /** The next text message whose type is the given one, skipping others (pushes, acks). */
        JsonObject next(String type) throws IOException {
            while (true) {
                String[] f = nextFrame();
                // Non-text frames such as pings are skipped, not answered.
                if (!"1".equals(f[0])) continue;
                JsonObject o = Json.parseObject(f[1]);
                if (type.equals(Json.str(o, "type", ""))) return o;
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}

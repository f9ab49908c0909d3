package dev.bririlor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.bririlor.util.Platform;

import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singletons shared by the tool package, the MCP dispatcher, the
 * WebSocket hub and the mod lifecycle. Kept dumb: plain fields + start/stop.
 */
public final class BririLor {

    public static final String MOD_ID = "agentinminecraft";
    public static final String VERSION = "0.3.2";

    public static final Logger LOG = LoggerFactory.getLogger("bririlor");

    /** The tool registry every MCP request is dispatched against. */
    public static final ToolRegistry TOOLS = new ToolRegistry();

    /** WebSocket broadcast hub (chat/join/leave/block event push). */
    public static final WsHub WS = new WsHub();

    private static HttpCore http;
    private static volatile boolean toolsRegistered = false;

    private BririLor() {}

    /** Idempotent: registers tools once, starts the HTTP bridge once. */
    public static synchronized void startHttp() {
        // synchronized together with this check makes repeat calls no-ops while a bridge is up. A
        // failed bind leaves http null, so the next call tries again.
        if (http != null) return;
        AgentConfig cfg = AgentConfig.get();
        if (!cfg.enabled) {
            LOG.info("[bririlor] disabled by config; not starting HTTP bridge");
            return;
        }
        // Kept apart from http so a stop/start cycle doesn't register the tools twice into the
        // shared registry.
        if (!toolsRegistered) {
            Tools.registerAll(TOOLS);
            toolsRegistered = true;
        }
        try {
            // One bridge, everything path-multiplexed:
            //   GET    /health . { ok, name, version, bind, endpoints, wsClients }
            //   POST   /mcp    . MCP JSON-RPC
            //   GET    /mcp    . 405 (no standalone SSE stream)
            //   DELETE /mcp    . 204
            //   GET    /ws     . live push channel
            HttpCore core = new HttpCore(cfg.host, cfg.port);
            McpServer server = new McpServer(TOOLS);
            HttpCore.Handler mcp = (req, resp) -> {
                if (!authorize(req, resp)) return;
                server.handlePost(req, resp);
            };
            // /health is the only route with no token check.
            core.route("GET", "/health", (req, resp) -> resp.json(200, health()));
            core.route("POST", "/mcp", mcp);
            core.route("GET", "/mcp", (req, resp) -> {
                if (!authorize(req, resp)) return;
                resp.header("Allow", "POST").text(405, "standalone SSE stream not offered; POST JSON-RPC to /mcp");
            });
            core.route("DELETE", "/mcp", (req, resp) -> {
                if (!authorize(req, resp)) return;
                resp.status(204);
            });
            core.route("GET", "/ws", (req, resp) -> {
                if (!authorize(req, resp)) return;
                WsHub.upgrade(req, resp);
            });
            core.start();
            http = core;
            LOG.info("[bririlor] bridge listening on {}:{}  (mcp: POST /mcp, live channel: GET /ws)", cfg.host, core.port());
        } catch (IOException e) {
            LOG.error("[bririlor] could not bind {}:{} - {}", cfg.host, cfg.port, e.toString());
        }
    }

    public static synchronized void stopHttp() {
        if (http != null) {
            http.close();
            http = null;
            LOG.info("[bririlor] bridge closed");
        }
    }

    public static boolean running() {
        return http != null;
    }

    public static int port() {
        return http == null ? -1 : http.port();
    }

    /** Auth = the token must arrive as `Authorization: Bearer`, `?token=`, or an `x-bririlor-token` header. Without a configured token every request is refused. */
    private static boolean authorize(HttpCore.Request req, HttpCore.Response resp) {
        String token = AgentConfig.get().token;
        // A blank token fails closed: every protected route answers 500 instead of allowing
        // access.
        if (token == null || token.isBlank()) {
            resp.text(500, "no token configured");
            return false;
        }
        String given = null;
        String auth = req.header("authorization");
        if (auth != null && auth.toLowerCase(Locale.ROOT).startsWith("bearer ")) {
            // "Bearer " is 7 characters; the scheme match ignores case.
            given = auth.substring(7).trim();
        }
        // Priority order: Bearer header, then ?token=, then x-bririlor-token; the first one present
        // is the one compared, even if a later one would match.
        if (given == null) given = req.param("token", null);
        if (given == null) given = req.header("x-bririlor-token");
        if (token.equals(given)) return true;
        resp.header("WWW-Authenticate", "Bearer realm=\"bririlor\"")
                .text(401, "unauthorized: send 'Authorization: Bearer <token>' (token is in config/bririlor.json)");
        return false;
    }

    private static JsonObject health() {
        AgentConfig cfg = AgentConfig.get();
        JsonObject o = Json.obj();
        o.addProperty("ok", true);
        o.addProperty("name", "bririlor");
        o.addProperty("version", VERSION);
        o.addProperty("bind", cfg.host + ":" + cfg.port);
        JsonArray eps = Json.arr();
        eps.add("POST /mcp");
        eps.add("GET /ws");
        o.add("endpoints", eps);
        o.addProperty("wsClients", WS.size());
        return o;
    }

    /** Config reload without restart: stop the bridge, reload, start again. */
    public static synchronized void reloadConfig() {
        // Stop first so the old socket is released before the reloaded host and port are bound.
        stopHttp();
        AgentConfig.load(Platform.configDir());
        startHttp();
    }
}

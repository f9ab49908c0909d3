/*
 * Serves MCP as JSON-RPC 2.0, one request per HTTP POST. handlePost parses the body and answers a
 * notification with a bare 202. Otherwise it dispatches initialize, ping, tools/list or
 * tools/call, and the last two read the shared ToolRegistry. Protocol failures (bad JSON, unknown
 * method, unknown tool) become JSON-RPC error objects. A tool that throws still yields a normal
 * result carrying isError true, and every reply with a body goes out with HTTP 200.
 */
package dev.bririlor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * MCP over JSON-RPC 2.0: one request per POST, answered as {@code application/json}. A
 * notification (no id) is acknowledged with 202 and no body.
 */
public final class McpServer {

    /**
     * Fallback used by initialize when the client's params carry no protocolVersion; one the
     * client sends is echoed instead.
     */
    private static final String PROTOCOL_VERSION = "2025-03-26";

    private final ToolRegistry tools;

    public McpServer(ToolRegistry tools) {
        this.tools = tools;
    }

    public void handlePost(HttpCore.Request req, HttpCore.Response resp) {
        JsonObject msg;
        try {
            msg = Json.parseObject(req.bodyText());
        } catch (Exception e) {
            // A body that is not a JSON object yields no id, so the -32700 error goes out with a
            // null id.
            resp.json(200, error(null, -32700, "parse error: " + e.getMessage()));
            return;
        }
        JsonElement id = msg.get("id");
        // A missing or JSON-null id marks a notification: whatever its method, it is acknowledged
        // with 202, no body and no dispatch.
        if (id == null || id.isJsonNull()) {
            resp.status(202);
            return;
        }
        String method = Json.str(msg, "method", "");
        JsonObject params = Json.sub(msg, "params");
        JsonObject result;
        switch (method) {
            case "initialize" -> result = initialize(params);
            case "ping" -> result = Json.obj();
            case "tools/list" -> result = list();
            // An unknown tool name is a protocol error (-32602), while a known tool that fails is
            // reported inside a result by call.
            case "tools/call" -> {
                String name = Json.str(params, "name", "");
                McpTool tool = tools.get(name);
                if (tool == null) {
                    resp.json(200, error(id, -32602, "unknown tool: " + name));
                    return;
                }
                result = call(tool, Json.sub(params, "arguments"));
            }
            default -> {
                resp.json(200, error(id, -32601, "method not found: " + method));
                return;
            }
        }
        JsonObject out = Json.obj();
        out.addProperty("jsonrpc", "2.0");
        out.add("id", id);
        out.add("result", result);
        resp.json(200, out);
    }

    private static JsonObject initialize(JsonObject params) {
        JsonObject o = Json.obj();
        o.addProperty("protocolVersion", Json.str(params, "protocolVersion", PROTOCOL_VERSION));
        JsonObject caps = Json.obj();
        caps.add("tools", Json.obj());
        o.add("capabilities", caps);
        JsonObject info = Json.obj();
        info.addProperty("name", "bririlor");
        info.addProperty("version", BririLor.VERSION);
        o.add("serverInfo", info);
        return o;
    }

    /**
     * Tools appear in registration order; all() returns a copy, so this loop holds no registry
     * lock while tools are added.
     */
    private JsonObject list() {
        JsonArray arr = Json.arr();
        for (McpTool t : tools.all()) {
            JsonObject o = Json.obj();
            o.addProperty("name", t.name());
            o.addProperty("description", t.description());
            o.add("inputSchema", t.inputSchema());
            arr.add(o);
        }
        JsonObject o = Json.obj();
        o.add("tools", arr);
        return o;
    }

    /**
     * A missing arguments object reaches the tool as an empty object, and a null McpResult becomes
     * a single empty text item. Any exception becomes an error result using its message, or its
     * toString when the message is null.
     */
    private static JsonObject call(McpTool tool, JsonObject args) {
        try {
            McpResult r = tool.call(args == null ? Json.obj() : args);
            return (r == null ? McpResult.text("") : r).toJson();
        } catch (Exception e) {
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            return McpResult.error(message).toJson();
        }
    }

    private static JsonObject error(JsonElement id, int code, String message) {
        JsonObject err = Json.obj();
        err.addProperty("code", code);
        err.addProperty("message", message);
        JsonObject o = Json.obj();
        o.addProperty("jsonrpc", "2.0");
        o.add("id", id);
        o.add("error", err);
        return o;
    }
}

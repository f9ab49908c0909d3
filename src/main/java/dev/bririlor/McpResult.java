package dev.bririlor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;

/** A tool's answer, rendered as MCP content: {@code text} items and base64 {@code image} items. */
public final class McpResult {

    private final JsonArray content = Json.arr();
    private final boolean error;

    /**
     * The text item is always first in content; images added later follow it.
     */
    private McpResult(String text, boolean error) {
        this.error = error;
        JsonObject item = Json.obj();
        item.addProperty("type", "text");
        item.addProperty("text", text);
        content.add(item);
    }

    public static McpResult text(String text) {
        return new McpResult(text, false);
    }

    /** A result the client sees as a failed call ({@code isError: true}). */
    public static McpResult error(String message) {
        return new McpResult(message, true);
    }

    /**
     * Appends after the text item and returns this so calls can chain; the bytes go out
     * base64-encoded.
     */
    public McpResult addImage(byte[] data, String mimeType) {
        JsonObject item = Json.obj();
        item.addProperty("type", "image");
        item.addProperty("data", Base64.getEncoder().encodeToString(data));
        item.addProperty("mimeType", mimeType);
        content.add(item);
        return this;
    }

    public JsonObject toJson() {
        JsonObject o = Json.obj();
        o.add("content", content);
        o.addProperty("isError", error);
        return o;
    }
}

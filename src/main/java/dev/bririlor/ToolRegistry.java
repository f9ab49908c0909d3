/*
 * Holds the MCP tools keyed by name in a synchronized, insertion-ordered map and offers static
 * helpers that build a JSON object schema. The helpers must be used in order: schema() creates the
 * properties object that each *Prop call then fills.
 */
package dev.bririlor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The MCP tools by name, in registration order, plus helpers that build their JSON schemas. */
public final class ToolRegistry {

    private final Map<String, McpTool> tools = new LinkedHashMap<>();

    /**
     * A second tool with the same name replaces the first but keeps the first one's place in the
     * order, as LinkedHashMap does for an existing key.
     */
    public synchronized void add(McpTool tool) {
        tools.put(tool.name(), tool);
    }

    public synchronized McpTool get(String name) {
        return tools.get(name);
    }

    /**
     * A copy, so callers iterate without holding the lock and without seeing later additions.
     */
    public synchronized List<McpTool> all() {
        return new ArrayList<>(tools.values());
    }

    /** An object schema with the given required properties. */
    public static JsonObject schema(String... required) {
        JsonObject s = Json.obj();
        s.addProperty("type", "object");
        s.add("properties", Json.obj());
        JsonArray req = Json.arr();
        // With no names given, required is an empty array rather than absent.
        for (String r : required) req.add(r);
        s.add("required", req);
        return s;
    }

    public static void strProp(JsonObject schema, String name, String description) {
        prop(schema, name, "string", description);
    }

    public static void intProp(JsonObject schema, String name, String description) {
        prop(schema, name, "integer", description);
    }

    public static void boolProp(JsonObject schema, String name, String description) {
        prop(schema, name, "boolean", description);
    }

    public static void numProp(JsonObject schema, String name, String description, double min, double max) {
        JsonObject p = prop(schema, name, "number", description);
        p.addProperty("minimum", min);
        p.addProperty("maximum", max);
    }

    /**
     * Precondition: schema must already hold a properties object, as schema() makes. Otherwise
     * getAsJsonObject yields null and the add throws.
     */
    private static JsonObject prop(JsonObject schema, String name, String type, String description) {
        JsonObject p = Json.obj();
        p.addProperty("type", type);
        p.addProperty("description", description);
        schema.getAsJsonObject("properties").add(name, p);
        return p;
    }
}

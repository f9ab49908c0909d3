/*
 * Gson helpers: a shared Gson instance, factories for empty objects and arrays, a strict object
 * parser, and lenient getters. The getters return the caller's default, instead of throwing, when
 * a key is missing, null or the wrong shape.
 */
package dev.bririlor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Tiny helpers around Gson for building tool-result payloads and tolerant
 * parsing of tool arguments.
 */
public final class Json {

    /**
     * With HTML escaping disabled, characters such as '<', '>' and '=' are written literally
     * instead of as unicode escapes.
     */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Json() {}

    public static JsonObject parseObject(String json) {
        var el = JsonParser.parseString(json);
        // Valid JSON that is not an object, such as "[1,2]", is rejected here. Malformed text
        // throws from the parser itself.
        if (!el.isJsonObject()) throw new IllegalArgumentException("expected JSON object");
        return el.getAsJsonObject();
    }

    public static JsonObject obj() {
        return new JsonObject();
    }

    public static JsonArray arr() {
        return new JsonArray();
    }

    // --- tolerant field readers: fall back to the default on missing or mistyped values ---

    public static String str(JsonObject o, String k, String def) {
        if (o == null) return def;
        JsonElement e = o.get(k);
        // Only primitives are accepted. Numbers and booleans come back as their text, so {"k":5}
        // yields "5".
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return def;
        return e.getAsString();
    }

    public static int i(JsonObject o, String k, int def) {
        if (o == null) return def;
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return def;
        // A numeric string also works: {"n":"12"} returns 12, while {"n":"abc"} falls back to def.
        try { return e.getAsInt(); } catch (RuntimeException ex) { return def; }
    }

    public static long l(JsonObject o, String k, long def) {
        if (o == null) return def;
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return def;
        try { return e.getAsLong(); } catch (RuntimeException ex) { return def; }
    }

    public static double d(JsonObject o, String k, double def) {
        if (o == null) return def;
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return def;
        try { return e.getAsDouble(); } catch (RuntimeException ex) { return def; }
    }

    public static boolean b(JsonObject o, String k, boolean def) {
        if (o == null) return def;
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return def;
        // getAsBoolean does not throw on a string: any text other than "true" (case ignored) reads
        // as false. So {"b":"yes"} and {"b":1} both give false, not def.
        try { return e.getAsBoolean(); } catch (RuntimeException ex) { return def; }
    }

    public static JsonObject sub(JsonObject o, String k) {
        if (o == null) return null;
        JsonElement e = o.get(k);
        // Returns null rather than an empty object when the key is absent, JSON null or not an
        // object, so callers need a null check.
        return e == null || !e.isJsonObject() ? null : e.getAsJsonObject();
    }

    public static JsonArray subArr(JsonObject o, String k) {
        if (o == null) return null;
        JsonElement e = o.get(k);
        return e == null || !e.isJsonArray() ? null : e.getAsJsonArray();
    }
}

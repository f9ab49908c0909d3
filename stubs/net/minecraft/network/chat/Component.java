// Stand-in for Minecraft's Component (not the real game): only what this project calls, written from its callers.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;

public interface Component {
    /** The plain text of this component and its siblings, without formatting. */
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text); }

    static MutableComponent empty() { return new MutableComponent(""); }

    /** Reads the game's JSON text format: a string, a list, or an object with "text" and optional "extra" and "color". */
    final class Serializer {
        private Serializer() {}

        public static MutableComponent fromJson(JsonElement json, HolderLookup.Provider registries) {
            if (json == null) return null;
            return read(json);
        }

        private static MutableComponent read(JsonElement json) {
            if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) return literal(json.getAsString());
            if (json.isJsonArray() && !json.getAsJsonArray().isEmpty()) {   // a list: the first one, the rest appended
                MutableComponent first = read(json.getAsJsonArray().get(0));
                for (int i = 1; i < json.getAsJsonArray().size(); i++) first.append(read(json.getAsJsonArray().get(i)));
                return first;
            }
            if (!json.isJsonObject()) throw new JsonParseException("Don't know how to turn " + json + " into a Component");
            JsonObject o = json.getAsJsonObject();
            JsonElement text = o.get("text");
            // Only text objects are read here, while the game also reads translate, keybind,
            // score, selector and nbt objects.
            if (text == null || !text.isJsonPrimitive() || !text.getAsJsonPrimitive().isString()) {
                throw new JsonParseException("Don't know how to turn " + json + " into a Component");
            }
            MutableComponent out = literal(text.getAsString());
            JsonElement color = o.get("color");
            if (color != null) {
                String name = color.isJsonPrimitive() ? color.getAsString() : "";
                ChatFormatting f = ChatFormatting.getByName(name);
                // Hex colors pass the check but are not applied, unlike in the game.
                if (f != null && f.isColor()) out.withStyle(f);
                else if (!name.matches("#[0-9a-fA-F]{6}")) throw new JsonParseException("Invalid color name: " + color);
            }
            JsonElement extra = o.get("extra");
            if (extra != null) {
                if (!extra.isJsonArray() || extra.getAsJsonArray().isEmpty()) {
                    throw new JsonParseException("\"extra\" must be a non-empty list of components: " + extra);
                }
                for (JsonElement e : extra.getAsJsonArray()) out.append(read(e));
            }
            return out;
        }
    }
}

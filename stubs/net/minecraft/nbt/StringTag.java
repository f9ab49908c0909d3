// Stand-in for Minecraft's StringTag (not the real game): only what this project calls, written from its callers.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public byte getId() { return TAG_STRING; }
    public Tag copy() { return this; }
    @Override public String toString() { return quoteAndEscape(value); }

    /** SNBT string literal: double quotes, with backslash and quote escaped. */
    public static String quoteAndEscape(String s) {
        // This always uses double quotes, while the game switches to single quotes for text
        // containing a double quote.
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '"') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }
}

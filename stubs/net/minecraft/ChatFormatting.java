// Stand-in for Minecraft's ChatFormatting (not the real game): only what this project calls, written from its callers.
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED,
    LIGHT_PURPLE, YELLOW, WHITE, OBFUSCATED, BOLD, STRIKETHROUGH, UNDERLINE, ITALIC, RESET;

    public String getName() { return name().toLowerCase(Locale.ROOT); }

    public boolean isColor() { return ordinal() < OBFUSCATED.ordinal(); }

    /** The formatting with this lower-case name, or null. */
    public static ChatFormatting getByName(String name) {
        // Exact lower-case names only; the game's lookup ignores case.
        for (ChatFormatting f : values()) {
            if (f.getName().equals(name)) return f;
        }
        return null;
    }
}

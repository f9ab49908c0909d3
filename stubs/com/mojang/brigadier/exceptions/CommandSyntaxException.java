// Stand-in for Brigadier's CommandSyntaxException (not the real library): only what this project calls, written from its callers.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() { return message; }
    public int getCursor() { return cursor; }

    /** The input up to the cursor, at most 10 characters of it, as the game shows below the error. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int c = Math.min(input.length(), cursor);
        // Brigadier's getContext ends with <--[HERE]. This one leaves that marker to getMessage.
        return (c > 10 ? "..." : "") + input.substring(Math.max(0, c - 10), c);
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message : message + " at position " + cursor + ": " + context + "<--[HERE]";
    }
}

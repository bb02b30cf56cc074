// Stand-in for Brigadier (not served by any registry here): only what Whitecap calls, written from its callers.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

/** A command that cannot be parsed or run: a message, and where in the input it went wrong (cursor -1 = nowhere). */
public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;
    private static final int CONTEXT_AMOUNT = 10;

    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** An error at the reader's current position. */
    public static CommandSyntaxException at(StringReader reader, String message) {
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }

    /** The message with the place in the input, e.g. "Expected float at position 10: wcdev sea <--[HERE]". */
    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message : message + " at position " + cursor + ": " + context;
    }

    /** Up to ten characters of input before the cursor, followed by the marker; null without input. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        StringBuilder b = new StringBuilder();
        if (at > CONTEXT_AMOUNT) b.append("...");
        b.append(input, Math.max(0, at - CONTEXT_AMOUNT), at).append("<--[HERE]");
        return b.toString();
    }
}

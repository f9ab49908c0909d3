package dev.bririlor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A bounded, seq-numbered ring of recent chat lines. Sequence numbers let a reader ask for the
 * lines "since N" without rescanning.
 */
public final class ChatLog {

    private static final int CAPACITY = 500;

    public record Line(long seq, String player, String text, boolean system, long time) {}

    private static final ArrayDeque<Line> LINES = new ArrayDeque<>();
    private static long seq;

    private ChatLog() {}

    public static synchronized void add(String player, String text, boolean system) {
        // Sequence numbers start at 1 and keep rising after old lines are evicted, so "since N"
        // stays meaningful.
        LINES.addLast(new Line(++seq, player == null ? "" : player, text == null ? "" : text,
            system, System.currentTimeMillis()));
        while (LINES.size() > CAPACITY) LINES.removeFirst();
    }

    /** Highest seq issued so far (0 if nothing has been added). */
    public static synchronized long lastSeq() {
        return seq;
    }

    /** Lines with {@code seq > afterSeq}, oldest first, capped to {@code max} (newest retained). */
    public static synchronized List<Line> since(long afterSeq, int max) {
        List<Line> out = new ArrayList<>();
        for (Line l : LINES) if (l.seq() > afterSeq) out.add(l);
        // When more than max lines match, the newest are kept. For example, with 600 matches and
        // max 500, the oldest 100 are dropped.
        if (out.size() > max) out = out.subList(out.size() - max, out.size());
        return out;
    }

    /** The most recent {@code max} lines, optionally filtered by a case-insensitive regex on the text. */
    public static synchronized List<Line> tail(int max, String regex) {
        // The pattern is compiled on every call. An invalid regex throws before any line is read.
        Pattern p = (regex == null || regex.isBlank()) ? null : Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        List<Line> out = new ArrayList<>();
        for (Line l : LINES) {
            if (p != null && !p.matcher(l.text()).find()) continue;
            out.add(l);
        }
        if (out.size() > max) out = out.subList(out.size() - max, out.size());
        return out;
    }
}

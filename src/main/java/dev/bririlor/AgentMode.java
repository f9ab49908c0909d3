package dev.bririlor;

import java.util.Locale;

/**
 * The agent's operating mode — the dual-mode persona.
 *
 * <p>A <b>purely local</b> flag: {@code /work} and {@code /chat} set it, and its id travels
 * along with the agent commands so the agent knows which mode the player chose.</p>
 */
public final class AgentMode {

    public enum Mode { WORK, CHAT }

    // volatile: commands flip it while other threads read it.
    private static volatile Mode current = Mode.WORK;

    private AgentMode() {}

    public static Mode get() {
        return current;
    }

    public static void set(Mode m) {
        // A null argument resets to WORK instead of storing null, so id() never sees null.
        current = m == null ? Mode.WORK : m;
    }

    public static boolean isChat() {
        return current == Mode.CHAT;
    }

    /** Wire form, for the JSON events. */
    public static String id() {
        // Gives "work" or "chat". Locale.ROOT keeps the lowercase form the same on every system
        // locale.
        return current.name().toLowerCase(Locale.ROOT);
    }
}

package dev.bririlor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Publishes this instance to a well-known location, {@code ~/.bririlor/active.json}, so a bridge
 * can find the running game without knowing which instance directory it came from. The pointer
 * holds the config path, the port, the mod version and a timestamp.
 */
public final class AgentDiscovery {

    /**
     * The home directory is resolved once, when the class loads.
     */
    private static final Path DIR = Path.of(System.getProperty("user.home"), ".bririlor");
    private static final Path POINTER = DIR.resolve("active.json");

    private AgentDiscovery() {}

    /** Call once the bridge has actually bound — the port written here must not be a guess. */
    public static void publish() {
        try {
            Files.createDirectories(DIR);
            // Hand-built JSON: the format is small and fixed.
            String json = "{\n"
                + "  \"configPath\": " + quote(AgentConfig.path()) + ",\n"
                + "  \"port\": " + BririLor.port() + ",\n"
                + "  \"version\": " + quote(BririLor.VERSION) + ",\n"
                + "  \"updatedAt\": " + System.currentTimeMillis() + "\n"
                + "}\n";
            Files.writeString(POINTER, json, StandardCharsets.UTF_8);
            BririLor.LOG.info("[bririlor] advertised this instance at {}", POINTER);
        } catch (Throwable t) {
            // Telling the bridge where to find us is never worth failing a game start over.
            BririLor.LOG.warn("[bririlor] could not write the discovery pointer", t);
        }
    }

    /** Withdraw the pointer on a clean shutdown. */
    public static void withdraw() {
        try {
            // Removes whatever pointer is there, even one another instance wrote after this one.
            Files.deleteIfExists(POINTER);
            BririLor.LOG.info("[bririlor] withdrew the discovery pointer");
        } catch (Throwable t) {
            BririLor.LOG.warn("[bririlor] could not remove the discovery pointer", t);
        }
    }

    private static String quote(String s) {
        if (s == null) return "null";
        // Escapes only backslash and quote, enough for paths. For example, C:\a becomes "C:\\a". A
        // null path becomes a JSON null.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

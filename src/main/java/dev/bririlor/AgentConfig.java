package dev.bririlor;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The on-disk configuration, {@code agentinminecraft.json} in the config directory.
 *
 * <p>The file carries a <b>token</b>, so it is never echoed in full: {@link #describeLines()}
 * masks it and {@link #set} refuses to change it from chat.</p>
 */
public final class AgentConfig {

    /**
     * Field initialisers are the defaults that load() falls back to for any key missing from the
     * file.
     */
    public boolean enabled = true;            // listener on by default; a token is generated below
    public String host = "127.0.0.1";
    public int port = 38121;
    public String token = "";

    public boolean allowCommands = true;
    public boolean allowWrite = false;      // read-only is the default

    public int maxOutputChars = 16000;
    public int maxLogLines = 500;

    /** Announce presence on join. */
    public boolean greetOnJoin = true;

    /**
     * The names the agent goes by. {@code playerName} is the name of the body it inhabits;
     * {@code agentName} is the name it speaks as when no body exists. Left blank, each falls
     * back to the other.
     *
     * <p>{@code skinPlayer} names a player whose skin to use; blank follows the player.</p>
     */
    public String playerName = "Deepseek";
    public String agentName = "Deepseek";
    public String skinPlayer = "";

    /**
     * The agent's skin, as a plain PNG. {@code skinModel} is {@code auto}, {@code wide}
     * (Steve's arms) or {@code slim} (Alex's arms).
     */
    public String skinFile = "";
    public String skinModel = "auto";

    /**
     * load() replaces this whole object, so get() callers see either the old config or the new
     * one, never a half-filled one.
     */
    private static volatile AgentConfig instance = new AgentConfig();
    private static Path file;

    /** The name the agent speaks as. */
    public String speakName() {
        // A blank agentName falls back to the body's name. For example, agentName "" with
        // playerName "Steve" speaks as "Steve".
        return (agentName == null || agentName.isBlank()) ? resolvedPlayerName() : agentName.trim();
    }

    public String resolvedPlayerName() {
        if (playerName != null && !playerName.isBlank()) return playerName.trim();
        if (agentName != null && !agentName.isBlank()) return agentName.trim();
        return "Deepseek";
    }

    public static AgentConfig get() {
        return instance;
    }

    /**
     * Builds a fresh object and publishes it only at the end. A parse failure keeps the defaults
     * but still goes on to ensure a token.
     */
    public static synchronized void load(Path dir) {
        file = dir.resolve("agentinminecraft.json");

        // Carry an existing install forward instead of orphaning its token under the old name.
        Path legacy = dir.resolve("bririlor.json");
        // Migration happens only while the new file is absent, so an existing
        // agentinminecraft.json is never overwritten by the old one.
        if (!Files.isRegularFile(file) && Files.isRegularFile(legacy)) {
            try {
                Files.copy(legacy, file);
                BririLor.LOG.info("[bririlor] migrated {} to {}", legacy.getFileName(), file.getFileName());
            } catch (Exception e) {
                BririLor.LOG.warn("[bririlor] could not migrate the old config", e);
            }
        }
        AgentConfig c = new AgentConfig();
        boolean unreadable = false;

        if (Files.isRegularFile(file)) {
            try {
                JsonObject o = JsonParser.parseString(
                        Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                // Each key falls back to the default already in c, so a partial file only
                // overrides what it names.
                c.enabled = Json.b(o, "enabled", c.enabled);
                c.host = Json.str(o, "host", c.host);
                c.port = Json.i(o, "port", c.port);
                c.token = Json.str(o, "token", c.token);
                c.allowCommands = Json.b(o, "allowCommands", c.allowCommands);
                c.allowWrite = Json.b(o, "allowWrite", c.allowWrite);
                c.maxOutputChars = Json.i(o, "maxOutputChars", c.maxOutputChars);
                c.maxLogLines = Json.i(o, "maxLogLines", c.maxLogLines);
                c.greetOnJoin = Json.b(o, "greetOnJoin", c.greetOnJoin);
                c.agentName = Json.str(o, "agentName", c.agentName);
                c.playerName = Json.str(o, "playerName", c.playerName);
                c.skinPlayer = Json.str(o, "skinPlayer", c.skinPlayer);
                c.skinModel = Json.str(o, "skinModel", c.skinModel);
                c.skinFile = Json.str(o, "skinFile", c.skinFile);
                // A blank value in the file means "the default".
                if (c.skinFile == null || c.skinFile.isBlank()) c.skinFile = "config/bririlor/skin.png";
                if (c.skinModel == null || c.skinModel.isBlank()) c.skinModel = "auto";
                // A blank playerName follows the name the agent speaks as.
                if (c.playerName == null || c.playerName.isBlank()) c.playerName = c.agentName;
            } catch (Exception e) {
                BririLor.LOG.warn("[bririlor] config unreadable, falling back to defaults", e);
                unreadable = true;
            }
        }

        // A known token means a client can reconnect across server restarts; a random one per boot can't.
        boolean wroteToken = false;
        // A blank token is never kept. A new one is generated and written to disk.
        if (c.token == null || c.token.isBlank()) {
            c.token = newToken();
            wroteToken = true;
        }

        instance = c;
        // Writes when the token is new or no file exists yet. An unchanged existing file, or one
        // that could not be read, is left untouched.
        if (!unreadable && (wroteToken || !Files.isRegularFile(file))) save();
    }

    /**
     * Rewrite the file reflecting the live config — used after generating a token so the player
     * has the secret to paste. Reads the existing file and <b>merges</b>, so keys not written
     * here are kept as they are.
     */
    public static synchronized void save() {
        // A no-op before load(), since there is no path to write to.
        if (file == null) return;
        JsonObject o = readDisk();
        for (String k : SETTABLE_BOOL) putKey(o, k);
        for (String k : SETTABLE_INT) putKey(o, k);
        for (String k : SETTABLE_TEXT) putKey(o, k);
        // token is in none of the SETTABLE lists, so it has to be written explicitly here.
        o.addProperty("token", instance.token);
        o.addProperty("enabled", instance.enabled);
        write(o);
    }

    /** Merge a single changed key into the on-disk JSON and write it back. */
    private static void writeKey(String key) {
        if (file == null) return;
        // Reading first keeps every key this change does not touch, including ones this class does
        // not know about.
        JsonObject o = readDisk();
        putKey(o, key);
        write(o);
    }

    private static JsonObject readDisk() {
        if (file != null && Files.isRegularFile(file)) {
            try {
                return JsonParser.parseString(
                    Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                // An unreadable file leads to an empty object below, so the next write replaces it
                // with only the keys being put.
                BririLor.LOG.warn("[bririlor] existing config is unreadable, rewriting it", e);
            }
        }
        return new JsonObject();
    }

    private static void write(JsonObject o) {
        try {
            String out = new GsonBuilder().setPrettyPrinting().create().toJson(o);
            // Overwrites the whole file in one call. A failure is only logged, and the live config
            // keeps the new value.
            Files.writeString(file, out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            BririLor.LOG.warn("[bririlor] could not write the config file", e);
        }
    }

    // ─── settable keys ───

    /** Keys a live {@code /agent config set} may change. */
    public static final List<String> SETTABLE = List.of(
        "allowCommands", "allowWrite", "playerName", "agentName", "skinFile", "skinModel",
        "skinPlayer", "greetOnJoin", "maxOutputChars", "maxLogLines", "host", "port", "enabled");

    /** Settable keys that are booleans / integers / plain strings, as written by {@link #save()}. */
    private static final List<String> SETTABLE_BOOL = List.of(
        "allowCommands", "allowWrite", "greetOnJoin", "enabled");
    private static final List<String> SETTABLE_INT = List.of(
        "maxOutputChars", "maxLogLines", "port");
    private static final List<String> SETTABLE_TEXT = List.of(
        "host", "playerName", "agentName", "skinFile", "skinPlayer", "skinModel");

    /** Write one settable key into the JSON object, from the live config. */
    private static void putKey(JsonObject o, String k) {
        AgentConfig c = instance;
        switch (k) {
            case "enabled" -> o.addProperty(k, c.enabled);
            case "host" -> o.addProperty(k, c.host);
            case "port" -> o.addProperty(k, c.port);
            case "allowCommands" -> o.addProperty(k, c.allowCommands);
            case "allowWrite" -> o.addProperty(k, c.allowWrite);
            case "greetOnJoin" -> o.addProperty(k, c.greetOnJoin);
            case "maxOutputChars" -> o.addProperty(k, c.maxOutputChars);
            case "maxLogLines" -> o.addProperty(k, c.maxLogLines);
            case "token" -> o.addProperty(k, c.token);
            case "agentName" -> o.addProperty(k, c.agentName);
            case "playerName" -> o.addProperty(k, c.playerName);
            case "skinPlayer" -> o.addProperty(k, c.skinPlayer);
            case "skinModel" -> o.addProperty(k, c.skinModel);
            case "skinFile" -> o.addProperty(k, c.skinFile);
            default -> { /* unknown keys are not written */ }
        }
    }

    /**
     * Set one key to a string value from {@code /agent config set}.
     *
     * <p>A problem comes back as a {@link SetResult} the command turns into a line of chat.
     * The bridge binds its address when it starts, so {@code host}, {@code port} and
     * {@code enabled} change nothing until a restart — and the result says so instead of
     * pretending a saved file is a live one.</p>
     */
    public static synchronized SetResult set(String key, String raw) {
        AgentConfig c = instance;
        // A null value is treated as empty. Surrounding spaces are dropped, so " slim " becomes
        // "slim".
        String value = raw == null ? "" : raw.trim();

        // Short aliases: `/agent config set player <newName>` renames the player you
        // materialize as, without typing a config key out in full. Aliases resolve before every
        // check below, so errors and the written key use the full name.
        key = switch (key) {
            case "player", "name" -> "playerName";
            case "skin" -> "skinFile";
            case "write" -> "allowWrite";
            case "commands" -> "allowCommands";
            default -> key;
        };

        // skinPlayer is the only key that may be cleared. Blank means following the player.
        if (value.isEmpty() && !key.equals("skinPlayer")) {
            return SetResult.error(key + " cannot be empty - pass a value, or edit the file");
        }

        switch (key) {
            case "host" -> {
                if (value.isBlank()) return SetResult.error("host cannot be empty");
                boolean safe = value.equals("127.0.0.1") || value.equalsIgnoreCase("localhost");
                c.host = value;
                writeKey("host");
                // Loopback is what this was designed for; anything else exposes the listener
                // beyond this machine, protected only by the token. Saying so is the decent thing.
                return safe ? SetResult.restart()
                    : new SetResult(true, true, "saved - WARNING: binding to " + value
                        + " exposes the bridge beyond this machine; the token is the only thing"
                        + " left protecting it");
            }
            case "port" -> {
                int p;
                try { p = Integer.parseInt(value); }
                catch (NumberFormatException e) { return SetResult.error("port must be a number"); }
                // Range check, e.g. "0" or "70000" is rejected and the old port stays.
                if (p < 1 || p > 65535) return SetResult.error("port must be 1-65535");
                c.port = p; writeKey("port"); return SetResult.restart();
            }
            // Text that is not a recognised boolean keeps the current value, yet the result is
            // still reported as saved.
            case "enabled" -> { c.enabled = parseBool(value, c.enabled); writeKey("enabled"); return SetResult.restart(); }
            // The token is deliberately NOT echoed and NOT accepted as plain text: a credential
            // does not belong in a screenshot or a log line. Rotate it by editing the file.
            case "token" -> { return SetResult.error("token is a credential: edit the file and restart (echoing it in chat would put it in screenshots and logs)"); }
            case "allowCommands" -> { c.allowCommands = parseBool(value, c.allowCommands); }
            case "allowWrite" -> { c.allowWrite = parseBool(value, c.allowWrite); }
            case "greetOnJoin" -> { c.greetOnJoin = parseBool(value, c.greetOnJoin); }
            case "playerName" -> { c.playerName = value; }
            case "agentName" -> { c.agentName = value; }
            case "skinFile" -> { c.skinFile = value; }
            case "skinModel" -> {
                String m = value.toLowerCase(Locale.ROOT);
                if (m.isEmpty() || !(m.equals("auto") || m.equals("wide") || m.equals("slim")))
                    return SetResult.error("skinModel must be auto, wide or slim");
                c.skinModel = m;
            }
            case "skinPlayer" -> { c.skinPlayer = value; }
            // A non-number keeps the current value and still writes it back, so "abc" leaves 16000
            // in place.
            case "maxOutputChars" -> { c.maxOutputChars = parseInt(value, c.maxOutputChars); }
            case "maxLogLines" -> { c.maxLogLines = parseInt(value, c.maxLogLines); }
            default -> {
                String hint = "";
                for (String settable : SETTABLE) {
                    // The first SETTABLE entry with this prefix wins, ignoring case. For example,
                    // "allow" suggests allowCommands.
                    if (settable.toLowerCase(Locale.ROOT).startsWith(key.toLowerCase(Locale.ROOT))) {
                        hint = " (did you mean '" + settable + "'?)";
                        break;
                    }
                }
                return SetResult.error("unknown setting '" + key + "'" + hint + " - run /agent config for the list");
            }
        }
        // Every branch that did not return has changed exactly one of these keys, takes effect
        // in the running process, and must reach the file — otherwise the change survives until
        // the next restart and then comes back as the old value, which is worse than never
        // having accepted it.
        writeKey(key);
        return SetResult.now();
    }

    private static boolean parseBool(String v, boolean fallback) {
        // Accepts true/1/on and false/0/off. Case is ignored for the words.
        if (v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("on")) return true;
        if (v.equalsIgnoreCase("false") || v.equals("0") || v.equalsIgnoreCase("off")) return false;
        return fallback;
    }

    private static int parseInt(String v, int fallback) {
        try { return Integer.parseInt(v); } catch (NumberFormatException e) { return fallback; }
    }

    /** Outcome of a live config change, rendered by the command as chat. */
    public static final class SetResult {
        public final boolean ok;
        /** True if the listener must restart before the change is actually in effect. */
        public final boolean needsRestart;
        public final String message;
        SetResult(boolean ok, boolean needsRestart, String message) {
            this.ok = ok; this.needsRestart = needsRestart; this.message = message;
        }
        static SetResult now() { return new SetResult(true, false, "saved"); }
        static SetResult restart() { return new SetResult(true, true, "saved - takes effect after a restart"); }
        static SetResult error(String m) { return new SetResult(false, false, m); }
    }

    /** Reload the file from disk into the live config. Returns false if the file was never loaded. */
    public static synchronized boolean reload() {
        // Reuses the directory of the last load, so migration and token generation apply again.
        if (file == null) return false;
        load(file.getParent()); // load() already merges over defaults and tolerates a bad file
        return true;
    }

    /** Path of the loaded config, or a placeholder if none was loaded. */
    public static String path() {
        return file == null ? "(not loaded)" : file.toString();
    }

    /** One line per effective setting, for {@code /agent config} — token masked. */
    public List<String> describeLines() {
        // A 48-character token shows as its first 4 and last 4 characters around "...". Anything
        // shorter than 12 characters shows as (unset).
        String tok = token == null || token.length() < 12 ? "(unset)"
            : token.substring(0, 4) + "..." + token.substring(token.length() - 4);
        List<String> l = new ArrayList<>();
        l.add("file      = " + path());
        l.add("enabled   = " + enabled + "    mode = " + AgentMode.id());
        l.add("host      = " + host + "    port = " + port);
        l.add("token     = " + tok + "  (masked)");
        l.add("playerName = " + resolvedPlayerName() + "    (the body)");
        l.add("agentName  = " + speakName() + "    (when no body exists)");
        l.add("allowCommands = " + allowCommands + "    allowWrite = " + allowWrite);
        l.add("skinFile  = " + (skinFile == null || skinFile.isBlank() ? "(none)" : skinFile)
            + "    skinModel = " + skinModel);
        l.add("skinPlayer = " + (skinPlayer == null || skinPlayer.isBlank() ? "(follows player)" : skinPlayer));
        l.add("greetOnJoin = " + greetOnJoin + "    maxOutputChars = " + maxOutputChars
            + "    maxLogLines = " + maxLogLines);
        return l;
    }

    private static String newToken() {
        // 24 random bytes give 48 lowercase hex characters, high nibble first for each byte.
        byte[] b = new byte[24];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }
}

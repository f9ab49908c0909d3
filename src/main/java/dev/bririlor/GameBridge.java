package dev.bririlor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.bririlor.fakeplayer.FakePlayers;
import dev.bririlor.util.Platform;
import dev.bririlor.util.TpsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * The one place that touches live Minecraft state.
 */
public final class GameBridge {
    private GameBridge() {}

    /**
     * Volatile so worker threads see attach and detach without locking; readers copy it to a local
     * before use.
     */
    private static volatile MinecraftServer server;

    public static void attach(MinecraftServer s) { server = s; }
    public static void detach() { server = null; }

public static ServerPlayer nearestHuman(ServerPlayer agent) {
    ServerPlayer best = null;
    double bestDist = Double.MAX_VALUE;
    for (ServerPlayer p : agent.serverLevel().getServer().getPlayerList().getPlayers()) {
        // skip the agent itself and all FakePlayers
        if (p == agent) continue;
        // Fake players are skipped by name, so a real player whose name matches a fake one is
        // skipped too.
        if (FakePlayers.names().contains(p.getGameProfile().getName())) continue;
        // Players in other dimensions are ignored; the result is null when no other human shares
        // the level.
        if (p.level() != agent.level()) continue;
        double d = p.distanceToSqr(agent);
        if (d < bestDist) { bestDist = d; best = p; }
    }
    return best;
}
    public static MinecraftServer server() {
        MinecraftServer s = server;
        if (s == null) throw new IllegalStateException("no server running (singleplayer world not loaded)");
        return s;
    }

    public static boolean running() { return server != null; }

    /** Run a task on the server thread and return its result, with a safety timeout. */
    public static <T> T onServer(Supplier<T> task, long timeoutMs) {
        MinecraftServer s = server();
        // Running inline on the server thread avoids waiting on a queued task that could only run
        // after this call returns.
        if (s.isSameThread()) return task.get();
        CompletableFuture<T> fut = new CompletableFuture<>();
        s.execute(() -> {
            try {
                // If the world was detached or replaced while the task was queued, it fails
                // instead of touching the new server.
                if (server != s) throw new IllegalStateException("the world changed before the task could run");
                fut.complete(task.get());
            } catch (Throwable t) { fut.completeExceptionally(t); }
        });
        try {
            return fut.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // On timeout the queued task is not cancelled and may still run later; only the caller
            // stops waiting.
            throw new IllegalStateException("server thread did not respond within " + timeoutMs + "ms");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for the server thread");
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            // Runtime exceptions from the task reach the caller unchanged; checked ones and errors
            // are wrapped.
            if (c instanceof RuntimeException re) throw re;
            throw new IllegalStateException(String.valueOf(c), c);
        }
    }

    /**
     * Resolve a target player. A named selector must match an online player. An omitted selector
     * uses the first player in the server's player list.
     */
    public static ServerPlayer player(String name) {
        List<ServerPlayer> all = server().getPlayerList().getPlayers();
        if (all.isEmpty()) throw new IllegalStateException("no player is online");
        // A blank name selects the first player in list order, not any particular one.
        if (name == null || name.isBlank()) return all.get(0);
        for (ServerPlayer p : all) {
            if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        }
        throw new IllegalArgumentException("no such player online: " + name);
    }

    /**
     * Run a Minecraft command as the player, capturing the messages it sends to its source.
     * Command output is returned directly to the agent.
     *
     * @param permissionLevel -1 = use the player's own level (min 2); otherwise used as given
     */
    public static String runCommand(String command, String runAs, int permissionLevel) {
        return runCommand(command, runAs, permissionLevel, null);
    }

    public static String runCommand(String command, String runAs, int permissionLevel,
                                    ServerLevel requestedLevel) {
        return onServer(() -> {
            if (AgentMode.isChat()) throw new IllegalStateException(
                    "chat mode does not run commands; use /agent work first");
            // A level from a world that has since been unloaded or replaced fails the identity
            // check and is rejected.
            if (requestedLevel != null
                    && server().getLevel(requestedLevel.dimension()) != requestedLevel) {
                throw new IllegalStateException(
                        "command level belongs to an inactive world");
            }
            String cmd = command.startsWith("/") ? command.substring(1) : command;
            ServerPlayer runner = player(runAs);
            CommandSourceStack base = runner.createCommandSourceStack();
            ServerLevel sourceLevel = requestedLevel != null
                    ? requestedLevel : base.getLevel();

            // Capture feedback lines through a custom CommandSource.
            List<String> captured = new ArrayList<>();
            CommandSource captor = new CaptureSource(captured, sourceLevel);

            // A negative level means the player's own operator level, but at least 2.
            int effective = permissionLevel < 0
                    ? Math.max(server().getProfilePermissions(runner.getGameProfile()), 2)
                    : permissionLevel;
            // The command source is rebuilt so feedback goes to the captor while position,
            // rotation, name and entity stay the player's.
            CommandSourceStack stack = new CommandSourceStack(
                captor,
                // Position comes from the player; the level may be a different one.
                base.getPosition(), base.getRotation(), sourceLevel,
                effective,
                base.getTextName(),
                base.getDisplayName(),
                base.getServer(),
                base.getEntity()
            );

            // Output is only whatever the command sent to its source; an empty string means no
            // feedback, not failure.
            server().getCommands().performPrefixedCommand(stack, cmd);

            if (captured.isEmpty()) return "";
            String out = String.join("\n", captured);
            int max = AgentConfig.get().maxOutputChars;
            // Example: with maxOutputChars 100, a 150-character result keeps its first 100
            // characters plus the truncation marker.
            if (out.length() > max) out = out.substring(0, max) + "\n\u2026[truncated]";
            return out;
        }, 30000);
    }

    /** A CommandSource that collects feedback lines and ignores everything else. */
    private static final class CaptureSource implements CommandSource {
        private final List<String> lines;
        private final ServerLevel level;

        CaptureSource(List<String> lines, ServerLevel level) {
            this.lines = lines;
            this.level = level;
        }

        @Override
        public void sendSystemMessage(Component message) {
            lines.add(message.getString());
        }

        @Override
        public boolean acceptsSuccess() { return true; }

        // Failure feedback is captured too, so the caller can tell success from failure.
        @Override
        public boolean acceptsFailure() { return true; }

        // Keep command feedback out of admin broadcasts.
        @Override
        public boolean shouldInformAdmins() { return false; }
    }

    // ---------------- chat ----------------
/** Speak as the agent under the name from {@link AgentConfig#resolvedPlayerName()}. */
public static void say(String text) {
    if (text == null || text.isBlank()) return;

    // The name is read before switching to the server thread and is the name reported to the
    // WebSocket.
    String speaker = AgentConfig.get().resolvedPlayerName();
    onServer(() -> {
        ServerPlayer agent = agentPlayer(speaker);
        if (agent == null) {
            // no agent player online: send the formatted line to everyone instead
            Component line = formatAgentLine(text);
            for (ServerPlayer p : server().getPlayerList().getPlayers()) p.sendSystemMessage(line);
        } else {
            // With an agent online the text goes out as unsigned chat attributed to that player,
            // so clients render it as ordinary chat.
            broadcastAsChat(agent, text);
        }
        return null;
    }, 10_000);

    // The push happens after the server task completes, and is skipped if onServer threw.
    BririLor.WS.pushChat(speaker, text, true);
}

/** Send a validated Minecraft JSON chat component to every online player. */
public static void sayComponent(JsonObject componentJson) {
    if (componentJson == null) return;
    onServer(() -> {
        var registries = server().registryAccess();
        final MutableComponent line;
        try {
            // Parse errors are logged and dropped, so one bad component sends nothing and does not
            // throw to the caller.
            line = Component.Serializer.fromJson(componentJson, registries);
        } catch (Exception error) {
            BririLor.LOG.warn("[bririlor] rejected an invalid say_json component", error);
            return null;
        }
        if (line == null) return null;
        for (ServerPlayer p : server().getPlayerList().getPlayers()) {
            p.sendSystemMessage(line);
        }
        return null;
    }, 10_000);
}

/** DM another player — formatted by {@link GameBridge#formatAgentLine(String)}, reported under {@link AgentConfig#resolvedPlayerName()}. */
public static void tell(String targetName, String text) {
    // Formatted before the server hop; an unknown target makes player() throw, so the WebSocket
    // push below is skipped.
    Component line = formatAgentLine(text);
    onServer(() -> {
        player(targetName).sendSystemMessage(line);
        return null;
    }, 10_000);

    String speaker = AgentConfig.get().resolvedPlayerName();
    BririLor.WS.pushChat(speaker, text, true);
}
/** Find an online agent player by name, or fall back to the first online agent. */
private static ServerPlayer agentPlayer(String name) {
    List<String> names = FakePlayers.names();
    if (names.isEmpty()) return null;  // no agents online
    for (String n : names) {
        if (n.equalsIgnoreCase(name)) return FakePlayers.byName(n);
    }
    // A configured name matching no agent still yields an agent, the first in the list.
    return FakePlayers.byName(names.get(0)); // fall back to first online agent
}
    /** Broadcast as an unsigned chat message from the agent player. */
    private static void broadcastAsChat(ServerPlayer agent, String text) {
        PlayerChatMessage msg = PlayerChatMessage.unsigned(agent.getUUID(), text);
        server().getPlayerList().broadcastChatMessage(msg, agent, ChatType.bind(ChatType.CHAT, agent));
    }

    private static Component formatAgentLine(String text) {
        return Component.literal("<" + AgentConfig.get().speakName() + "> ").withStyle(ChatFormatting.AQUA)
                .append(Component.literal(text));
    }

    // ---------------- state ----------------

    public static JsonObject snapshot() {
        // The null-check and use share one read, so a detach between them cannot give a null
        // dereference.
        MinecraftServer s = server; // single volatile read: null-check and use are the same value
        if (s == null) {
            JsonObject o = Json.obj();
            o.addProperty("dist", Platform.distName());
            o.addProperty("running", false);
            return o;
        }
        if (!s.isSameThread()) {
            try {
                // Off the server thread a failure or the 5-second timeout becomes an error object
                // instead of an exception.
                return onServer(GameBridge::snapshotNow, 5000);
            } catch (RuntimeException e) {
                JsonObject o = Json.obj();
                o.addProperty("dist", Platform.distName());
                o.addProperty("running", true);
                o.addProperty("error", e.toString());
                return o;
            }
        }
        return snapshotNow();
    }

    private static JsonObject snapshotNow() {
        MinecraftServer s = server();
        JsonObject o = Json.obj();
        o.addProperty("dist", Platform.distName());
        o.addProperty("running", true);
        o.addProperty("version", s.getServerVersion());
        o.addProperty("tick", s.getTickCount());
        o.addProperty("playerCount", s.getPlayerCount());
        o.addProperty("tpsEstimate", TpsTracker.tps());
        o.addProperty("world", s.overworld().dimension().location().toString());

        JsonArray arr = Json.arr();
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            JsonObject pj = Json.obj();
            pj.addProperty("name", p.getGameProfile().getName());
            pj.addProperty("uuid", p.getUUID().toString());
            pj.addProperty("dim", p.level().dimension().location().toString());
            pj.addProperty("x", round(p.getX()));
            pj.addProperty("y", round(p.getY()));
            pj.addProperty("z", round(p.getZ()));
            pj.addProperty("yaw", round(p.getYRot()));
            pj.addProperty("pitch", round(p.getXRot()));
            pj.addProperty("health", round(p.getHealth()));
            pj.addProperty("food", p.getFoodData().getFoodLevel());
            pj.addProperty("gameMode", p.gameMode.getGameModeForPlayer().getName());
            arr.add(pj);
        }
        o.add("players", arr);
        return o;
    }

    /**
     * Two decimal places: 12.3456 becomes 12.35.
     */
    static double round(double v) { return Math.round(v * 100.0) / 100.0; }

    // ---------------- helpers ----------------

    static String dimName(Entity e) {
        return e.level().dimension().location().toString().toLowerCase(Locale.ROOT);
    }

    static Vec3 of(double x, double y, double z) { return new Vec3(x, y, z); }

    /**
     * Vec2 takes pitch first, then yaw, so the arguments are swapped relative to this method's
     * order.
     */
    static Vec2 rotOf(float yaw, float pitch) { return new Vec2(pitch, yaw); }
}

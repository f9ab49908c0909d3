package dev.bririlor;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The player-facing commands of the dual-mode persona.
 *
 * <p>Their job is to <b>transmit intent</b> from the game to the agent over the existing
 * WebSocket: each command sends a structured {@code agent_cmd} message, and {@code /work} and
 * {@code /chat} also switch the local {@link AgentMode}.</p>
 *
 * <ul>
 *   <li>{@code /agent work|chat|new|session [which]} — the commands themselves.</li>
 *   <li>{@code /agent config [reload | set <key> <value>]} — read or change the on-disk config.</li>
 *   <li>{@code /work} {@code /chat} {@code /new} {@code /session} — one-word aliases, registered
 *       only where no other mod already owns the root.</li>
 * </ul>
 */
public final class AgentCommands {

    private AgentCommands() {}

    /**
     * Returns 0 and sends nothing when commands are disabled or no WebSocket client is connected.
     * In either case the local mode is left unchanged; it returns 1 once the message is broadcast.
     */
    private static int send(CommandSourceStack stack, String cmd, String arg) {
        if (!AgentConfig.get().allowCommands) {
            stack.sendFailure(Component.literal("[agent] 命令已被配置禁用 (allowCommands=false)"));
            return 0;
        }
        // This runs before the mode switch below, so a command refused for lack of a listener
        // never flips /work or /chat locally.
        if (BririLor.WS.size() == 0) {
            stack.sendFailure(Component.literal("[agent] 没有 agent 在听（WS 客户端 0 个）"));
            return 0;
        }

        // The local mode is switched before broadcasting, so the player does not have to wait
        // for the agent to answer before the change shows.
        JsonObject body = Json.obj();
        body.addProperty("type", "agent_cmd");
        body.addProperty("cmd", cmd);
        if (arg != null) body.addProperty("arg", arg);
        // Only work and chat change the mode. new and session just report the current mode.
        if ("work".equals(cmd)) AgentMode.set(AgentMode.Mode.WORK);
        else if ("chat".equals(cmd)) AgentMode.set(AgentMode.Mode.CHAT);
        // Read after the switch, so a /work message already carries "work".
        body.addProperty("mode", AgentMode.id());
        body.addProperty("by", stack.getTextName());

        // Goes to every connected client subscribed to the chat topic.
        BririLor.WS.broadcast(WsHub.TOPIC_CHAT, body);

        // The echo shows the argument only when one was given, e.g. "[agent] session foo bar".
        stack.sendSuccess(() -> Component.literal("[agent] " + cmd + (arg == null ? "" : " " + arg)), false);
        return 1;
    }

    /** The {@code session [which]} branch of {@code /agent}. */
    private static LiteralArgumentBuilder<CommandSourceStack> sessionBranch() {
        // With no argument the message carries no "arg" key. greedyString takes the rest of the
        // line, spaces included.
        return Commands.literal("session")
            .executes(c -> send(c.getSource(), "session", null))
            .then(Commands.argument("which", StringArgumentType.greedyString())
                .executes(c -> send(c.getSource(), "session", StringArgumentType.getString(c, "which"))));
    }

    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();

        // Permission level 2 gates the whole tree, including the config subcommands.
        d.register(Commands.literal("agent")
            .requires(s -> s.hasPermission(2))
            .then(Commands.literal("work").executes(c -> send(c.getSource(), "work", null)))
            .then(Commands.literal("chat").executes(c -> send(c.getSource(), "chat", null)))
            .then(Commands.literal("new").executes(c -> send(c.getSource(), "new", null)))
            .then(sessionBranch())
            // Read or change the on-disk config without leaving the game. Hot-applicable keys
            // take effect now; the listener-shaped ones (host / port / enabled) take effect after
            // a restart, and `set` says so instead of pretending.
            .then(Commands.literal("config")
                .executes(c -> showConfig(c.getSource()))
                .then(Commands.literal("reload").executes(c -> reloadConfig(c.getSource())))
                .then(Commands.literal("set")
                    .then(Commands.argument("key", StringArgumentType.word())
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                            .executes(c -> setConfig(c.getSource(),
                                StringArgumentType.getString(c, "key"),
                                StringArgumentType.getString(c, "value")))))))
        );

        // ─── one-word aliases ───
        // `/work` is what a player TYPES; `/agent work` is what they would have to remember.
        // The aliases never bypass the permission check, and they never shadow another mod's
        // command — registering over an existing root is refused and logged instead.
        alias(d, "work", "work");
        // Each alias is checked on its own, so one taken root does not stop the others.
        alias(d, "chat", "chat");
        alias(d, "new", "new");
        alias(d, "session", "session");
    }

    // ─── /agent config ───

    private static int showConfig(CommandSourceStack stack) {
        // One snapshot of the live config. A reload during the loop does not mix old and new
        // values.
        java.util.List<String> lines = AgentConfig.get().describeLines();
        stack.sendSuccess(() -> Component.literal("[agent] " + lines.size() + " settings"), false);
        for (String line : lines) {
            stack.sendSuccess(() -> Component.literal("  " + line), false);
        }
        stack.sendSuccess(() -> Component.literal("  settable: "
            + String.join(" ", AgentConfig.SETTABLE)), false);
        stack.sendSuccess(() -> Component.literal(
            "  /agent config set <key> <value>   |   /agent config reload"), false);
        return 1;
    }

    private static int reloadConfig(CommandSourceStack stack) {
        // Fails only when load() never ran. A file that exists but is unreadable still reloads, as
        // defaults.
        if (!AgentConfig.reload()) {
            stack.sendFailure(Component.literal("[agent] config file was never loaded"));
            return 0;
        }
        stack.sendSuccess(() -> Component.literal(
            "[agent] reloaded " + AgentConfig.path() + " (mode = " + AgentMode.id() + ")"), false);
        return 1;
    }

    private static int setConfig(CommandSourceStack stack, String key, String value) {
        AgentConfig.SetResult r = AgentConfig.set(key, value);
        if (!r.ok) {
            stack.sendFailure(Component.literal("[agent] " + r.message));
            return 0;
        }
        // The token can never get here, because set() rejects it, so the echoed value is never the
        // credential.
        stack.sendSuccess(() -> Component.literal("[agent] " + key + " = " + value + " (" + r.message + ")"), false);
        return 1;
    }

    private static void alias(CommandDispatcher<CommandSourceStack> d,
                              String root, String command) {
        // Only roots already in the dispatcher at this moment count. /agent is registered above,
        // before any alias.
        if (d.getRoot().getChild(root) != null) {
            BririLor.LOG.info("[bririlor] /{} is already claimed by another mod; alias skipped", root);
            return;
        }
        LiteralArgumentBuilder<CommandSourceStack> a = Commands.literal(root)
            .requires(s -> s.hasPermission(2))
            .executes(c -> send(c.getSource(), command, null));
        // Only the session alias takes an argument, mirroring sessionBranch().
        if ("session".equals(command)) {
            a.then(Commands.argument("which", StringArgumentType.greedyString())
                .executes(c -> send(c.getSource(), "session",
                    StringArgumentType.getString(c, "which"))));
        }
        d.register(a);
    }
}

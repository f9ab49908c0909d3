/*
 * Ties the bridge to the NeoForge lifecycle. The constructor loads config and starts the HTTP
 * bridge, then registers listeners on the game event bus. Server start attaches the game bridge
 * and announces it. Server stop tears down agent state before detaching, and every post-tick
 * advances the agent loops and trackers. Block place and break events for blocks with a block
 * entity, player join and leave, and real players' chat are sent to the chat log and the WebSocket
 * hub. Config is loaded twice: once here and again when the server has started.
 */
package dev.bririlor;

import com.google.gson.JsonObject;

import dev.bririlor.fakeplayer.AgentActions;
import dev.bririlor.fakeplayer.AgentFollow;
import dev.bririlor.fakeplayer.AgentIdle;
import dev.bririlor.fakeplayer.AgentMovement;
import dev.bririlor.fakeplayer.FakePlayers;
import dev.bririlor.util.Platform;
import dev.bririlor.util.TpsTracker;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod(BririLor.MOD_ID)
public final class BririLorMod {

    public BririLorMod(IEventBus modBus, ModContainer container) {
        // Bring up the bridge in the constructor so it's reachable as soon as the mod loads.
        // Best-effort (the game must still load if the port is taken).
        try {
            // Config must be loaded before startHttp, because startHttp reads AgentConfig.get()
            // for the enabled flag, host and port.
            AgentConfig.load(Platform.configDir());
            BririLor.LOG.info("[bririlor] v{} starting on {}", BririLor.VERSION, Platform.distName());
            BririLor.startHttp();
        } catch (Throwable t) {
            // Catching Throwable rather than Exception means that even errors such as a missing
            // class do not abort mod construction, and the listeners below are still registered.
            BririLor.LOG.error("[bririlor] failed to start the HTTP bridge; the game will still load", t);
        }

        // These listeners go on the game bus, not the mod bus passed in, because server, tick,
        // block, player and chat events are fired there.
        IEventBus bus = NeoForge.EVENT_BUS;

        // `/agent ...` command tree.
        bus.addListener(AgentCommands::register);

        bus.addListener((ServerStartedEvent e) -> {
            GameBridge.attach(e.getServer());
            BririLor.LOG.info("[bririlor] world loaded: {}", e.getServer().overworld().dimension().location());
            AgentConfig.load(Platform.configDir());     // pick up edits to agentinminecraft.json
            AgentDiscovery.publish();
            BririLor.WS.pushEvent("server_started", GameBridge.snapshot());
        });

        bus.addListener((ServerStoppingEvent e) -> {
            // Pushed first, while WebSocket clients are still connected and before any teardown
            // runs.
            BririLor.WS.pushEvent("server_stopping", null);
            // Tear the world's fake players down before detaching the server.
            try {
                // Movement and actions are stopped before the fake players are despawned. If any
                // of these steps throws, the finally block still clears the registries and
                // detaches the server.
                AgentMovement.stopAll(e.getServer());
                AgentActions.cancelAll(e.getServer());
                FakePlayers.despawnAll(e.getServer());
            } finally {
                AgentDiscovery.withdraw();
                EditHistory.clear();     // reversible-edit ledger is per-world; don't leak it
            Watchers.clear();
            Highlights.clear();     // per-server particle-highlight registry
                GameBridge.detach();
            }
        });

        bus.addListener((ServerTickEvent.Post e) -> {
            // Runs once per server tick in the Post phase, after that tick's game work. The order
            // of these calls is the order in which the subsystems advance each tick.
            AgentMovement.tick(e.getServer());
            AgentFollow.tick(e.getServer());
            AgentIdle.tick(e.getServer());
            TpsTracker.onTick();
            Highlights.tick(e.getServer());
            Watchers.tick(e.getServer());
        });

        // Stream block changes to the "blocks" topic (block-entity place/break only).
        bus.addListener((BlockEvent.EntityPlaceEvent e) -> {
            // Client-side levels are ignored. The pattern variable sl is reused below for the
            // dimension id.
            if (!(e.getLevel() instanceof ServerLevel sl)) return;
            // Only blocks that carry a block entity, such as a chest, are streamed. Ordinary
            // blocks produce no event.
            if (!e.getPlacedBlock().hasBlockEntity()) return;
            JsonObject d = Json.obj();
            // The position is sent as one string: a block at (10, 64, -3) gives "10,64,-3".
            d.addProperty("pos", e.getPos().getX() + "," + e.getPos().getY() + "," + e.getPos().getZ());
            // Concatenating with "" turns the registry key into its text form, for example
            // "minecraft:chest".
            d.addProperty("block", BuiltInRegistries.BLOCK.getKey(e.getPlacedBlock().getBlock()) + "");
            d.addProperty("dimension", sl.dimension().location().toString());
            BririLor.WS.pushTopic(WsHub.TOPIC_BLOCKS, "block_place", d);
        });
        bus.addListener((BlockEvent.BreakEvent e) -> {
            if (!(e.getLevel() instanceof ServerLevel sl)) return;
            if (!e.getState().hasBlockEntity()) return;
            JsonObject d = Json.obj();
            d.addProperty("pos", e.getPos().getX() + "," + e.getPos().getY() + "," + e.getPos().getZ());
            d.addProperty("block", BuiltInRegistries.BLOCK.getKey(e.getState().getBlock()) + "");
            d.addProperty("dimension", sl.dimension().location().toString());
            // getPlayer() may be null, and a null String passed to addProperty is stored as a JSON
            // null.
            d.addProperty("player", e.getPlayer() == null ? null : e.getPlayer().getName().getString());
            BririLor.WS.pushTopic(WsHub.TOPIC_BLOCKS, "block_break", d);
        });

        // Join/leave go to the chat log and the WS hub.
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            ChatLog.add(null, e.getEntity().getName().getString() + " joined", true);
            BririLor.WS.pushEvent("player_join", GameBridge.snapshot());
            // The greeting goes out only when greetOnJoin is set and the bridge is running, so
            // port() is not -1. The joining entity must also be a ServerPlayer whose profile name
            // is not one of the fake players.
            if (AgentConfig.get().greetOnJoin && BririLor.running()
                    && e.getEntity() instanceof ServerPlayer sp
                    && !FakePlayers.names().contains(sp.getGameProfile().getName())) {
                sp.sendSystemMessage(Component.literal(
                        "[bririlor] 桥接已就绪 · 127.0.0.1:" + BririLor.port() + " · MCP + WS 在线"));
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            ChatLog.add(null, e.getEntity().getName().getString() + " left", true);
            BririLor.WS.pushEvent("player_leave", GameBridge.snapshot());
        });

        bus.addListener((ServerChatEvent e) -> {
            // The raw text is what the player typed, before any formatting the chat event may
            // apply.
            String name = e.getUsername(); String body = e.getRawText();
            // Only real players' chat is logged and pushed; fake players are skipped.
            if (FakePlayers.names().contains(name)) return;
            ChatLog.add(name, body, false);
            BririLor.WS.pushChat(name, body, false);
        });
    }
}

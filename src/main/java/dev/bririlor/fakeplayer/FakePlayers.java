package dev.bririlor.fakeplayer;

import com.mojang.authlib.GameProfile;

import dev.bririlor.BririLor;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.ChannelAttributes;
import net.neoforged.neoforge.network.registration.NetworkPayloadSetup;

/**
 * Registry of the fake players this mod controls.
 *
 * <p>Each agent player is a real {@link ServerPlayer} on a {@link FakeConnection}.
 * The negotiated channels of a real client are copied onto that connection here.</p>
 */
public final class FakePlayers {

    // Keyed by profile name.
    private static final Map<String, ServerPlayer> LIVE = new LinkedHashMap<>();

    private FakePlayers() {}

    /** The profile under which an agent player is spawned: the name plus an offline-mode UUID derived from it. */
    public static GameProfile profileOf(String name) {
        // Same derivation the server uses for offline-mode players, so a given name always maps to
        // the same UUID across spawns and restarts.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new GameProfile(uuid, name);
    }

    /** The client settings an agent player reports. */
    private static ClientInformation agentClientInformation() {
        // View distance 2 keeps the chunks sent for an agent small; 127 enables every skin layer
        // bit.
        return new ClientInformation("en_us", 2, ChatVisiblity.FULL, true, 127, HumanoidArm.RIGHT, false, false);
    }

    /**
     * Spawns a server-side player under the given name and places it at the position. Throws if
     * the name is already an agent or any online player holds its UUID; synchronized with the
     * other registry methods so LIVE is never read mid-update.
     */
    public static synchronized ServerPlayer spawn(MinecraftServer server, ServerLevel level, String name,
                                                  double x, double y, double z, float yaw, float pitch) throws Exception {
        if (LIVE.containsKey(name)) {
            throw new IllegalStateException("agent player '" + name + "' is already spawned");
        }
        GameProfile profile = profileOf(name);

        // A real player with the same name shares the offline UUID, so placing a second one would
        // collide in the player list.
        if (server.getPlayerList().getPlayer(profile.getId()) != null) {
            throw new IllegalStateException("a player with name '" + name + "' is already online");
        }

        ServerPlayer player = new ServerPlayer(server, level, profile, agentClientInformation());

        // Mirror a real client's negotiated channels onto the fake connection.
        FakeConnection connection = new FakeConnection();
        // With no real player online the anchor is null and the copy is skipped, leaving the fake
        // connection with no mirrored channels.
        copyNegotiatedChannels(anchorConnection(server), connection);

        CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
        // The listener must be set before placeNewPlayer, which sends join packets through
        // player.connection.
        player.connection = new ServerGamePacketListenerImpl(server, connection, player, cookie);

        server.getPlayerList().placeNewPlayer(connection, player, cookie);

        // Runs after placement so the move goes through the live listener and its pending teleport
        // can be cleared.
        teleport(player, level, x, y, z, yaw, pitch);

        // Registered only after every step above succeeded; an exception leaves LIVE unchanged.
        LIVE.put(name, player);
        return player;
    }

    /**
     * Server-side move, then drop the pending teleport the move opened, since
     * no client will ever confirm it.
     */
    public static void teleport(ServerPlayer player, ServerLevel level, double x, double y, double z,
                                float yaw, float pitch) {
        player.teleportTo(level, x, y, z, yaw, pitch);
        // Without this the listener keeps waiting for a confirmation and holds back movement
        // handling for the agent.
        clearAwaitingTeleport(player.connection);
    }

    /**
     * Does nothing for a null listener; any reflection failure is logged and ignored, so the
     * teleport itself still stands.
     */
    private static void clearAwaitingTeleport(ServerGamePacketListenerImpl listener) {
        if (listener == null) {
            return;
        }
        // The field is not public, so it is reached reflectively.
        try {
            Field field =
                    ServerGamePacketListenerImpl.class.getDeclaredField("awaitingPositionFromClient");
            field.setAccessible(true);
            field.set(listener, null);
        } catch (Throwable t) {
            BririLor.LOG.warn("[bririlor] could not clear the pending teleport", t);
        }
    }

    /**
     * Returns false for a name that is not a live agent. Removes the entry first so the player is
     * gone from the registry even if a later step throws.
     */
    public static synchronized boolean despawn(MinecraftServer server, String name) {
        ServerPlayer player = LIVE.remove(name);
        if (player == null) {
            return false;
        }
        // Stop any running movement or block breaking before removal.
        AgentMovement.stop(player);
        AgentActions.cancelBreak(player);
        server.getPlayerList().remove(player);
        return true;
    }

    public static synchronized void despawnAll(MinecraftServer server) {
        // Iterates a copy because despawn removes from LIVE during the loop.
        for (String name : new ArrayList<>(LIVE.keySet())) {
            despawn(server, name);
        }
    }

    /**
     * Returns copies so callers can iterate without holding the lock.
     */
    public static synchronized List<ServerPlayer> all() {
        return new ArrayList<>(LIVE.values());
    }

    public static synchronized List<String> names() {
        return new ArrayList<>(LIVE.keySet());
    }

    public static synchronized ServerPlayer byName(String name) {
        return LIVE.get(name);
    }

    /** The agent player closest to {@code pos}, or null when none are spawned. */
    public static synchronized ServerPlayer nearest(Vec3 pos) {
        ServerPlayer best = null;
        // Compared as squared distances, which orders the same as real distances without a square
        // root. Ties keep the earlier-spawned player.
        double bestSq = Double.MAX_VALUE;
        for (ServerPlayer fake : LIVE.values()) {
            double sq = fake.position().distanceToSqr(pos);
            if (sq < bestSq) {
                bestSq = sq;
                best = fake;
            }
        }
        return best;
    }

    /** The connection of the first online non-agent player, or null when there is none. */
    private static Connection anchorConnection(MinecraftServer server) {
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            // Agents are skipped by name because their connections are fake and carry no
            // negotiated channels.
            if (LIVE.containsKey(other.getGameProfile().getName())) {
                continue; // another agent, not a real client
            }
            if (other.connection != null) {
                return other.connection.getConnection();
            }
        }
        return null; // no real player online
    }

    /** Copies a real client's payload setup and common channels onto the fake connection. */
    private static void copyNegotiatedChannels(Connection source, FakeConnection target) {
        if (source == null) {
            return;
        }
        try {
            NetworkPayloadSetup setup = ChannelAttributes.getPayloadSetup(source);
            if (setup != null) {
                ChannelAttributes.setPayloadSetup(target, setup);
            }
        } catch (Throwable t) {
            BririLor.LOG.warn("[bririlor] could not mirror the payload setup", t);
        }
        for (ConnectionProtocol protocol : ConnectionProtocol.values()) {
            try {
                // Called on the source too, so a protocol with no entry yields an empty set
                // instead of null.
                var channels = ChannelAttributes.getOrCreateCommonChannels(source, protocol);
                if (!channels.isEmpty()) {
                    ChannelAttributes.getOrCreateCommonChannels(target, protocol).addAll(channels);
                }
            } catch (Throwable t) {
                BririLor.LOG.warn("[bririlor] could not mirror channels for {}", protocol, t);
            }
        }
    }
}

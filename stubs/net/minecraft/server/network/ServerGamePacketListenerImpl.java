// Stand-in for Minecraft's ServerGamePacketListenerImpl (not the real game): only what this project calls, written from its callers.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl implements ServerCommonPacketListener {
    private final MinecraftServer server;
    private final Connection connection;
    public final ServerPlayer player;
    /** Set by teleport; until the client confirms (or someone clears it) movement input is held back. */
    private Vec3 awaitingPositionFromClient;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
                                        CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
    }

    @Override
    public Connection getConnection() { return connection; }

    /** Moves the player and waits for the client to confirm the new position. */
    public void teleport(double x, double y, double z, float yaw, float pitch) {
        // No position packet goes to the client here, unlike the game; only the pending position
        // is set.
        player.setPos(x, y, z);
        player.setYRot(yaw);
        player.setXRot(pitch);
        awaitingPositionFromClient = new Vec3(x, y, z);
    }

    /** Stand-in: the pending teleport, or null. */
    public Vec3 awaitingPositionFromClient() { return awaitingPositionFromClient; }

    /** NeoForge checks every outgoing packet before it goes out on the connection. */
    public void send(Packet<?> packet) {
        NetworkRegistry.checkPacket(packet, this);
        connection.send(packet);
    }
}

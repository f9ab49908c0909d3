// Stand-in for Minecraft's ClientboundLoginPacket (not the real game): only what this project calls, written from its callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/** The first packet a joining player is sent: its entity id. */
public record ClientboundLoginPacket(int playerId) implements Packet<PacketListener> {}

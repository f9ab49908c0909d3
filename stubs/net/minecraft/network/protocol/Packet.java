// Stand-in for Minecraft's Packet (not the real game): only what this project calls, written from its callers.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {}

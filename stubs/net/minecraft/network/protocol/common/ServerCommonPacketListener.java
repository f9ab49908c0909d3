// Stand-in for Minecraft's ServerCommonPacketListener (not the real game): only what this project calls, written from its callers.
package net.minecraft.network.protocol.common;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;

public interface ServerCommonPacketListener extends PacketListener {
    Connection getConnection();
}

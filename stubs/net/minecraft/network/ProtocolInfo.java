// Stand-in for Minecraft's ProtocolInfo (not the real game): only what this project calls, written from its callers.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public interface ProtocolInfo<T extends PacketListener> {
    ConnectionProtocol id();

    PacketFlow flow();
}

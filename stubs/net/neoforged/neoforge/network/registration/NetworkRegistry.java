// Stand-in for NeoForge's NetworkRegistry (not the real loader): only what this project calls, written from its callers.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;

public class NetworkRegistry {
    private NetworkRegistry() {}

    /** Refuses to send on a connection that never negotiated its payload channels. */
    public static void checkPacket(Packet<?> packet, ServerCommonPacketListener listener) {
        if (ChannelAttributes.getPayloadSetup(listener.getConnection()) == null) {
            throw new IllegalStateException("cannot send " + packet.getClass().getSimpleName()
                    + ": the connection has no negotiated payload setup");
        }
    }
}

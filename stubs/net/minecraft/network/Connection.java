// Stand-in for Minecraft's Connection (not the real game): only what this project calls, written from its callers.
package net.minecraft.network;

import io.netty.channel.Channel;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/** A connection over a Netty channel; the stand-in sends nothing anywhere. */
public class Connection {
    private final PacketFlow receiving;
    private Channel channel;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public Channel channel() { return channel; }

    /** Stand-in: attaches the Netty channel (the game does it when the socket connects). */
    public void setChannel(Channel channel) { this.channel = channel; }

    public void tick() {}

    protected void tickSecond() {}

    public void send(Packet<?> packet) { send(packet, null); }

    public void send(Packet<?> packet, PacketSendListener listener) { send(packet, listener, true); }

    public void send(Packet<?> packet, PacketSendListener listener, boolean flush) {
        if (listener != null) {
            // This reports success at once though nothing is written, while the game calls it only
            // after the packet is written.
            listener.onSuccess();
        }
    }

    public void flushChannel() {}

    public void disconnect(Component reason) { disconnect(new DisconnectionDetails(reason)); }

    public void disconnect(DisconnectionDetails details) {}

    public boolean isMemoryConnection() { return false; }

    public SocketAddress getRemoteAddress() { return channel == null ? null : channel.remoteAddress(); }

    public String getLoggableAddress(boolean logIps) { return logIps ? String.valueOf(getRemoteAddress()) : "IP hidden"; }

    public void setupOutboundProtocol(ProtocolInfo<?> protocolInfo) {}

    public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> protocolInfo, T packetListener) {}
}

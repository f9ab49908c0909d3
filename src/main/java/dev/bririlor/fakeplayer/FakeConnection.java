package dev.bririlor.fakeplayer;

import dev.bririlor.BririLor;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * A do-nothing {@link Connection} for server-side fake players: every packet is dropped,
 * ticking and disconnecting do nothing, and its channel is a placeholder
 * {@link EmbeddedChannel} so the field is never null.
 */
public final class FakeConnection extends Connection {

    /**
     * Fixed loopback address with port 0, returned wherever the server asks for the remote
     * address.
     */
    private static final SocketAddress LOOPBACK = new InetSocketAddress("127.0.0.1", 0);

    public FakeConnection() {
        // Fake players are server-side, so the connection takes the serverbound flow direction.
        super(PacketFlow.SERVERBOUND);
        // Connection.channel is otherwise left null for a connection without a socket.
        attachPlaceholderChannel(this);
    }

    private static void attachPlaceholderChannel(Connection connection) {
        try {
            // Reflection by field name. If it fails, only an error is logged and construction
            // continues with the channel unset.
            Field channelField = Connection.class.getDeclaredField("channel");
            channelField.setAccessible(true);
            channelField.set(connection, new EmbeddedChannel());
        } catch (Throwable t) {
            BririLor.LOG.error("[bririlor] could not attach the placeholder channel", t);
        }
    }

    @Override
    public void tick() {
        // intentional no-op: there is no real channel to service.
    }

    @Override
    protected void tickSecond() {
        // intentional no-op
    }

    @Override
    public void send(Packet<?> packet) {
        // packets are dropped
    }

    @Override
    public void send(Packet<?> packet, PacketSendListener listener) {
        // packets are dropped
    }

    @Override
    public void send(Packet<?> packet, PacketSendListener listener, boolean flush) {
        // packets are dropped
    }

    @Override
    public void flushChannel() {
        // nothing to flush
    }

    @Override
    public void disconnect(Component reason) {
        // intentional no-op
    }

    @Override
    public void disconnect(DisconnectionDetails details) {
        // intentional no-op
    }

    @Override
    public boolean isMemoryConnection() {
        // reported as an in-process connection.
        return true;
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return LOOPBACK;
    }

    @Override
    public String getLoggableAddress(boolean logIps) {
        // Fixed label used wherever the server logs this connection's address.
        return "agent-local";
    }

    @Override
    public void setupOutboundProtocol(ProtocolInfo<?> protocolInfo) {
        // intentional no-op
    }

    @Override
    public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> protocolInfo, T packetListener) {
        // intentional no-op
    }
}

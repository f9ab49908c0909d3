// Stand-in for NeoForge's ChannelAttributes (not the real loader): only what this project calls, written from its callers.
package net.neoforged.neoforge.network.registration;

import io.netty.util.AttributeKey;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.resources.ResourceLocation;

/** Negotiated network state kept as attributes on the connection's Netty channel. */
public final class ChannelAttributes {
    private static final AttributeKey<NetworkPayloadSetup> PAYLOAD_SETUP =
            AttributeKey.valueOf("neoforge:payload_setup");
    private static final AttributeKey<Map<ConnectionProtocol, Set<ResourceLocation>>> COMMON_CHANNELS =
            AttributeKey.valueOf("neoforge:common_channels");

    private ChannelAttributes() {}

    public static NetworkPayloadSetup getPayloadSetup(Connection connection) {
        return connection.channel().attr(PAYLOAD_SETUP).get();
    }

    public static void setPayloadSetup(Connection connection, NetworkPayloadSetup setup) {
        connection.channel().attr(PAYLOAD_SETUP).set(setup);
    }

    public static Set<ResourceLocation> getOrCreateCommonChannels(Connection connection, ConnectionProtocol protocol) {
        Map<ConnectionProtocol, Set<ResourceLocation>> all = connection.channel().attr(COMMON_CHANNELS).get();
        if (all == null) {
            all = new EnumMap<>(ConnectionProtocol.class);
            Map<ConnectionProtocol, Set<ResourceLocation>> prev = connection.channel().attr(COMMON_CHANNELS).setIfAbsent(all);
            if (prev != null) {
                all = prev;
            }
        }
        return all.computeIfAbsent(protocol, p -> new HashSet<>());
    }
}

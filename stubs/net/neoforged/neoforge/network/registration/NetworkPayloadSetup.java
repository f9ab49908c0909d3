// Stand-in for NeoForge's NetworkPayloadSetup (not the real loader): only what this project calls, written from its callers.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Set;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.resources.ResourceLocation;

/** The payload channels negotiated with a client, per protocol. */
public record NetworkPayloadSetup(Map<ConnectionProtocol, Set<ResourceLocation>> channels) {

    public static NetworkPayloadSetup empty() {
        return new NetworkPayloadSetup(Map.of());
    }
}

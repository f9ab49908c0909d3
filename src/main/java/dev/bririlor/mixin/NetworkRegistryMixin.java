package dev.bririlor.mixin;

import dev.bririlor.fakeplayer.FakeConnection;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skip NeoForge's packet check for an agent player, whose connection is a
 * {@link FakeConnection}.
 */
@Mixin(value = NetworkRegistry.class, remap = false)
public abstract class NetworkRegistryMixin {

    @Inject(method = "checkPacket", at = @At("HEAD"), cancellable = true)
    private static void bririlor$skipCheckForFakePlayer(Packet<?> packet, ServerCommonPacketListener listener,
                                                       CallbackInfo ci) {
        // Only agent connections are affected; every other listener, and a null one, goes through
        // the normal check.
        if (listener != null && listener.getConnection() instanceof FakeConnection) {
            ci.cancel();
        }
    }
}

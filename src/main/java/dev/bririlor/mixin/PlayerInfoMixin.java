package dev.bririlor.mixin;

import com.mojang.authlib.GameProfile;

import dev.bririlor.client.LocalSkin;

import java.util.function.Supplier;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Use a locally available skin for a profile when there is one, short-circuiting
 * {@link PlayerInfo#createSkinLookup}.
 */
@Mixin(value = PlayerInfo.class, remap = false)
public abstract class PlayerInfoMixin {

    @Inject(method = "createSkinLookup", at = @At("HEAD"), cancellable = true)
    private static void bririlor$useLocalSkin(GameProfile profile,
                                             CallbackInfoReturnable<Supplier<PlayerSkin>> cir) {
        // A null result falls through to the normal lookup.
        PlayerSkin skin = LocalSkin.forProfile(profile);
        if (skin != null) {
            // The supplier always returns the same already-resolved skin.
            cir.setReturnValue(() -> skin);
        }
    }
}

// Stand-in for the game's PlayerInfo (not the real game): only the skin lookup this project's mixin targets.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.function.Supplier;

import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private PlayerInfo() {}

    /** The skin for a profile: with no skin server here, the default wide skin. */
    public static Supplier<PlayerSkin> createSkinLookup(GameProfile profile) {
        PlayerSkin skin = new PlayerSkin(
                ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png"),
                null, null, null, PlayerSkin.Model.WIDE, true);
        return () -> skin;
    }
}

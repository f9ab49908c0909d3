// Stand-in for NeoForge's FMLEnvironment (not the real loader): only what this project calls, written from its callers.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    /** The side the game runs on; set by the dev host before the mod loads (null before that). */
    public static Dist dist;
}

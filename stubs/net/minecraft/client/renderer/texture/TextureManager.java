// Stand-in for the game's TextureManager (not the real game): only what this project calls, written from its callers.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> prefixCounts = new HashMap<>();

    /** Registers a dynamic texture under a fresh id "minecraft:dynamic/<name>_<n>", n counting up per name. */
    public synchronized ResourceLocation register(String name, AbstractTexture texture) {
        int n = prefixCounts.merge(name, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", "dynamic/" + name + "_" + n);
        textures.put(id, texture);
        return id;
    }
}

// Stand-in for Minecraft's Registry (not the real game): only what this project calls, written from its callers.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Id <-> value map. A registry with a default id answers unknown ids with that entry. */
public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();
    private final ResourceLocation defaultId;

    /** @param defaultId entry returned by get() for unknown ids, or null for none */
    public Registry(ResourceLocation defaultId) {
        this.defaultId = defaultId;
    }

    public synchronized T register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration: " + id);
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    /** The id of value, or null when it is not registered. */
    public synchronized ResourceLocation getKey(T value) { return ids.get(value); }

    public synchronized boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    public synchronized T get(ResourceLocation id) {
        T value = byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }
}

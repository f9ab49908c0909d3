// Stand-in for NeoForge's NeoForge class (not the real loader): only what this project calls, written from its callers.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    private NeoForge() {}

    /** The game event bus. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}

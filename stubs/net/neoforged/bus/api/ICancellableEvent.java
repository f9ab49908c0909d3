// Stand-in for NeoForge's ICancellableEvent (not the real loader): only what this project calls, written from its callers.
package net.neoforged.bus.api;

public interface ICancellableEvent {
    default void setCanceled(boolean canceled) { ((Event) this).canceled = canceled; }

    default boolean isCanceled() { return ((Event) this).canceled; }
}

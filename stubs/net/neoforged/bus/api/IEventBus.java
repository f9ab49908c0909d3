// Stand-in for NeoForge's IEventBus (not the real loader): only what this project calls, written from its callers.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers a listener for the event type of its parameter (resolved from the lambda or method reference). */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Hands the event to every listener of its type, in registration order, and returns it. */
    <T extends Event> T post(T event);
}

// Stand-in for NeoForge's Event (not the real loader): only what this project calls, written from its callers.
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled;
}

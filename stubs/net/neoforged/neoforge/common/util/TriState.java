// Stand-in for NeoForge's TriState (not the real loader): only what this project calls, written from its callers.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE, FALSE, DEFAULT
}

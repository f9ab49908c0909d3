// Stand-in for NeoForge's Dist (not the real loader): only what this project calls, written from its callers.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}

// Stand-in for NeoForge's ModContainer (not the real loader): only what this project calls, written from its callers.
package net.neoforged.fml;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) { this.modId = modId; }
}

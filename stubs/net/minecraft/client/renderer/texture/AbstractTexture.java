// Stand-in for the game's AbstractTexture (not the real game): only what this project calls, written from its callers.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}

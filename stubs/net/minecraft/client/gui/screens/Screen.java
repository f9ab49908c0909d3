// Stand-in for the game's Screen (not the real game): only what this project calls, written from its callers.
package net.minecraft.client.gui.screens;

public abstract class Screen {
}

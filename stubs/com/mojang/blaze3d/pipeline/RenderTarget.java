// Stand-in for the game's RenderTarget (not the real game): only what this project calls, written from its callers.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

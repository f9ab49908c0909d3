// Stand-in for the game's Screenshot (not the real game): nothing is rendered, so a capture is blank; written from its callers.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    private Screenshot() {}

    /** A blank opaque image the size of the render target; only on the render thread, as in the game. */
    public static NativeImage takeScreenshot(RenderTarget target) {
        if (!Minecraft.getInstance().isSameThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
        NativeImage image = new NativeImage(target.width, target.height, false);
        for (int y = 0; y < target.height; y++) {
            for (int x = 0; x < target.width; x++) {
                image.setPixelRGBA(x, y, 0xFF000000);
            }
        }
        return image;
    }
}

// Stand-in for the game's Minecraft client (not the real game): no rendering, only what this project calls, written from its callers.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static final int FRAMES_PER_SECOND_CAP = 60;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Options options = new Options();
    public volatile Screen screen;
    /** Set by the dev host once the local player is in the world. */
    public volatile Level level;
    public volatile Player player;

    private final Window window = new Window(854, 480);
    private final RenderTarget mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight());
    private final TextureManager textureManager = new TextureManager();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread renderThread;
    private volatile int fps;

    private Minecraft() {
        // The game runs its render loop on the main thread; this stub starts its own daemon
        // thread, so this thread never keeps the process alive.
        renderThread = new Thread(this::renderLoop, "Render thread");
        renderThread.setDaemon(true);
        renderThread.start();
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** Frames the render thread completed in the last whole second. */
    public int getFps() {
        return fps;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == renderThread;
    }

    /** Runs the task on the render thread (at once when already there). */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    // Each frame runs the queued tasks; frames are capped and counted per second.
    private void renderLoop() {
        long frameNanos = TimeUnit.SECONDS.toNanos(1) / FRAMES_PER_SECOND_CAP;
        long secondStart = System.nanoTime();
        int frames = 0;
        while (true) {
            long frameEnd = System.nanoTime() + frameNanos;
            try {
                for (Runnable task; (task = tasks.poll(frameEnd - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        System.err.println("[Render thread] task failed: " + t);
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
            frames++;
            long now = System.nanoTime();
            if (now - secondStart >= TimeUnit.SECONDS.toNanos(1)) {
                fps = frames;
                frames = 0;
                secondStart = now;
            }
        }
    }
}

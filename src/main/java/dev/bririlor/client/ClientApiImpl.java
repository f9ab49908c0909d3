/*
 * Implements ClientApi on the running Minecraft client instance, fetched fresh by mc() on each
 * call. worldLoaded needs both a level and a player. screenshotPng applies the same check, then
 * queues the capture on the client thread and blocks the caller on a future. clientInfo reads
 * window and option values directly, and openCommandBlock only logs.
 */
package dev.bririlor.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;

import dev.bririlor.Json;
import dev.bririlor.BririLor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

public final class ClientApiImpl implements ClientApi {

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    @Override
    public boolean worldLoaded() {
        return mc().level != null && mc().player != null;
    }

    @Override
    public byte[] screenshotPng() throws Exception {
        Minecraft client = mc();
        if (client.level == null || client.player == null) {
            throw new IllegalStateException("no world loaded on the client");
        }
        // The future carries the image bytes or the failure from the client thread back to the
        // waiting caller.
        CompletableFuture<byte[]> f = new CompletableFuture<>();
        // capture must happen on the render thread
        client.execute(() -> {
            try {
                try (NativeImage img = Screenshot.takeScreenshot(client.getMainRenderTarget())) {
                    f.complete(img.asByteArray());
                }
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        // The caller waits at most 20 seconds and gets a TimeoutException after that; a failed
        // capture arrives wrapped in an ExecutionException.
        return f.get(20, TimeUnit.SECONDS);
    }

    @Override
    public JsonObject clientInfo() {
        Minecraft client = mc();
        JsonObject o = Json.obj();
        o.addProperty("window", client.getWindow().getWidth() + "x" + client.getWindow().getHeight());
        o.addProperty("guiScale", client.options.guiScale().get());
        o.addProperty("fov", client.options.fov().get());
        o.addProperty("fps", client.getFps());
        o.addProperty("worldLoaded", worldLoaded());
        // The value is null when no screen is open.
        o.addProperty("screen", client.screen == null ? null : client.screen.getClass().getSimpleName());
        return o;
    }

    @Override
    public void openCommandBlock(String command) {
        BririLor.LOG.debug("[bririlor] openCommandBlock({}) ignored", command);
    }
}

/*
 * Supplies a skin read from a local image file to players whose profile id equals the offline-mode
 * UUID of a configured name, and null when no such skin applies. forProfile matches the names,
 * current loads the file and caches the result by modification time, detectModel picks slim or
 * wide by sampling arm pixels, and report suppresses repeated warnings. The cache, the last error
 * and the set of diagnosed ids are static and shared by all calls; only DIAGNOSED is a concurrent
 * set.
 */
package dev.bririlor.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import dev.bririlor.AgentConfig;
import dev.bririlor.BririLor;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

public final class LocalSkin {

    /**
     * These are the profile ids already written to the diagnostic log; the size cap stops that
     * logging after roughly 24 distinct profiles.
     */
    private static final Set<UUID> DIAGNOSED = ConcurrentHashMap.newKeySet();
    /**
     * cached and cachedMtime hold the last loaded skin and the file time it was read at; MIN_VALUE
     * keeps the first comparison from matching.
     */
    private static PlayerSkin cached;
    private static long cachedMtime = Long.MIN_VALUE;
    /**
     * report compares each new message with this one to skip repeats.
     */
    private static String lastError;

    private LocalSkin() {}

    public static PlayerSkin forProfile(GameProfile profile) {
        if (profile == null) {
            return null;
        }
        try {
            // add returns false for an id already seen, so each profile is logged at most once.
            if (DIAGNOSED.size() < 24 && DIAGNOSED.add(profile.getId())) {
                String configured = AgentConfig.get().resolvedPlayerName();
                // nameUUIDFromBytes builds the version-3 name UUID of "OfflinePlayer:" plus the
                // name, which is the id offline-mode servers assign.
                UUID offline = UUID.nameUUIDFromBytes(
                        ("OfflinePlayer:" + configured).getBytes(StandardCharsets.UTF_8));
                BririLor.LOG.info(
                        "[bririlor] skin lookup: profile name={} uuid={} | configured={} expected={} match={}",
                        profile.getName(), profile.getId(),
                        configured, offline, offline.equals(profile.getId()));
            }

            // When no skin file is configured, no profile gets a local skin.
            String path = AgentConfig.get().skinFile;
            if (path == null || path.isBlank()) {
                return null;
            }

            // skinPlayer may be a comma list: "Alex, Steve" gives the candidates "Alex" and
            // "Steve", empty entries from ",," are skipped, and a blank value falls back to
            // resolvedPlayerName.
            String playerNames = AgentConfig.get().skinPlayer;
            if (playerNames == null || playerNames.isBlank()) {
                playerNames = AgentConfig.get().resolvedPlayerName();
            }
            for (String raw : playerNames.split(",")) {
                String candidate = raw.trim();
                if (candidate.isEmpty()) {
                    continue;
                }
                UUID offline = UUID.nameUUIDFromBytes(
                        ("OfflinePlayer:" + candidate).getBytes(StandardCharsets.UTF_8));
                if (offline.equals(profile.getId())) {
                    // The first matching name wins, and every name maps to the same file.
                    return current(path);
                }
            }
            return null;
        } catch (Throwable t) {
            report("lookup failed: " + t);
            return null;
        }
    }

    private static PlayerSkin current(String configured) {
        Path file = Path.of(configured);
        // A relative path resolves against the game directory, so "skins/me.png" becomes that
        // directory plus skins/me.png.
        if (!file.isAbsolute()) {
            file = FMLPaths.GAMEDIR.get().resolve(configured);
        }
        if (!Files.isRegularFile(file)) {
            report("no skin at " + file);
            return null;
        }

        long mtime;
        try {
            mtime = Files.getLastModifiedTime(file).toMillis();
        } catch (Exception e) {
            report("cannot stat " + file + ": " + e);
            return null;
        }
        // The cache is checked only against the modification time, so saving the file again makes
        // the next lookup reload it.
        if (cached != null && mtime == cachedMtime) {
            return cached;
        }

        try (InputStream in = Files.newInputStream(file)) {
            NativeImage image = NativeImage.read(in);
            // Both 64x64 and legacy 64x32 images are accepted, and a rejected image is closed
            // before returning.
            if (image.getWidth() != 64
                    || (image.getHeight() != 64 && image.getHeight() != 32)) {
                int w = image.getWidth();
                int h = image.getHeight();
                image.close();
                report("expected a 64x64 skin, got " + w + "x" + h);
                return null;
            }

            PlayerSkin.Model model = detectModel(image);
            Minecraft mc = Minecraft.getInstance();
            ResourceLocation texture = mc.getTextureManager()
                    .register("bririlor_local_skin", new DynamicTexture(image));
            // Only the texture and the model are set; the other three references are null and the
            // final flag is false.
            cached = new PlayerSkin(texture, null, null, null, model, false);
            cachedMtime = mtime;
            // Clearing lastError lets the same error be logged again if it comes back after a
            // successful load.
            lastError = null;
            BririLor.LOG.info("[bririlor] local skin loaded from {} ({})", file, model.id());
            return cached;
        } catch (Throwable t) {
            report("cannot read " + file + ": " + t);
            return null;
        }
    }

    // A slim skin leaves the fourth arm column transparent, so fewer holes at width 3 means slim.
    private static PlayerSkin.Model detectModel(NativeImage image) {
        String forced = AgentConfig.get().skinModel;
        if ("slim".equalsIgnoreCase(forced)) {
            return PlayerSkin.Model.SLIM;
        }
        if ("wide".equalsIgnoreCase(forced)) {
            return PlayerSkin.Model.WIDE;
        }
        // 64x32 images are treated as wide without sampling any pixels.
        if (image.getHeight() < 64) {
            return PlayerSkin.Model.WIDE;
        }
        // The width-4 region contains the width-3 region, so wideHoles is never less than
        // slimHoles. The result is slim only when the fourth column has a transparent pixel: 0
        // against 12 gives slim, and 5 against 5 gives wide.
        int slimHoles = missingUnder(image, 3);
        int wideHoles = missingUnder(image, 4);
        return slimHoles < wideHoles ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE;
    }

    // Counts fully transparent pixels in the right-arm texture region for the given arm width.
    private static int missingUnder(NativeImage image, int armWidth) {
        int missing = 0;

        // The four columns start at 40, 44, 48 and 52 and cover rows 20 to 31, which is 4*3*12=144
        // pixels at width 3 and 192 at width 4.
        for (int limb : new int[] {40, 44, 48, 52}) {
            for (int u = limb; u < limb + armWidth; u++) {
                for (int v = 20; v < 32; v++) {
                    // The shift binds tighter than the mask, so the top byte of the packed pixel
                    // is taken as alpha, and zero counts as a hole.
                    if ((image.getPixelRGBA(u, v) >>> 24 & 0xFF) == 0) {
                        missing++;
                    }
                }
            }
        }

        // Rows 16 to 19 at x 44 and 48 add 2*3*4=24 pixels at width 3 or 32 at width 4, for totals
        // of 168 and 224.
        for (int v = 16; v < 20; v++) {
            for (int x : new int[] {44, 48}) {
                for (int u = x; u < x + armWidth; u++) {
                    if ((image.getPixelRGBA(u, v) >>> 24 & 0xFF) == 0) {
                        missing++;
                    }
                }
            }
        }
        return missing;
    }

    private static void report(String message) {
        // The same message reported on consecutive calls is logged once, so a lookup that keeps
        // failing the same way does not repeat its warning.
        if (!message.equals(lastError)) {
            lastError = message;
            BririLor.LOG.warn("[bririlor] local skin: {}", message);
        }
    }
}

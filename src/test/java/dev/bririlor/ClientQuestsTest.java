/*
 * Runs JUnit tests against one TestHost shared by the whole class, started with writes allowed and
 * stopped after all tests. Tests call MCP tools through the host and check their text or content
 * items. They also invoke the skin and packet-check mixin handlers directly by reflection, with
 * hand-made callback objects. Tests that write the skin file or change config share that state
 * with later tests, so changed config is reset in finally blocks. The fake agent player is spawned
 * on first use and then reused.
 */
package dev.bririlor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import dev.bririlor.fakeplayer.FakePlayers;
import dev.bririlor.mixin.NetworkRegistryMixin;
import dev.bririlor.mixin.PlayerInfoMixin;

import io.netty.channel.embedded.EmbeddedChannel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class ClientQuestsTest {

    /**
     * Shared by every test; started once in start().
     */
    static TestHost host;
    /**
     * Last modification time given to the skin file, in ms; each writeSkin call advances it by
     * 1000.
     */
    static long mtime = 1_000_000;
    // ids of the dev host's quest book
    static final long BASICS = 0x1B2C3D4E5F607001L, TREE = 0x1B2C3D4E5F607101L, PLANKS = 0x1B2C3D4E5F607102L;

    @BeforeAll
    static void start() throws Exception {
        // Passes a config fragment that sets allowWrite.
        host = TestHost.start(", \"allowWrite\": true");
    }

    @AfterAll
    static void stop() {
        host.host.stop();
    }

    // ---- job 12: client ----

    @Test
    void screenshotIsPngImageSavedOnRequestAndStatusHasClient() throws Exception {
        // save true also writes the PNG under the game dir's screenshots folder, checked below.
        JsonObject r = host.call("mc_screenshot", "{\"save\": true}");
        assertFalse(r.get("isError").getAsBoolean(), r.toString());
        // Index 1, because McpResult always puts its text item first and addImage appends after
        // it.
        JsonObject img = r.getAsJsonArray("content").get(1).getAsJsonObject();
        assertEquals("image", img.get("type").getAsString());
        assertEquals("image/png", img.get("mimeType").getAsString());
        byte[] png = Base64.getDecoder().decode(img.get("data").getAsString());
        BufferedImage shot = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(854, shot.getWidth());
        assertEquals(480, shot.getHeight());
        List<Path> saved;
        try (Stream<Path> s = Files.list(host.gameDir.resolve("screenshots"))) { saved = s.toList(); }
        // Exactly one file is saved, and its bytes equal the returned image.
        assertEquals(1, saved.size());
        assertArrayEquals(png, Files.readAllBytes(saved.get(0)));

        // mc_status returns JSON text whose client object reports the same 854x480 window.
        JsonObject client = Json.parseObject(host.text("mc_status", "{}")).getAsJsonObject("client");
        assertEquals("854x480", client.get("window").getAsString());
        assertTrue(client.get("worldLoaded").getAsBoolean());
    }

    @Test
    void agentProfileGetsTheLocalSkin() throws Exception {
        // A 64x64 image with no clear arm pixels gives a local skin with the wide model.
        writeSkin(64, 64, false);
        GameProfile agent = agent().getGameProfile();
        assertTrue(isLocal(agent));
        assertEquals(PlayerSkin.Model.WIDE, skinFor(agent).model());
        // Dev is not the configured player: the normal lookup
        assertEquals("textures/entity/player/wide/steve.png", skinFor(host.host.dev().getGameProfile()).texture().getPath());
    }

    @Test
    void agentConnectionSkipsThePacketCheckOthersKeepIt() throws Exception {
        // An empty anonymous packet is enough: the handler decides by the listener alone.
        Packet<?> packet = new Packet<>() {};
        assertTrue(packetCheckSkipped(packet, agent().connection));

        ServerCommonPacketListener dev = host.host.dev().connection;
        assertFalse(packetCheckSkipped(packet, dev));
        // The dev player's connection is negotiated, so the real check does not throw.
        NetworkRegistry.checkPacket(packet, dev); // negotiated: passes

        // A fresh connection on an embedded channel has negotiated nothing, so the handler leaves
        // the check on and the real checkPacket throws.
        Connection plain = new Connection(PacketFlow.SERVERBOUND);
        plain.setChannel(new EmbeddedChannel());
        ServerGamePacketListenerImpl other = new ServerGamePacketListenerImpl(host.host.server(), plain,
                host.host.dev(), CommonListenerCookie.createInitial(host.host.dev().getGameProfile(), false));
        assertFalse(packetCheckSkipped(packet, other));
        assertThrows(IllegalStateException.class, () -> NetworkRegistry.checkPacket(packet, other));
        // A null listener is not skipped either.
        assertFalse(packetCheckSkipped(packet, null));
    }

    // ---- skin rules ----

    @Test
    void skinSizeArmColumnsAndForcedModel() throws Exception {
        GameProfile agent = profile("Deepseek");
        // Of the sizes tried, 32x32 and 64x48 fall back to the normal lookup, while 64x32 and
        // 64x64 give a local skin.
        writeSkin(32, 32, false);
        assertFalse(isLocal(agent), "32x32 refused: the normal lookup");
        writeSkin(64, 48, false);
        assertFalse(isLocal(agent), "64x48 refused");
        writeSkin(64, 32, false);
        assertEquals(PlayerSkin.Model.WIDE, skinFor(agent).model());
        // Clear pixels in the arm columns make auto mode choose slim.
        writeSkin(64, 64, true);
        assertEquals(PlayerSkin.Model.SLIM, skinFor(agent).model());
        try {
            // A forced skinModel overrides what the pixels suggest, in both directions.
            config("skinModel wide");
            writeSkin(64, 64, true);
            assertEquals(PlayerSkin.Model.WIDE, skinFor(agent).model());
            config("skinModel slim");
            writeSkin(64, 64, false);
            assertEquals(PlayerSkin.Model.SLIM, skinFor(agent).model());
        } finally {
            // Restores auto so later tests see the default model choice.
            config("skinModel auto");
        }
    }

    @Test
    void skinOnlyForTheConfiguredNames() throws Exception {
        writeSkin(64, 64, false);
        try {
            // With skinPlayer set, only the listed names get the local skin.
            config("skinPlayer Alex, Bob");
            assertTrue(isLocal(profile("Alex")));
            assertTrue(isLocal(profile("Bob")));
            assertFalse(isLocal(profile("Deepseek")), "the player name no longer counts");
            // the name alone is not enough: the offline UUID must match
            assertFalse(isLocal(new GameProfile(UUID.randomUUID(), "Alex")));
        } finally {
            // Reset directly on the config object, not through the console. Afterwards the agent's
            // own name counts again, as the next line checks.
            AgentConfig.get().skinPlayer = "";
        }
        assertTrue(isLocal(profile("Deepseek")));
    }

    // ---- job 13: quests ----

    @Test
    void questsOutlineAndOneQuest() throws Exception {
        // The outline lists the team, each chapter with its id and completion count, and each
        // quest as [x] or [ ] with its task count. It ends with the totals: 5 quests in 2
        // chapters.
        String all = host.text("mc_quests", "{}");
        assertTrue(all.contains("team: Dev"), all);
        assertTrue(all.contains("== Getting Started  [id=" + BASICS + "]  1/3 completed =="), all);
        assertTrue(all.contains("[x] Punch a Tree  id=" + TREE + "  tasks=1"), all);
        assertTrue(all.contains("[ ] Planks and Sticks  id=" + PLANKS + "  tasks=2 (started)"), all);
        assertTrue(all.contains("Smelting"), all);
        assertTrue(all.endsWith("5 quests listed, 2 chapters shown"), all);

        // A single quest is rendered as key: value lines: type, id, title and completed, then
        // progress, chapter, tasks and rewards.
        String one = host.text("mc_quest", "{\"id\": " + PLANKS + "}");
        assertTrue(one.startsWith("type: quest\nid: " + PLANKS + "\ntitle: Planks and Sticks\ncompleted: false\n"), one);
        assertTrue(one.contains("progress: 50\nchapter: Getting Started\ntasks (2):"), one);
        assertTrue(one.contains("progress=8") && one.contains("rewards (1)"), one);
    }

    @Test
    void questChapterFilterLimitAndUnknownId() throws Exception {
        // The chapter filter matches a title case-insensitively or a full chapter id; the first 10
        // digits of an id match nothing.
        String smelt = host.text("mc_quests", "{\"chapter\": \"SMELT\"}");
        assertTrue(smelt.contains("Build a Furnace") && !smelt.contains("Punch a Tree"), smelt);
        String byId = host.text("mc_quests", "{\"chapter\": \"" + BASICS + "\"}");
        assertTrue(byId.contains("Punch a Tree") && byId.endsWith("3 quests listed, 1 chapters shown"), byId);
        String part = host.text("mc_quests", "{\"chapter\": \"" + String.valueOf(BASICS).substring(0, 10) + "\"}");
        assertTrue(part.contains("(no chapter matched"), part);

        // limit caps the quests listed; when it is reached, the output ends with a hint to narrow
        // by chapter.
        String limited = host.text("mc_quests", "{\"limit\": 2}");
        assertTrue(limited.contains("Planks and Sticks") && !limited.contains("Stone Age"), limited);
        assertTrue(limited.endsWith("… limit reached, narrow with the chapter filter\n"), limited);

        // An unknown id yields exactly this text.
        String none = host.text("mc_quest", "{\"id\": 5}");
        assertEquals("no quest object with id 5", none);
    }

    @Test
    void questTitlesFromTheLocaleLangFile() throws Exception {
        Path lang = host.gameDir.resolve("config/ftbquests/quests/lang/en_us.snbt");
        Files.createDirectories(lang.getParent());
        // Keys whose hex ids are upper- or lowercase both match, and the empty title falls back to
        // the default title.
        Files.writeString(lang, "{\n\tchapter.1B2C3D4E5F607001.title: \"Basics\"\n"
                + "\tquest.1b2c3d4e5f607101.title: \"Gather Wood\"\n"
                + "\tquest.1B2C3D4E5F607102.title: \"\"\n}\n", StandardCharsets.UTF_8);

        // Translated titles apply only when locale is passed, and the chapter filter then matches
        // the translated title.
        String en = host.text("mc_quests", "{\"locale\": \"en_us\", \"chapter\": \"basics\"}");
        assertTrue(en.contains("== Basics  [id=" + BASICS + "]"), en);
        assertTrue(en.contains("[x] Gather Wood  id=" + TREE), en);
        assertTrue(en.contains("[ ] Planks and Sticks  id="), "blank title falls back: " + en);
        // Without a locale the default titles stay.
        String plain = host.text("mc_quests", "{}");
        assertTrue(plain.contains("Punch a Tree") && !plain.contains("Gather Wood"), plain);

        String one = host.text("mc_quest", "{\"id\": " + TREE + ", \"locale\": \"en_us\"}");
        assertTrue(one.contains("title: Gather Wood\n") && one.contains("chapter: Basics\n"), one);
    }

    // ---- helpers ----

    static ServerPlayer agent() throws Exception {
        // Reuses the agent if an earlier test spawned it; otherwise spawns it through
        // mc_player_spawn.
        ServerPlayer p = FakePlayers.byName("Deepseek");
        if (p != null) return p;
        JsonObject r = host.call("mc_player_spawn", "{}");
        assertFalse(r.get("isError").getAsBoolean(), r.toString());
        return FakePlayers.byName("Deepseek");
    }

    static GameProfile profile(String name) {
        // Builds the offline-mode UUID the way the game does, from "OfflinePlayer:" plus the name,
        // so the name and UUID agree.
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    static void config(String keyValue) {
        // Sets a value through the server console command; the reply must confirm it was saved.
        String out = host.host.console("/agent config set " + keyValue);
        assertTrue(out.contains("(saved)"), out);
    }

    /** Writes the default skin file (opaque; slim leaves the fourth column of each arm face clear), with a new mtime. */
    static void writeSkin(int w, int h, boolean slim) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // In slim mode the cleared pixels are x 54..55 for rows 20..31 and x 50..51 for
                // rows 16..19, inside the x 40..55, y 16..31 area. Every other pixel is opaque
                // 0xFF336699.
                boolean clear = slim && y >= 16 && y < 32 && x >= 40 && x < 56 && ((y >= 20 && x >= 54) || (y < 20 && x >= 50 && x < 52));
                img.setRGB(x, y, clear ? 0 : 0xFF336699);
            }
        }
        Path file = host.gameDir.resolve("config/bririlor/skin.png");
        Files.createDirectories(file.getParent());
        ImageIO.write(img, "png", file.toFile());
        // Advances mtime by one second per write.
        Files.setLastModifiedTime(file, FileTime.fromMillis(mtime += 1000));
    }

    /** What the game's PlayerInfo.createSkinLookup gives with the mixin handler at its head. */
    @SuppressWarnings("unchecked")
    static PlayerSkin skinFor(GameProfile profile) throws Exception {
        // Calls the private static mixin handler directly by reflection.
        Method m = PlayerInfoMixin.class.getDeclaredMethod("bririlor$useLocalSkin", GameProfile.class, CallbackInfoReturnable.class);
        m.setAccessible(true);
        // Cancellable: if the handler cancels, its return value is used in place of the game's own
        // lookup.
        CallbackInfoReturnable<Supplier<PlayerSkin>> cir = new CallbackInfoReturnable<>("createSkinLookup", true);
        m.invoke(null, profile, cir);
        return (cir.isCancelled() ? cir.getReturnValue() : PlayerInfo.createSkinLookup(profile)).get();
    }

    static boolean isLocal(GameProfile profile) throws Exception {
        // Local skins are registered under this dynamic texture path prefix.
        return skinFor(profile).texture().getPath().startsWith("dynamic/bririlor_local_skin_");
    }

    /** Runs the NetworkRegistry.checkPacket head handler; true when it cancels the check. */
    static boolean packetCheckSkipped(Packet<?> packet, ServerCommonPacketListener listener) throws Exception {
        Method m = NetworkRegistryMixin.class.getDeclaredMethod("bririlor$skipCheckForFakePlayer",
                Packet.class, ServerCommonPacketListener.class, CallbackInfo.class);
        m.setAccessible(true);
        // Cancellable, so the handler can cancel it; cancellation means the check is skipped.
        CallbackInfo ci = new CallbackInfo("checkPacket", true);
        m.invoke(null, packet, listener, ci);
        return ci.isCancelled();
    }
}

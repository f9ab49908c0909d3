/*
 * Drives the world tools end to end through JSON-RPC tools/call against one dev host started with
 * allowWrite true, shared by every test in the class. The ok and err helpers take the first text
 * item of a tool result and assert the isError flag one way or the other. chestWith and putBread
 * set up chest contents directly on the server thread. The expected strings pin down each tool's
 * exact output, the undo history, the write refusals and the push on the blocks topic. Tests work
 * mostly at separate coordinates, and each test that fills also undoes, so the empty-history
 * checks hold in any run order.
 */
package dev.bririlor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 10: the world tools over tools/call, their write rules and refusals, and the watch push on "blocks". */
class WorldToolsTest {

    /**
     * Shared by all tests; created once in the BeforeAll method.
     */
    static TestHost host;
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        // Appended inside the config object, giving {"port": 0, "allowWrite": true}, which enables
        // the writing tools.
        host = TestHost.start(", \"allowWrite\": true");
        // Kept so tests can run code on the server thread with executeBlocking.
        server = host.host.server();
    }

    @AfterAll
    static void stop() {
        host.host.stop();
    }

    /** The tool's text, asserting it is not an error. */
    static String ok(String tool, String args) throws Exception {
        JsonObject r = host.call(tool, args);
        String text = r.getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString();
        // A result with no isError field counts as success; the tool's text goes into the failure
        // message.
        assertFalse(r.has("isError") && r.get("isError").getAsBoolean(), tool + ": " + text);
        return text;
    }

    /** The tool's text, asserting it is an error. */
    static String err(String tool, String args) throws Exception {
        JsonObject r = host.call(tool, args);
        String text = r.getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString();
        // Same check inverted: the result must carry isError set to true.
        assertTrue(r.has("isError") && r.get("isError").getAsBoolean(), tool + " should fail: " + text);
        return text;
    }

    /** Places a chest through mc_set_block, then puts items into slot 0 on the server thread (no vanilla command does). */
    static void chestWith(int x, int y, int z, int bread) throws Exception {
        // The expected text is the vanilla setblock feedback, so mc_set_block must succeed before
        // slot 0 is filled.
        assertEquals("Changed the block at " + x + ", " + y + ", " + z,
            ok("mc_set_block", "{\"x\":" + x + ",\"y\":" + y + ",\"z\":" + z + ",\"block\":\"minecraft:chest\"}"));
        putBread(x, y, z, bread);
    }

    static void putBread(int x, int y, int z, int bread) {
        // Runs on the server thread; the cast assumes a chest block entity stands there, so it
        // throws if the placement did not happen.
        server.executeBlocking(() -> ((ChestBlockEntity) server.overworld().getBlockEntity(new BlockPos(x, y, z)))
            .setItem(0, new ItemStack(Items.BREAD, bread)));
    }

    @Test
    void blocksDumpsTheBoxLayerByLayer() throws Exception {
        // The corners are given top to bottom (y -58 to -64), yet the output starts at -64, so the
        // tool orders the box itself. Air above the grass is skipped, and four blocks are counted.
        assertEquals("0,-64,0 minecraft:bedrock\n0,-63,0 minecraft:dirt\n0,-62,0 minecraft:dirt\n"
                + "0,-61,0 minecraft:grass_block\n--- 4 non-air blocks in minecraft:overworld",
            ok("mc_blocks", "{\"x1\":0,\"y1\":-58,\"z1\":0,\"x2\":0,\"y2\":-64,\"z2\":0}"));
        // The 2x1x2 box holds 4 cells and is listed x first within each layer: 0,-61, then 1,-61,
        // then 0,-60. With includeAir and limit 3 the fourth cell is dropped and the summary says
        // truncated.
        String air = ok("mc_blocks", "{\"x1\":0,\"y1\":-61,\"z1\":0,\"x2\":1,\"y2\":-60,\"z2\":0,\"includeAir\":true,\"limit\":3}");
        assertEquals("0,-61,0 minecraft:grass_block\n1,-61,0 minecraft:grass_block\n0,-60,0 minecraft:air\n"
            + "--- 3 blocks (air included) in minecraft:overworld (truncated at limit)", air);
    }

    @Test
    void setBlockPlacesAStateThroughSetblock() throws Exception {
        // A state with a property (axis=x) is passed through and kept on the placed block.
        assertEquals("Changed the block at 5, -60, 5",
            ok("mc_set_block", "{\"x\":5,\"y\":-60,\"z\":5,\"block\":\"minecraft:oak_log[axis=x]\"}"));
        // Only the prefix is checked, because a summary line follows the single block.
        assertTrue(ok("mc_blocks", "{\"x1\":5,\"y1\":-60,\"z1\":5,\"x2\":5,\"y2\":-60,\"z2\":5}")
            .startsWith("5,-60,5 minecraft:oak_log[axis=x]\n"));
    }

    @Test
    void blockReadsStateAndBlockEntityId() throws Exception {
        // A block id without namespace is accepted here.
        ok("mc_set_block", "{\"x\":6,\"y\":-60,\"z\":5,\"block\":\"chest\"}");
        JsonObject o = Json.parseObject(ok("mc_block", "{\"x\":6,\"y\":-60,\"z\":5}"));
        assertEquals("6,-60,5", o.get("pos").getAsString());
        assertEquals("minecraft:overworld", o.get("dimension").getAsString());
        assertEquals("minecraft:chest", o.get("block").getAsString());
        assertFalse(o.get("air").getAsBoolean());
        assertEquals("minecraft:chest", o.get("blockEntity").getAsString());
        // A dimension given without its minecraft: prefix also resolves; the cell above the chest
        // is air.
        JsonObject air = Json.parseObject(ok("mc_block", "{\"x\":6,\"y\":-59,\"z\":5,\"dimension\":\"overworld\"}"));
        assertTrue(air.get("air").getAsBoolean());
    }

    @Test
    void blockEntityGivesTheSnbt() throws Exception {
        // Five bread in slot 0 of a fresh chest.
        chestWith(7, -60, 5, 5);
        // The SNBT carries the id, the coordinates and the Items list, with Slot written as a
        // byte.
        assertEquals("minecraft:chest\n{id:\"minecraft:chest\",x:7,y:-60,z:5,Items:[{Slot:0b,id:\"minecraft:bread\",count:5}]}",
            ok("mc_block_entity", "{\"x\":7,\"y\":-60,\"z\":5}"));
    }

    @Test
    void entitiesListsTypePositionDistanceAndHealth() throws Exception {
        // The pig lands at the block centre, 3.5,2.5. Its distance from Dev at 0.5,0.5 is sqrt(3*3
        // + 2*2) = sqrt(13), about 3.61.
        assertEquals("Summoned new Pig", host.host.console("/summon minecraft:pig 3 -60 2"));
        // The type filter matches the uppercase PIG against minecraft:pig.
        assertEquals("minecraft:pig @ 3.5,-60.0,2.5 dist=3.61 hp=10.0/10.0 name=Pig",
            ok("mc_entities", "{\"type\":\"PIG\",\"radius\":8}"));
        // Filtering by player lists Dev at distance 0.0; contains is used because other entities
        // may be listed too.
        assertTrue(ok("mc_entities", "{\"player\":\"Dev\"}").contains("minecraft:player @ 0.5,-60.0,0.5 dist=0.0 hp=20.0/20.0 name=Dev"));
        // With no radius given, the search radius is 16.0 blocks.
        assertEquals("(nothing within 16.0 blocks)", ok("mc_entities", "{\"type\":\"zombie\"}"));
    }

    @Test
    void highlightDrawsRedrawsAndExpires() throws Exception {
        ServerLevel level = server.overworld();
        // Particles are counted on the level, so the count before the call is the baseline.
        int before = level.particleCount();
        // A one-block box outline costs 60 particles per draw, and the outline lasts one second.
        assertEquals("outline 1,-60,1 -> 1,-60,1 drawn with 60 particles, refreshed every 8 ticks for 1s",
            ok("mc_highlight", "{\"x1\":1,\"y1\":-60,\"z1\":1,\"x2\":1,\"y2\":-60,\"z2\":1,\"seconds\":1}"));
        // Polls every 50 ms for up to 5 s until no outline is left active.
        long deadline = System.currentTimeMillis() + 5000;
        while (Highlights.active() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertEquals(0, Highlights.active(), "the outline expires after its seconds");
        int drawn = level.particleCount() - before;
        // Each draw adds exactly 60 particles, so the total must be a multiple of 60. At least two
        // draws must fall within the one second, which allows for tick timing.
        assertTrue(drawn >= 120 && drawn % 60 == 0, "redrawn while it lasts: " + drawn);
    }

    @Test
    void inventoryListsOccupiedSlots() throws Exception {
        // Slot 2 is set on the server thread; the lowercase "dev" in the arguments must still find
        // the player Dev.
        server.executeBlocking(() -> host.host.dev().getInventory().items.set(2, new ItemStack(Items.BREAD, 3)));
        // Only occupied slots are listed, each with its item's display name; the output ends with
        // a newline.
        assertEquals("player=Dev selected=0\nslot2: minecraft:bread x3 (\"Bread\")\n", ok("mc_inventory", "{\"player\":\"dev\"}"));
    }

    @Test
    void fillThenUndoBringsTheChestAndItsItemsBack() throws Exception {
        // The chest sits at the centre of the 3x3 area that the fill then covers.
        chestWith(10, -60, 10, 7);
        String chest = ok("mc_block_entity", "{\"x\":10,\"y\":-60,\"z\":10}");
        assertTrue(chest.contains("count:7"), chest);
        // The corners are given high to low. All 9 cells are recorded for undo, and the history
        // now holds one operation.
        assertEquals("Successfully filled 9 block(s)\n[9 cells recorded, 1 operations in undo history]",
            ok("mc_fill", "{\"x1\":11,\"y1\":-60,\"z1\":11,\"x2\":9,\"y2\":-60,\"z2\":9,\"block\":\"minecraft:stone\"}"));
        // The history entry names the box by its lowest corner, 9,-60,9.
        assertEquals("0: fill minecraft:stone @ 9,-60,9 (9 cells, minecraft:overworld)", ok("mc_history", "{}"));
        // The fill replaced the chest, so its block entity is gone.
        assertEquals("no block entity at 10,-60,10", err("mc_block_entity", "{\"x\":10,\"y\":-60,\"z\":10}"));
        // Asking for 8 steps with one entry in the history undoes just that one.
        assertEquals("undid 'fill minecraft:stone @ 9,-60,9' (9 cells)", ok("mc_undo", "{\"steps\":8}"));
        // Undo restores the block entity's data exactly, the count of 7 included.
        assertEquals(chest, ok("mc_block_entity", "{\"x\":10,\"y\":-60,\"z\":10}"));
        // The eight cells around the chest are air again, and only the chest counts as non-air.
        assertEquals("10,-60,10 minecraft:chest\n--- 1 non-air blocks in minecraft:overworld",
            ok("mc_blocks", "{\"x1\":9,\"y1\":-60,\"z1\":9,\"x2\":11,\"y2\":-60,\"z2\":11}"));
        assertEquals("(undo history empty)", ok("mc_history", "{}"));
        // An empty history is reported as text, not as an error.
        assertEquals("nothing to undo", ok("mc_undo", "{}"));
    }

    @Test
    void watchPushesNbtChangesAndTheRemovalOnBlocks() throws Exception {
        // One bread now, so changing the count later changes the block entity's data.
        chestWith(20, -60, 20, 1);
        try (TestHost.WsClient ws = host.ws()) {
            // The server greets with hello before anything else is read.
            ws.next("hello");
            ws.send("{\"type\":\"sub\",\"topics\":[\"blocks\"]}");
            // Waits for the subscription ack so the push is not missed.
            ws.next("subscribed");
            String watch = ok("mc_watch", "{\"x\":20,\"y\":-60,\"z\":20,\"label\":\"box\",\"seconds\":60}");
            // Captures the 8-character digest of the chest's current data.
            Matcher m = Pattern.compile("^watching 20,-60,20 in minecraft:overworld as 'box' for 60s \\(digest (\\w{8})\\)").matcher(watch);
            assertTrue(m.find(), watch);
            String digest = m.group(1);
            assertTrue(ok("mc_watch_list", "{}").startsWith("'box' 20,-60,20 in minecraft:overworld ("), "listed");

            // Changing the item count changes the data, which must push a change with the old
            // digest as before.
            putBread(20, -60, 20, 4);
            JsonObject changed = ws.next("block_watch").getAsJsonObject("data");
            assertEquals("box", changed.get("label").getAsString());
            assertEquals("changed", changed.get("change").getAsString());
            assertEquals("20,-60,20", changed.get("pos").getAsString());
            assertEquals(digest, changed.get("before").getAsString());
            String after = changed.get("after").getAsString();
            assertNotEquals(digest, after);
            // The status field is present but JSON null for a chest.
            assertTrue(changed.has("status") && changed.get("status").isJsonNull(), "no status field in a chest");
            // The watch now reports the new digest.
            assertTrue(ok("mc_watch_list", "{}").endsWith("digest " + after + ")"));

            // Removing the block through the console must push a removal whose before is the
            // latest digest.
            host.host.console("/setblock 20 -60 20 minecraft:air");
            JsonObject removed = ws.next("block_watch").getAsJsonObject("data");
            assertEquals("removed", removed.get("change").getAsString());
            assertEquals(after, removed.get("before").getAsString());
            assertTrue(removed.get("after").isJsonNull());
            // A removal also ends the watch.
            assertEquals("(no watchers)", ok("mc_watch_list", "{}"), "a removed block entity ends its watch");
        }
    }

    @Test
    void recipeListsProducersAndUses() throws Exception {
        String out = ok("mc_recipe", "{\"item\":\"oak_planks\"}");
        // The first section lists recipes that produce the item, the second lists recipes that use
        // it.
        assertTrue(out.startsWith("item: oak_planks\n== produced by (1) ==\n"
            + "  minecraft:oak_planks  -> 4x minecraft:oak_planks  <- 1x minecraft:oak_log\n"
            + "== used as ingredient by (1) ==\n  minecraft:stick  [minecraft:crafting]  -> 4x minecraft:stick\n"), out);
        // Counts of loaded recipes per type, as the host has them.
        assertTrue(out.contains("== recipe types loaded (top 12) ==\n  minecraft:crafting: 3\n  minecraft:smelting: 1\n"), out);
        // With usage false the section on uses is left out.
        String smelt = ok("mc_recipe", "{\"item\":\"minecraft:iron_ingot\",\"usage\":false}");
        assertTrue(smelt.contains("minecraft:iron_ingot_from_smelting_raw_iron  -> 1x minecraft:iron_ingot  <- 1x minecraft:raw_iron\n"), smelt);
        assertFalse(smelt.contains("used as ingredient"), smelt);
    }

    @Test
    void tagsListItemAndBlockTags() throws Exception {
        String out = ok("mc_tags", "{\"item\":\"oak_log\"}");
        // Item data and item tags come first, then the block of the same id and its tags.
        assertTrue(out.startsWith("item: minecraft:oak_log\nname: Oak Log\nmaxStack: 64  damageable: false\n"
            + "== item tags ==\n  minecraft:logs\n== block ==\n  minecraft:oak_log\n== block tags ==\n"), out);
        // The order of block tags is not fixed, so they are compared as a set; 17 is the length of
        // "== block tags ==\n".
        assertEquals(Set.of("  minecraft:logs", "  minecraft:mineable/axe"),
            Set.of(out.substring(out.indexOf("== block tags ==\n") + 17).split("\n")));
        // A stick has no block, so the block sections are absent; its item tag section is empty.
        assertEquals("item: minecraft:stick\nname: Stick\nmaxStack: 64  damageable: false\n== item tags ==\n",
            ok("mc_tags", "{\"item\":\"stick\"}"), "no block section for a plain item");
    }

    @Test
    void writesRefusedWithoutAllowWriteAndInChatMode() throws Exception {
        String setBlock = "{\"x\":30,\"y\":-60,\"z\":30,\"block\":\"stone\"}";
        String fill = "{\"x1\":30,\"y1\":-60,\"z1\":30,\"x2\":30,\"y2\":-60,\"z2\":30,\"block\":\"stone\"}";
        // Turns writing off through the console and saves the setting. The finally block turns it
        // back on, so the other tests can still write.
        assertEquals("[agent] write = false (saved)", host.host.console("/agent config set write false"));
        try {
            // Undo counts as a write and is refused as well.
            for (String[] c : new String[][] {{"mc_set_block", setBlock}, {"mc_fill", fill}, {"mc_undo", "{}"}}) {
                assertTrue(err(c[0], c[1]).startsWith("world writes are disabled"), c[0]);
            }
        } finally {
            host.host.console("/agent config set write true");
        }
        try (TestHost.WsClient ws = host.ws()) {
            ws.next("hello");
            // Chat mode is switched on while a WebSocket client is connected.
            assertEquals("[agent] chat", host.host.console("/agent chat"));
            try {
                // In chat mode the watch list is refused along with the writes.
                for (String[] c : new String[][] {{"mc_set_block", setBlock}, {"mc_fill", fill}, {"mc_undo", "{}"},
                        {"mc_watch_list", "{}"}}) {
                    assertTrue(err(c[0], c[1]).startsWith("chat mode does not edit the world directly"), c[0]);
                }
                assertTrue(ok("mc_blocks", "{\"x1\":30,\"y1\":-61,\"z1\":30,\"x2\":30,\"y2\":-60,\"z2\":30}")
                    .startsWith("30,-61,30 minecraft:grass_block\n"), "reads still work in chat mode");
            } finally {
                // Back to work mode so later tests can write.
                host.host.console("/agent work");
            }
        }
        // None of the refused writes changed the world: the cell at -60 is still air, which gives
        // this message.
        assertEquals("(nothing in that box)", ok("mc_blocks", "{\"x1\":30,\"y1\":-60,\"z1\":30,\"x2\":30,\"y2\":-60,\"z2\":30}"));
    }

    @Test
    void refusalsForBoxSizeUnloadedChunksAndUnknownIds() throws Exception {
        // x 0..16, y -60..-45 and z 0..15 make 17*16*16 = 4352 cells, over the 4096 an undoable
        // fill may record.
        assertEquals("box too large for an undoable fill: 4352 cells > 4096",
            err("mc_fill", "{\"x1\":0,\"y1\":-60,\"z1\":0,\"x2\":16,\"y2\":-45,\"z2\":15,\"block\":\"stone\"}"));
        // 257 on each side gives 257^3 = 16974593 blocks, which is refused by size.
        assertEquals("box too large: 16974593 blocks",
            err("mc_blocks", "{\"x1\":0,\"y1\":-64,\"z1\":0,\"x2\":256,\"y2\":192,\"z2\":256}"));
        // x 1000 lies in an unloaded chunk, and the tools refuse instead of loading it.
        String far = "chunk not loaded at 1000,-60,0 - move closer or load that area first (refusing to force a chunk load)";
        assertEquals(far, err("mc_block", "{\"x\":1000,\"y\":-60,\"z\":0}"));
        assertEquals(far, err("mc_block_entity", "{\"x\":1000,\"y\":-60,\"z\":0}"));
        // For a box that reaches the far chunk, the message names 1000,-60,0.
        assertEquals(far, err("mc_blocks", "{\"x1\":0,\"y1\":-60,\"z1\":0,\"x2\":1000,\"y2\":-60,\"z2\":0}"));
        // The nether exists, but without a player there its chunk at 0,0 is not loaded.
        assertTrue(err("mc_block", "{\"x\":0,\"y\":-60,\"z\":0,\"dimension\":\"the_nether\"}").startsWith("chunk not loaded"),
            "no player in the nether");
        // The end is not known to this host, and the message echoes the id as it was given.
        assertEquals("unknown dimension: minecraft:the_end", err("mc_block", "{\"x\":0,\"y\":-60,\"z\":0,\"dimension\":\"minecraft:the_end\"}"));
        assertEquals("unknown dimension: the_end", err("mc_highlight", "{\"dimension\":\"the_end\"}"));
        assertEquals("unknown item: minecraft:nope", err("mc_recipe", "{\"item\":\"minecraft:nope\"}"));
        assertEquals("unknown item: nope", err("mc_tags", "{\"item\":\"nope\"}"));
        // An id with a space and a capital is rejected as invalid, before any lookup.
        assertEquals("not a valid item id: Bad Item", err("mc_tags", "{\"item\":\"Bad Item\"}"));
        assertEquals("item is required", err("mc_recipe", "{}"));
        assertEquals("no block entity at 0,-60,0", err("mc_watch", "{\"x\":0,\"y\":-60,\"z\":0}"));
        assertEquals("no such player online: Nobody", err("mc_inventory", "{\"player\":\"Nobody\"}"));
        assertEquals("block is required", err("mc_fill", "{}"));
        // The refused fills recorded nothing, so the history is still empty.
        assertEquals("(undo history empty)", ok("mc_history", "{}"), "refused fills leave no undo entry");
        // With only a block given, the fill defaults to 0,0,0 in the nether. /fill runs and
        // reports the position as not loaded, yet one cell is recorded and an undo entry is added.
        assertEquals("That position is not loaded\n[1 cells recorded, 1 operations in undo history]",
            ok("mc_fill", "{\"block\":\"stone\",\"dimension\":\"the_nether\"}"), "/fill runs in the nether, where no player is");
        assertEquals("0: fill stone @ 0,0,0 (1 cells, minecraft:the_nether)", ok("mc_history", "{}"));
        // Undoing that entry leaves the history empty again for the other tests.
        assertEquals("undid 'fill stone @ 0,0,0' (1 cells)", ok("mc_undo", "{}"));
    }
}

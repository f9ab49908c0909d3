/*
 * Exposes the running game to an agent as named tools, each built from a JSON input schema plus a
 * body that reads the arguments and returns an McpResult. registerAll hands a ToolRegistry to one
 * group method after another, and every group passes each tool's name, description, schema and
 * lambda to reg, which wraps them as an McpTool. Bodies usually parse their arguments first and
 * then do world work inside GameBridge.onServer with a millisecond timeout. Changes to the world
 * are gated in front of that work by chat mode and the allowWrite and allowCommands config flags.
 * The private helpers near the end turn arguments into positions, levels, items and faces, and
 * turn block states, stacks and recipes into text that several tools share.
 */
package dev.bririlor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.bririlor.client.ClientApi;
import dev.bririlor.fakeplayer.AgentActions;
import dev.bririlor.fakeplayer.AgentFollow;
import dev.bririlor.fakeplayer.AgentMovement;
import dev.bririlor.fakeplayer.FakePlayers;
import dev.bririlor.quests.QuestApi;
import dev.bririlor.util.Platform;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * MCP tool definitions. Each tool reads from or acts on the live game:
 * registries, recipe manager, levels, block entities, inventories and
 * entity lists.
 *
 * <p>Tools that touch the world go through {@link GameBridge#onServer} so
 * they run on the game thread. Client-only tools report an error instead of
 * crashing when the client is missing.</p>
 */
public final class Tools {

    /**
     * Everything here is static, so the private constructor keeps the class from being
     * instantiated.
     */
    private Tools() {
    }

    /**
     * Each group method calls r.add once per tool through reg. The quest group can return without
     * adding anything, so the final tool set depends on which mods are present when this runs.
     */
    public static void registerAll(ToolRegistry r) {
        registerStatus(r);
        registerCommand(r);
        registerChat(r);
        registerWorld(r);
        registerPlayers(r);
        registerAgentPlayers(r);
        registerMovement(r);
        registerActions(r);
        registerDiag(r);
        registerEditing(r);
        registerWatches(r);
        registerRecipes(r);
        registerQuests(r);
    }

    /** Register the quest tools only if FTB Quests is actually installed. */
    private static void registerQuests(ToolRegistry r) {
        // Decided once, at registration. If the quest mod is missing, mc_quests and mc_quest are
        // never added, so a client never sees tools that could only fail.
        if (!QuestSupport.installed()) {
            BririLor.LOG.info("[bririlor] FTB Quests not detected; quest tools not registered");
            return;
        }
        // Built with no names, so every quest argument is optional. Each one falls back to a
        // default inside the body.
        JsonObject schema = ToolRegistry.schema();
        ToolRegistry.strProp(schema, "player", "Player whose team progress to read; defaults to the first online player.");
        ToolRegistry.strProp(schema, "chapter", "Only chapters whose title contains this text (case-insensitive), or an exact chapter id.");
        ToolRegistry.intProp(schema, "limit", "Max quests to list (default 200, cap 500).");
        ToolRegistry.strProp(schema, "locale", "Which quest copy to show, read from config/ftbquests/quests/lang/<locale>.snbt (default zh_cn).");
        reg(r, "mc_quests",
                "Read the FTB Quests tree with completion state for the player's team: "
                        + "chapter by chapter, [x]/[ ] per quest, task counts. Use it to see where a playtester "
                        + "actually is.",
                schema,
                args -> GameBridge.onServer(() -> {
                    QuestApi q = QuestSupport.get();
                    // Being installed is not enough: the handle can be null or report unavailable,
                    // for example before a world is loaded. Both cases give the same error text
                    // instead of a call on a missing quest file.
                    if (q == null || !q.available()) {
                        return McpResult.error("quest file not loaded (no world yet, or FTB Quests unavailable)");
                    }
                    // Null player and chapter are passed through so QuestApi applies its own
                    // defaults. The limit is clamped to 1..500: 0 becomes 1, 900 becomes 500, and
                    // a missing value gives 200. The locale falls back to zh_cn.
                    return McpResult.text(q.summary(Json.str(args, "player", null),
                            Json.str(args, "chapter", null),
                            Math.max(1, Math.min(500, Json.i(args, "limit", 200))),
                            Json.str(args, "locale", "zh_cn")));
                }, 20_000));

        // Naming "id" here marks it required. The intProp call below then adds its type and
        // description to the same schema object.
        JsonObject one = ToolRegistry.schema("id");
        ToolRegistry.intProp(one, "id", "Quest object id (the number printed by mc_quests).");
        ToolRegistry.strProp(one, "player", "Player whose team progress to read; defaults to the first online player.");
        ToolRegistry.strProp(one, "locale", "Which quest copy to show, read from config/ftbquests/quests/lang/<locale>.snbt (default zh_cn).");
        reg(r, "mc_quest",
                "One quest in detail: type, title, started/completed times, per-task progress and reward count.",
                one,
                args -> GameBridge.onServer(() -> {
                    QuestApi q = QuestSupport.get();
                    if (q == null || !q.available()) {
                        return McpResult.error("quest file not loaded (no world yet, or FTB Quests unavailable)");
                    }
                    // The id is read as a long because quest object ids are printed that way by
                    // mc_quests. A missing id becomes 0 and is left to questDetail to report.
                    return McpResult.text(q.questDetail(Json.l(args, "id", 0),
                            Json.str(args, "player", null),
                            Json.str(args, "locale", "zh_cn")));
                }, 20_000));
    }

    /**
     * Unlike java.util.function.Function, this lets a tool body throw checked exceptions, such as
     * the IOException from file access or the InterruptedException from Thread.sleep. They pass
     * straight through McpTool.call.
     */
    private interface Body { McpResult call(JsonObject args) throws Exception; }

    /**
     * Wraps the four values in an anonymous McpTool whose methods return exactly what was
     * captured. The schema object is the same instance the caller built, and call forwards the
     * arguments to the body unchanged.
     */
    private static void reg(ToolRegistry r, String name, String desc, JsonObject schema, Body body) {
        r.add(new McpTool() {
            public String name() { return name; }
            public String description() { return desc; }
            public JsonObject inputSchema() { return schema; }
            public McpResult call(JsonObject args) throws Exception { return body.call(args); }
        });
    }

    // ---- status -------------------------------------------------------------

    private static void registerStatus(ToolRegistry r) {
        reg(r, "mc_status",
                "Live state of the game: whether a server is running, tick, TPS estimate, world, and every online player with position/dimension/health. Also client window info when available.",
                ToolRegistry.schema(),
                args -> {
                    // Needs no game-thread hop. The server snapshot comes from GameBridge, and
                    // client details are added only when a client handle exists.
                    JsonObject out = GameBridge.snapshot();
                    // A null handle means there is no physical client, and the output has no
                    // client section. When the handle exists but clientInfo throws, the Throwable
                    // is recorded as clientError so the server part of the status still returns.
                    ClientApi client = ClientSupport.get();
                    if (client != null) {
                        try {
                            out.add("client", client.clientInfo());
                        } catch (Throwable t) {
                            out.addProperty("clientError", t.toString());
                        }
                    }
                    // Bridge metadata lets a caller see which version, port, distribution and mode
                    // it is talking to, and whether commands and writes are allowed, before trying
                    // a tool that those flags would refuse.
                    JsonObject bridge = Json.obj();
                    bridge.addProperty("mod", BririLor.VERSION);
                    bridge.addProperty("port", BririLor.port());
                    bridge.addProperty("dist", Platform.distName());
                    bridge.addProperty("wsClients", BririLor.WS.size());
                    bridge.addProperty("allowCommands", AgentConfig.get().allowCommands);
                    bridge.addProperty("allowWrite", AgentConfig.get().allowWrite);
                    bridge.addProperty("mode", AgentMode.id());
                    out.add("bridge", bridge);
                    return McpResult.text(Json.GSON.toJson(out));
                });
    }

    // ---- commands -----------------------------------------------------------

    private static void registerCommand(ToolRegistry r) {
        JsonObject schema = ToolRegistry.schema("command");
        ToolRegistry.strProp(schema, "command", "Command to run, with or without a leading slash.");
        ToolRegistry.strProp(schema, "player", "Run as this player name; defaults to the first online player.");
        ToolRegistry.intProp(schema, "permission",
                "Permission level 0-4. Defaults to max(player level, 2); 4 unlocks operator-only commands.");
        reg(r, "mc_command",
                "Run a Minecraft command on the integrated server and return everything it printed "
                        + "(works for /data, /list, /setblock, /give, custom mod commands...).",
                schema,
                args -> {
                    // Chat mode is checked before the config flag, so in chat mode the caller gets
                    // the chat-mode message even when allowCommands is also false.
                    if (AgentMode.isChat())
                        return McpResult.error("chat mode does not edit the world directly - use the agent player's own hands, or /agent work first");
                    if (!AgentConfig.get().allowCommands)
                        return McpResult.error("commands are disabled by config (allowCommands=false)");
                    // The command is trimmed before the empty check, so "   " counts as missing. A
                    // leading slash is left for GameBridge.runCommand to handle.
                    String cmd = Json.str(args, "command", "").trim();
                    if (cmd.isEmpty()) return McpResult.error("command is required");
                    // -1 stands for "not given" and leaves the permission level for
                    // GameBridge.runCommand to decide. Any explicit value, in range or not, is
                    // passed on unchanged.
                    int perm = Json.i(args, "permission", -1);
                    String out = GameBridge.runCommand(cmd, Json.str(args, "player", null), perm);
                    // Many commands succeed without printing anything, so an empty result is made
                    // visible instead of coming back as an empty text block.
                    return McpResult.text(out.isEmpty() ? "(no output)" : out);
                });
    }

    // ---- human ↔ AI conversation -------------------------------------------

    private static void registerChat(ToolRegistry r) {
        JsonObject say = ToolRegistry.schema("text");
        ToolRegistry.strProp(say, "text", "Line to print into the player's chat.");
        ToolRegistry.strProp(say, "player", "Send only to this player; omitted means every online player.");
        reg(r, "mc_chat",
                "Print a line into the game chat, addressed to the player you are collaborating with.",
                say,
                args -> {
                    String text = Json.str(args, "text", "");
                    if (text.isEmpty()) return McpResult.error("text is required");
                    String to = Json.str(args, "player", null);
                    // A blank or missing player name falls back to a broadcast to everyone online,
                    // rather than a tell to an empty name.
                    if (to != null && !to.isBlank()) GameBridge.tell(to, text);
                    else GameBridge.say(text);
                    return McpResult.text("sent: " + text);
                });

        JsonObject read = ToolRegistry.schema();
        ToolRegistry.intProp(read, "count", "How many recent lines to return (default 20).");
        ToolRegistry.strProp(read, "filter", "Optional case-insensitive regex on the message text.");
        reg(r, "mc_chat_read",
                "Read what the player has typed recently. Combined with mc_wait this replaces log tailing.",
                read,
                args -> {
                    // Clamped to 1..200: count 0 becomes 1, 500 becomes 200, and a missing value
                    // gives 20. The filter string is passed through to ChatLog.tail unchanged.
                    int n = Math.max(1, Math.min(200, Json.i(args, "count", 20)));
                    List<ChatLog.Line> lines = ChatLog.tail(n, Json.str(args, "filter", null));
                    if (lines.isEmpty()) return McpResult.text("(no chat lines)");
                    StringBuilder sb = new StringBuilder();
                    for (ChatLog.Line l : lines) {
                        // System messages have no speaker, so they get a [system] tag. Player
                        // lines use the familiar <name> prefix.
                        sb.append(l.system() ? "[system] " : "<" + l.player() + "> ")
                                .append(l.text()).append('\n');
                    }
                    // The newest sequence number is appended so a caller can tell how far the log
                    // has advanced. mc_wait uses the same ChatLog.lastSeq as its starting cursor.
                    sb.append("\nlastSeq=").append(ChatLog.lastSeq());
                    return McpResult.text(sb.toString());
                });
    }

    // ---- world --------------------------------------------------------------

    private static void registerWorld(ToolRegistry r) {
        JsonObject blocks = ToolRegistry.schema("x1", "y1", "z1", "x2", "y2", "z2");
        ToolRegistry.intProp(blocks, "x1", "First corner X");
        ToolRegistry.intProp(blocks, "y1", "First corner Y");
        ToolRegistry.intProp(blocks, "z1", "First corner Z");
        ToolRegistry.intProp(blocks, "x2", "Second corner X");
        ToolRegistry.intProp(blocks, "y2", "Second corner Y");
        ToolRegistry.intProp(blocks, "z2", "Second corner Z");
        ToolRegistry.strProp(blocks, "dimension", "Dimension id, e.g. minecraft:overworld. Defaults to the player's.");
        ToolRegistry.boolProp(blocks, "includeAir", "Include air blocks in the output (default false).");
        ToolRegistry.intProp(blocks, "limit", "Max block lines to return (default 2000, cap 8000).");
        reg(r, "mc_blocks",
                "Dump block states inside an inclusive box, non-air only by default. "
                        + "Output is one 'x,y,z minecraft:block[props]' line per block.",
                blocks,
                args -> {
                    // Arguments are parsed before the game-thread hop, so only the level lookup
                    // and block reads run inside onServer. The lambda captures a, b, limit,
                    // includeAir and dim as effectively final values.
                    BlockPos a = pos(args, "x1", "y1", "z1");
                    BlockPos b = pos(args, "x2", "y2", "z2");
                    int limit = Math.max(1, Math.min(8000, Json.i(args, "limit", 2000)));
                    boolean includeAir = Json.b(args, "includeAir", false);
                    String dim = Json.str(args, "dimension", null);
                    return GameBridge.onServer(() -> {
                        ServerLevel level = level(dim);
                        // The corners are normalised so they can be given in any order. For
                        // example, x1=10 and x2=4 scan x from 4 to 10 inclusive.
                        int minX = Math.min(a.getX(), b.getX()), minY = Math.min(a.getY(), b.getY()),
                                minZ = Math.min(a.getZ(), b.getZ());
                        int maxX = Math.max(a.getX(), b.getX()), maxY = Math.max(a.getY(), b.getY()),
                                maxZ = Math.max(a.getZ(), b.getZ());
                        // The product is computed in long so large boxes cannot overflow int
                        // before the size check. A 300x300x300 box is 27,000,000 cells, which is
                        // over 16,777,216 and is refused.
                        long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
                        if (volume > 16_777_216L) return McpResult.error("box too large: " + volume + " blocks");
                        // Only the two extreme corners are passed to the loaded check. If either
                        // is in an unloaded chunk, the IllegalStateException from requireLoaded
                        // ends the call before any block is read.
                        requireLoaded(level, new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
                        StringBuilder sb = new StringBuilder();
                        int count = 0;
                        boolean truncated = false;
                        // Scans y, then z, then x, so output goes layer by layer from the bottom.
                        // The limit is tested after the air skip, so skipped air never uses up the
                        // limit. truncated is set only when one more listable block exists past
                        // the limit: exactly 2000 blocks with limit 2000 is not marked truncated.
                        outer:
                        for (int y = minY; y <= maxY; y++) {
                            for (int z = minZ; z <= maxZ; z++) {
                                for (int x = minX; x <= maxX; x++) {
                                    BlockState state = level.getBlockState(new BlockPos(x, y, z));
                                    if (!includeAir && state.isAir()) continue;
                                    if (count >= limit) {
                                        truncated = true;
                                        break outer;
                                    }
                                    sb.append(x).append(',').append(y).append(',').append(z)
                                            .append(' ').append(describe(state)).append('\n');
                                    count++;
                                }
                            }
                        }
                        // With includeAir off, a count of zero means every cell in the box was
                        // air.
                        if (count == 0) return McpResult.text("(nothing in that box)");
                        // The footer's wording follows includeAir, so the count is never read as
                        // air-inclusive when it is not. It also names the dimension that was
                        // actually read.
                        sb.append("--- ").append(count).append(includeAir
                                        ? " blocks (air included)" : " non-air blocks")
                                .append(" in ").append(level.dimension().location());
                        if (truncated) sb.append(" (truncated at limit)");
                        return McpResult.text(sb.toString());
                    }, 30_000);
                });

        JsonObject one = ToolRegistry.schema("x", "y", "z");
        ToolRegistry.intProp(one, "x", "Block X");
        ToolRegistry.intProp(one, "y", "Block Y");
        ToolRegistry.intProp(one, "z", "Block Z");
        ToolRegistry.strProp(one, "dimension", "Dimension id; defaults to the player's.");
        reg(r, "mc_block",
                "Read a single block state and the block entity id at that position (if any).",
                one,
                args -> GameBridge.onServer(() -> {
                    // Unlike mc_blocks, all argument parsing happens on the game thread. Missing
                    // x, y or z default to 0 through pos.
                    BlockPos pos = pos(args);
                    ServerLevel level = level(Json.str(args, "dimension", null));
                    requireLoaded(level, pos);
                    BlockState state = level.getBlockState(pos);
                    BlockEntity be = level.getBlockEntity(pos);
                    JsonObject out = Json.obj();
                    out.addProperty("pos", pos.getX() + "," + pos.getY() + "," + pos.getZ());
                    out.addProperty("dimension", level.dimension().location().toString());
                    out.addProperty("block", describe(state));
                    out.addProperty("air", state.isAir());
                    // A missing block entity becomes JSON null, so the key is present in both
                    // cases. Callers can test it instead of checking whether the key exists.
                    out.addProperty("blockEntity", be == null ? null : typeName(be));
                    return McpResult.text(Json.GSON.toJson(out));
                }, 15_000));

        JsonObject be = ToolRegistry.schema("x", "y", "z");
        ToolRegistry.intProp(be, "x", "Block X");
        ToolRegistry.intProp(be, "y", "Block Y");
        ToolRegistry.intProp(be, "z", "Block Z");
        ToolRegistry.strProp(be, "dimension", "Dimension id; defaults to the player's.");
        reg(r, "mc_block_entity",
                "Full NBT (SNBT text) of the block entity at a position. Use this for machine "
                        + "internals: energy, progress, inventory, custom mod data.",
                be,
                args -> GameBridge.onServer(() -> {
                    BlockPos pos = pos(args);
                    ServerLevel level = level(Json.str(args, "dimension", null));
                    requireLoaded(level, pos);
                    BlockEntity entity = level.getBlockEntity(pos);
                    if (entity == null)
                        return McpResult.error("no block entity at " + pos.getX() + "," + pos.getY() + "," + pos.getZ());
                    // saveWithFullMetadata writes the entity's data together with its type id and
                    // position. The registry access is needed to serialise registry-backed
                    // contents such as items.
                    CompoundTag tag = entity.saveWithFullMetadata(level.registryAccess());
                    return McpResult.text(typeName(entity) + "\n" + tag.toString());
                }, 15_000));

        JsonObject ents = ToolRegistry.schema();
        ToolRegistry.numProp(ents, "radius", "Search radius in blocks around the player (default 16).", 1, 256);
        ToolRegistry.strProp(ents, "player", "Center on this player instead of the first online player.");
        ToolRegistry.strProp(ents, "type", "Only entities whose type id contains this substring.");
        reg(r, "mc_entities",
                "List entities around a player with type, position, distance and health.",
                ents,
                args -> GameBridge.onServer(() -> {
                    // Radius defaults to 16 and is used as given. The bounds in the schema are a
                    // hint to the caller and are not enforced here.
                    double radius = Json.d(args, "radius", 16);
                    ServerPlayer player = GameBridge.player(Json.str(args, "player", null));
                    String typeFilter = Json.str(args, "type", null);
                    // Inflating the player's bounding box by the radius on every side gives a box,
                    // not a sphere. An entity offset 16 blocks on all three axes is still listed
                    // with radius 16, and its reported dist is about 27.7.
                    AABB box = player.getBoundingBox().inflate(radius);
                    List<Entity> entities = player.level().getEntitiesOfClass(Entity.class, box);
                    List<String> lines = new ArrayList<>();
                    for (Entity e : entities) {
                        String id = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()));
                        // The filter is a substring of the full registry id, so "zombie" matches
                        // both minecraft:zombie and minecraft:zombie_villager. It is lowercased
                        // because registry ids are lowercase.
                        if (typeFilter != null && !typeFilter.isBlank()
                                && !id.contains(typeFilter.toLowerCase(Locale.ROOT))) continue;
                        StringBuilder sb = new StringBuilder();
                        sb.append(id).append(" @ ")
                                .append(GameBridge.round(e.getX())).append(',')
                                .append(GameBridge.round(e.getY())).append(',')
                                .append(GameBridge.round(e.getZ()));
                        // Distance is the straight-line distance between the two entities'
                        // positions, rounded by GameBridge.round like the coordinates.
                        sb.append(" dist=").append(GameBridge.round(Math.sqrt(e.distanceToSqr(player))));
                        if (e instanceof LivingEntity le) {
                            sb.append(" hp=").append(GameBridge.round(le.getHealth()))
                                    .append('/').append(GameBridge.round(le.getMaxHealth()));
                        }
                        // name= is appended whenever the display name differs from the registry id
                        // string. That covers custom names and plain type names alike.
                        String custom = e.getName().getString();
                        if (!custom.isEmpty() && !custom.equals(id)) sb.append(" name=").append(custom);
                        lines.add(sb.toString());
                    }
                    if (lines.isEmpty()) return McpResult.text("(nothing within " + radius + " blocks)");
                    return McpResult.text(String.join("\n", lines));
                }, 15_000));

        JsonObject outline = ToolRegistry.schema("x1", "y1", "z1", "x2", "y2", "z2");
        ToolRegistry.intProp(outline, "x1", "Corner X");
        ToolRegistry.intProp(outline, "y1", "Corner Y");
        ToolRegistry.intProp(outline, "z1", "Corner Z");
        ToolRegistry.intProp(outline, "x2", "Opposite corner X");
        ToolRegistry.intProp(outline, "y2", "Opposite corner Y");
        ToolRegistry.intProp(outline, "z2", "Opposite corner Z");
        ToolRegistry.numProp(outline, "seconds", "How long the outline stays visible (default 6).", 1, 60);
        ToolRegistry.strProp(outline, "dimension", "Dimension id; defaults to the player's.");
        reg(r, "mc_highlight",
                "Draw a glowing particle outline around a box so the player can see exactly what you mean.",
                outline,
                args -> {
                    // The corners are passed to Highlights.add as given, not normalised. The
                    // seconds value is rounded to whole seconds, so 6.4 becomes 6, and the same
                    // rounded figure appears in the reply.
                    BlockPos a = pos(args, "x1", "y1", "z1");
                    BlockPos b = pos(args, "x2", "y2", "z2");
                    double seconds = Json.d(args, "seconds", 6);
                    String dim = Json.str(args, "dimension", null);
                    return GameBridge.onServer(() -> {
                        int count = Highlights.add(level(dim), a, b, (int) Math.round(seconds));
                        return McpResult.text("outline " + a.getX() + "," + a.getY() + "," + a.getZ()
                                + " -> " + b.getX() + "," + b.getY() + "," + b.getZ()
                                + " drawn with " + count + " particles, refreshed every 8 ticks for "
                                + Math.round(seconds) + "s");
                    }, 15_000);
                });

        JsonObject setBlock = ToolRegistry.schema("x", "y", "z", "block");
        ToolRegistry.intProp(setBlock, "x", "Block X");
        ToolRegistry.intProp(setBlock, "y", "Block Y");
        ToolRegistry.intProp(setBlock, "z", "Block Z");
        ToolRegistry.strProp(setBlock, "block", "Block id with optional state, e.g. minecraft:oak_log[axis=x]");
        reg(r, "mc_set_block",
                "Place a block via /setblock. Requires allowWrite=true in config/bririlor.json.",
                setBlock,
                args -> {
                    // Chat mode is refused first and the allowWrite flag second, matching the
                    // order used by mc_command and mc_fill.
                    if (AgentMode.isChat())
                        return McpResult.error("chat mode does not edit the world directly - use the agent player's own hands, or /agent work first");
                    if (!AgentConfig.get().allowWrite)
                        return McpResult.error("world writes are disabled; set allowWrite=true in config/bririlor.json");
                    // Locale.ROOT keeps the numbers in plain ASCII digits whatever the host
                    // locale. The command runs with no player and at permission 4, so it uses
                    // GameBridge's default context rather than a caller-chosen one. A missing
                    // block argument becomes minecraft:air.
                    return McpResult.text(GameBridge.runCommand(String.format(Locale.ROOT,
                            "setblock %d %d %d %s",
                            Json.i(args, "x", 0), Json.i(args, "y", 0), Json.i(args, "z", 0),
                            Json.str(args, "block", "minecraft:air")), null, 4));
                });
    }

    // ---- players ------------------------------------------------------------

    private static void registerPlayers(ToolRegistry r) {
        JsonObject inv = ToolRegistry.schema();
        ToolRegistry.strProp(inv, "player", "Player name; defaults to the first online player.");
        reg(r, "mc_inventory",
                "List a player's inventory (hotbar, main, armor, offhand) plus the selected hotbar slot.",
                inv,
                args -> GameBridge.onServer(() -> {
                    // A null name lets GameBridge.player pick the default player. How a name that
                    // matches nobody is handled is left to GameBridge.player.
                    ServerPlayer player = GameBridge.player(Json.str(args, "player", null));
                    Inventory inventory = player.getInventory();
                    StringBuilder sb = new StringBuilder();
                    sb.append("player=").append(player.getGameProfile().getName())
                            .append(" selected=").append(inventory.selected).append('\n');
                    // The main list covers the hotbar first: in vanilla, slot0 to slot8 are the
                    // hotbar, which is what selected indexes, and the rest are the main grid.
                    // Armour and offhand lists follow. appendStack drops empty slots, so the gaps
                    // in slot numbers show which slots are empty.
                    for (int i = 0; i < inventory.items.size(); i++)
                        appendStack(sb, "slot" + i, inventory.items.get(i));
                    for (int i = 0; i < inventory.armor.size(); i++)
                        appendStack(sb, "armor" + i, inventory.armor.get(i));
                    for (int i = 0; i < inventory.offhand.size(); i++)
                        appendStack(sb, "offhand" + i, inventory.offhand.get(i));
                    return McpResult.text(sb.toString());
                }, 15_000));

        JsonObject shot = ToolRegistry.schema();
        ToolRegistry.boolProp(shot, "save", "Also write the PNG into screenshots/ (default false).");
        reg(r, "mc_screenshot",
                "Capture the game window as a PNG and return it as an image. Client only.",
                shot,
                args -> {
                    // A null handle means there is no physical client, so there is no window to
                    // capture. This tool never goes through onServer.
                    ClientApi client = ClientSupport.get();
                    if (client == null)
                        return McpResult.error("screenshot is only available on a physical client");
                    byte[] png = client.screenshotPng();
                    String info = "captured " + png.length + " bytes PNG";
                    if (Json.b(args, "save", false)) {
                        Path dir = Platform.gameDir().resolve("screenshots");
                        Files.createDirectories(dir);
                        // The ISO-8601 text from Instant has colons in its time part, and these
                        // are swapped for hyphens because colons are not valid in file names on
                        // some systems.
                        Path out = dir.resolve("bririlor-" + Instant.now().toString().replace(':', '-') + ".png");
                        Files.write(out, png);
                        info += ", saved to " + out;
                    }
                    // The PNG bytes are always attached as an image, whether or not a copy was
                    // written to disk.
                    return McpResult.text(info).addImage(png, "image/png");
                });
    }

    // ---- diagnostics --------------------------------------------------------

    private static void registerDiag(ToolRegistry r) {
        JsonObject logs = ToolRegistry.schema();
        ToolRegistry.intProp(logs, "lines", "How many matching tail lines to return (default 80, cap 500).");
        ToolRegistry.strProp(logs, "filter", "Optional case-insensitive regex; only matching lines are returned.");
        ToolRegistry.strProp(logs, "file", "'latest' (default) or 'kubejs-server'.");
        reg(r, "mc_logs",
                "Tail the game log without shell access. Use it to see crashes, warnings and script errors.",
                logs,
                args -> {
                    String which = Json.str(args, "file", "latest");
                    // The request is capped by config maxLogLines and floored at 1. With
                    // maxLogLines 500, lines=80 gives 80, lines=900 gives 500, and lines=0 gives
                    // 1.
                    int limit = Math.max(1, Math.min(AgentConfig.get().maxLogLines, Json.i(args, "lines", 80)));
                    String filter = Json.str(args, "filter", null);
                    Path path;
                    // Only the exact word kubejs-server, in any case, selects the second log.
                    // Every other value, including typos, reads the latest game log.
                    if ("kubejs-server".equalsIgnoreCase(which)) {
                        path = Platform.gameDir().resolve("logs").resolve("kubejs").resolve("server.log");
                    } else {
                        path = Platform.logFile();
                    }
                    if (!Files.isRegularFile(path)) return McpResult.error("no such log: " + path);
                    // The regex is compiled once, before reading. An invalid pattern throws
                    // PatternSyntaxException out of the body before the file is opened.
                    Pattern pat = (filter != null && !filter.isBlank())
                            ? Pattern.compile(filter, Pattern.CASE_INSENSITIVE) : null;
                    // Tail without slurping a huge file: keep a ring of matching lines, streaming.
                    Deque<String> ring = new ArrayDeque<>();
                    // Memory use is bounded by the limit, not by the file size, because the file
                    // is read line by line from the start.
                    try (BufferedReader br = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            // find() matches anywhere in the line, so a plain word works as a
                            // filter without anchors or wildcards.
                            if (pat != null && !pat.matcher(line).find()) continue;
                            ring.addLast(line);
                            while (ring.size() > limit) ring.removeFirst();
                        }
                    }
                    if (ring.isEmpty()) return McpResult.text("(no matching lines in " + path.getFileName() + ")");
                    return McpResult.text(String.join("\n", ring));
                });

        JsonObject wait = ToolRegistry.schema();
        ToolRegistry.intProp(wait, "ticks", "Wait for this many ticks to elapse (0 = ignore).");
        ToolRegistry.strProp(wait, "untilChat", "Wait until a chat line matches this regex.");
        ToolRegistry.intProp(wait, "timeoutMs", "Give up after this many milliseconds (default 20000).");
        reg(r, "mc_wait",
                "Block until N ticks pass and/or the player says something matching a regex. "
                        + "Returns what happened, so you can stay in sync with the game instead of polling.",
                wait,
                args -> {
                    // Negative ticks become 0. The timeout is clamped to 500..120000 ms, so 100
                    // becomes 500 and a missing value gives 20000.
                    int ticks = Math.max(0, Json.i(args, "ticks", 0));
                    String untilChat = Json.str(args, "untilChat", null);
                    long timeoutMs = Math.max(500, Math.min(120_000, Json.i(args, "timeoutMs", 20_000)));
                    // At least one stop condition is required, or the loop would only ever end by
                    // timeout.
                    if (ticks == 0 && (untilChat == null || untilChat.isBlank()))
                        return McpResult.error("give either ticks or untilChat");
                    // When both conditions are given, the chat pattern takes over: the loop's
                    // first branch checks only chat, so the tick count is then ignored.
                    Pattern pat = (untilChat != null && !untilChat.isBlank())
                            ? Pattern.compile(untilChat, Pattern.CASE_INSENSITIVE) : null;
                    // The deadline is measured in wall-clock time, so it still runs out while the
                    // server is paused or stopped.
                    long deadline = System.currentTimeMillis() + timeoutMs;
                    // The cursor is taken before the loop and never moved. Each poll therefore
                    // looks at lines said since this call began, up to the 50 that ChatLog.since
                    // is asked for, and older chat can never end the wait.
                    long chatCursor = ChatLog.lastSeq();
                    // Without a running server the start tick is 0 and elapsed stays 0. That means
                    // a tick wait only ends by timeout, and the ticks field in chat or timeout
                    // results is -1.
                    int startTick = GameBridge.running() ? GameBridge.server().getTickCount() : 0;
                    while (System.currentTimeMillis() < deadline) {
                        if (pat != null) {
                            for (ChatLog.Line line : ChatLog.since(chatCursor, 50)) {
                                if (pat.matcher(line.text()).find()) {
                                    JsonObject done = Json.obj();
                                    done.addProperty("reason", "chat");
                                    done.addProperty("player", line.player());
                                    done.addProperty("text", line.text());
                                    done.addProperty("ticks", GameBridge.running()
                                            ? GameBridge.server().getTickCount() - startTick : -1);
                                    return McpResult.text(Json.GSON.toJson(done));
                                }
                            }
                        } else {
                            int elapsed = GameBridge.running()
                                    ? GameBridge.server().getTickCount() - startTick : 0;
                            if (elapsed >= ticks) {
                                JsonObject done = Json.obj();
                                done.addProperty("reason", "ticks");
                                done.addProperty("ticks", elapsed);
                                return McpResult.text(Json.GSON.toJson(done));
                            }
                        }
                        // Polls every 25 ms, about twice per 50 ms game tick. The body runs on the
                        // caller's thread and not inside onServer, so sleeping here does not hold
                        // up the game loop.
                        Thread.sleep(25);
                    }
                    // A timeout is reported as a normal text result with reason "timeout", not as
                    // an error. Callers tell outcomes apart by the reason field.
                    JsonObject timeout = Json.obj();
                    timeout.addProperty("reason", "timeout");
                    timeout.addProperty("ticks", GameBridge.running()
                            ? GameBridge.server().getTickCount() - startTick : -1);
                    return McpResult.text(Json.GSON.toJson(timeout));
                });
    }

    // ---- undoable editing ---------------------------------------------------

    private static void registerEditing(ToolRegistry r) {
        JsonObject fill = ToolRegistry.schema("x1", "y1", "z1", "x2", "y2", "z2", "block");
        ToolRegistry.intProp(fill, "x1", "Corner X");
        ToolRegistry.intProp(fill, "y1", "Corner Y");
        ToolRegistry.intProp(fill, "z1", "Corner Z");
        ToolRegistry.intProp(fill, "x2", "Opposite corner X");
        ToolRegistry.intProp(fill, "y2", "Opposite corner Y");
        ToolRegistry.intProp(fill, "z2", "Opposite corner Z");
        ToolRegistry.strProp(fill, "block", "Block id with optional state, e.g. minecraft:oak_log[axis=x]");
        ToolRegistry.strProp(fill, "mode", "replace (default), keep, hollow, outline or destroy.");
        ToolRegistry.strProp(fill, "dimension", "Dimension id; defaults to the player's.");
        reg(r, "mc_fill",
                "Fill a box with a block and remember the previous contents so mc_undo can revert it. "
                        + "Wraps /fill for block-state syntax. Requires allowWrite=true; capped at 4096 cells.",
                fill,
                args -> {
                    if (AgentMode.isChat())
                        return McpResult.error("chat mode does not edit the world directly - use the agent player's own hands, or /agent work first");
                    if (!AgentConfig.get().allowWrite)
                        return McpResult.error("world writes are disabled; set allowWrite=true in config/bririlor.json");
                    BlockPos a = pos(args, "x1", "y1", "z1");
                    BlockPos b = pos(args, "x2", "y2", "z2");
                    // Trimmed like the command in mc_command, so a whitespace-only block is
                    // rejected before any world work is scheduled.
                    String block = Json.str(args, "block", "").trim();
                    if (block.isEmpty()) return McpResult.error("block is required");
                    String mode = Json.str(args, "mode", "replace");
                    String dim = Json.str(args, "dimension", null);
                    return GameBridge.onServer(() -> {
                        ServerLevel level = level(dim);
                        int minX = Math.min(a.getX(), b.getX()), minY = Math.min(a.getY(), b.getY()),
                                minZ = Math.min(a.getZ(), b.getZ());
                        int maxX = Math.max(a.getX(), b.getX()), maxY = Math.max(a.getY(), b.getY()),
                                maxZ = Math.max(a.getZ(), b.getZ());
                        // Long arithmetic as in mc_blocks, but with a much smaller cap because
                        // every cell is snapshotted for undo. A 16x16x16 box is exactly 4096 and
                        // is allowed; 17x16x16 is 4352 and is refused.
                        long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
                        if (volume > 4096L)
                            return McpResult.error("box too large for an undoable fill: "
                                    + volume + " cells > 4096");
                        // Every cell in the box is listed whatever the mode, so the snapshot
                        // covers anything /fill might touch, including the interior for hollow and
                        // the edges for outline.
                        List<BlockPos> cells = new ArrayList<>();
                        for (int y = minY; y <= maxY; y++)
                            for (int z = minZ; z <= maxZ; z++)
                                for (int x = minX; x <= maxX; x++)
                                    cells.add(new BlockPos(x, y, z));
                        List<EditHistory.Cell> snap = new ArrayList<>();
                        // The snapshot has to be taken before the command runs. Taking it
                        // afterwards would record the new blocks, and undo would then restore the
                        // fill instead of the old contents.
                        EditHistory.capture(level, cells, "fill", snap);
                        // Passing the level makes /fill run in the chosen dimension rather than a
                        // default one. The mode string is appended unchanged, so the command
                        // itself decides whether it is valid.
                        String out = GameBridge.runCommand(String.format(Locale.ROOT,
                                "fill %d %d %d %d %d %d %s %s",
                                minX, minY, minZ, maxX, maxY, maxZ, block, mode), null, 4, level);
                        // The history label records the block and the minimum corner. mc_history
                        // lists that label and mc_undo reports it when the operation is reverted.
                        EditHistory.push("fill " + block + " @ " + minX + "," + minY + "," + minZ, level, snap);
                        return McpResult.text(out + "\n[" + cells.size() + " cells recorded, "
                                + EditHistory.size() + " operations in undo history]");
                    }, 60_000);
                });

        JsonObject undo = ToolRegistry.schema();
        ToolRegistry.intProp(undo, "steps", "How many operations to revert (default 1, max 8).");
        reg(r, "mc_undo",
                "Revert the most recent world edits made through mc_fill, restoring block states and "
                        + "block entity contents. Only agent-made edits are restorable.",
                undo,
                args -> GameBridge.onServer(() -> {
                    // These checks run inside onServer, unlike mc_fill, where they run before the
                    // hop. Either way, nothing is reverted when chat mode is on or writes are
                    // disabled.
                    if (AgentMode.isChat())
                        return McpResult.error("chat mode does not edit the world directly; use /agent work first");
                    if (!AgentConfig.get().allowWrite)
                        return McpResult.error("world writes are disabled; set allowWrite=true in config/bririlor.json");
                    // Clamped to 1..8. Each step pops one recorded operation, newest first, and a
                    // null result means the history ran out. Asking for 5 steps with 2 entries
                    // reverts 2 and lists both.
                    int steps = Math.max(1, Math.min(8, Json.i(args, "steps", 1)));
                    List<String> done = new ArrayList<>();
                    for (int i = 0; i < steps; i++) {
                        String result = EditHistory.undoLast();
                        if (result == null) break;
                        done.add(result);
                    }
                    return McpResult.text(done.isEmpty() ? "nothing to undo" : String.join("\n", done));
                }, 60_000));

        // Read-only, so it has no mode or config checks. It reads the history directly without
        // going through onServer.
        reg(r, "mc_history",
                "List undoable world edits, newest first.",
                ToolRegistry.schema(),
                args -> McpResult.text(EditHistory.size() == 0
                        ? "(undo history empty)" : String.join("\n", EditHistory.describe())));
    }

    // ---- block entity watchers ----------------------------------------------

    private static void registerWatches(ToolRegistry r) {
        JsonObject watch = ToolRegistry.schema("x", "y", "z");
        ToolRegistry.intProp(watch, "x", "Block X");
        ToolRegistry.intProp(watch, "y", "Block Y");
        ToolRegistry.intProp(watch, "z", "Block Z");
        ToolRegistry.strProp(watch, "label", "Short name used in the event payload (default 'watch').");
        ToolRegistry.intProp(watch, "seconds", "How long to watch (default 300, cap 3600).");
        ToolRegistry.strProp(watch, "dimension", "Dimension id; defaults to the player's.");
        reg(r, "mc_watch",
                "Watch a block entity and push a WebSocket event whenever its NBT changes - "
                        + "machine progress, status, contents. The WS client must subscribe to the 'blocks' "
                        + "topic. The payload includes before/after digests and the machine's 'status' field.",
                watch,
                args -> GameBridge.onServer(() -> {
                    BlockPos pos = pos(args);
                    ServerLevel level = level(Json.str(args, "dimension", null));
                    // A watch can only be set on an existing block entity. This check keeps
                    // Watchers from holding a position that has nothing to digest.
                    if (level.getBlockEntity(pos) == null)
                        return McpResult.error("no block entity at " + pos.getX() + "," + pos.getY() + "," + pos.getZ());
                    // Clamped to 5..3600 seconds: 2 becomes 5, 10000 becomes 3600, and a missing
                    // value gives 300.
                    int seconds = Math.max(5, Math.min(3600, Json.i(args, "seconds", 300)));
                    String info = Watchers.add(level, pos, Json.str(args, "label", "watch"), seconds);
                    return McpResult.text(info + "\n(WS clients must sub to 'blocks' to receive the events)");
                }, 15_000));

        reg(r, "mc_watch_list", "List active block entity watchers.",
                ToolRegistry.schema(),
                args -> {
                    if (AgentMode.isChat())
                        return McpResult.error("chat mode does not edit the world directly - use the agent player's own hands, or /agent work first");
                    // Watchers.describe supplies one line per active watcher. An empty list gets a
                    // placeholder so the reply is never blank.
                    List<String> list = Watchers.describe();
                    return McpResult.text(list.isEmpty() ? "(no watchers)" : String.join("\n", list));
                });
    }

    // ---- recipes ------------------------------------------------------------

    private static void registerRecipes(ToolRegistry r) {
        JsonObject itemSchema = ToolRegistry.schema("item");
        ToolRegistry.strProp(itemSchema, "item",
                "Item id, e.g. factory:dirt_nugget or minecraft:iron_ingot");
        ToolRegistry.intProp(itemSchema, "limit",
                "Max recipes per section (default 20, cap 200).");
        ToolRegistry.boolProp(itemSchema, "usage",
                "Also list recipes that consume this item (default true).");

        reg(r, "mc_recipe",
                "Find recipes that produce or consume an item, with ingredient lists and recipe types. "
                        + "This is the direct answer to 'why won't this craft / machine produce X'.",
                itemSchema,
                args -> {
                    String itemId = Json.str(args, "item", "").trim();
                    if (itemId.isEmpty()) return McpResult.error("item is required");
                    // Caps how many lines each section prints, not how many recipes are scanned.
                    // Every recipe is still examined so the section headers can show full totals.
                    int limit = Math.max(1, Math.min(200, Json.i(args, "limit", 20)));
                    boolean wantUsage = Json.b(args, "usage", true);
                    return GameBridge.onServer(() -> {
                        MinecraftServer server = GameBridge.server();
                        // Throws IllegalArgumentException for a malformed or unknown id before any
                        // recipe is scanned.
                        Item item = resolveItem(itemId);
                        // A one-item stack used only to test each ingredient. Ingredient.test
                        // compares the item and does not require a particular count.
                        ItemStack probe = new ItemStack(item);
                        RegistryAccess regs = server.registryAccess();

                        List<String> produced = new ArrayList<>();
                        List<String> consumed = new ArrayList<>();
                        // Each recipe is counted by type before its try block, so recipes that
                        // fail inspection still appear in the type summary. The TreeMap keeps type
                        // ids in alphabetical order.
                        Map<String, Integer> byType = new TreeMap<>();
                        int errors = 0;
                        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
                            String type = String.valueOf(BuiltInRegistries.RECIPE_TYPE
                                    .getKey(holder.value().getType()));
                            byType.merge(type, 1, Integer::sum);
                            try {
                                // The registry access is needed to build result stacks. A recipe
                                // whose result cannot be shown generically returns an empty stack
                                // and is never listed as a producer.
                                ItemStack result = holder.value().getResultItem(regs);
                                // Matched by Item identity alone, so results that differ only in
                                // stack data still count as producing this item.
                                if (!result.isEmpty() && result.getItem() == item) {
                                    produced.add(describeRecipe(holder, result));
                                }
                                if (wantUsage) {
                                    for (Ingredient ingredient : holder.value().getIngredients()) {
                                        // The loop stops at the first matching ingredient, so a
                                        // recipe that uses the item in several slots is listed
                                        // once as a consumer.
                                        if (ingredient.test(probe)) {
                                            consumed.add(holder.id() + "  [" + type + "]  -> "
                                                    + result.getCount() + "x " + itemId(result));
                                            break;
                                        }
                                    }
                                }
                            } catch (RuntimeException re) {
                                // Recipes that cannot be inspected generically are only counted.
                                errors++;
                            }
                        }

                        StringBuilder sb = new StringBuilder();
                        sb.append("item: ").append(itemId).append('\n');
                        sb.append("== produced by (").append(produced.size()).append(") ==\n");
                        appendCapped(sb, produced, limit);
                        if (wantUsage) {
                            sb.append("== used as ingredient by (").append(consumed.size()).append(") ==\n");
                            appendCapped(sb, consumed, limit);
                        }
                        if (errors > 0)
                            sb.append("note: ").append(errors)
                                    .append(" recipes could not be inspected generically (custom recipe types)\n");
                        sb.append("== recipe types loaded (top 12) ==\n");
                        // Sorted by count, highest first. Stream.sorted is stable on this ordered
                        // stream, so types with equal counts keep the TreeMap's alphabetical order
                        // before the top 12 are taken.
                        byType.entrySet().stream()
                                .sorted((x, y) -> Integer.compare(y.getValue(), x.getValue()))
                                .limit(12)
                                .forEach(e -> sb.append("  ").append(e.getKey())
                                        .append(": ").append(e.getValue()).append('\n'));
                        return McpResult.text(sb.toString());
                    }, 45_000);
                });

        JsonObject tagsSchema = ToolRegistry.schema("item");
        ToolRegistry.strProp(tagsSchema, "item", "Item id to inspect.");
        reg(r, "mc_tags",
                "Item id plus the item tags and block tags it belongs to. Handy for checking whether "
                        + "a tag-based recipe or block filter will accept an item.",
                tagsSchema,
                args -> {
                    String itemId = Json.str(args, "item", "").trim();
                    if (itemId.isEmpty()) return McpResult.error("item is required");
                    return GameBridge.onServer(() -> {
                        Item item = resolveItem(itemId);
                        ItemStack stack = new ItemStack(item);
                        StringBuilder sb = new StringBuilder();
                        sb.append("item: ").append(itemId(stack)).append('\n');
                        sb.append("name: ").append(stack.getHoverName().getString()).append('\n');
                        sb.append("maxStack: ").append(stack.getMaxStackSize())
                                .append("  damageable: ").append(stack.isDamageableItem()).append('\n');
                        sb.append("== item tags ==\n");
                        // Reads the tags currently bound to the item's built-in holder, so the
                        // list shows what the loaded data packs assigned at call time.
                        item.builtInRegistryHolder().tags()
                                .forEach(tag -> sb.append("  ").append(tag.location()).append('\n'));
                        // For items that are not blocks Block.byItem gives air, and the block and
                        // block-tag sections are skipped.
                        Block block = Block.byItem(item);
                        if (block != null && block != Blocks.AIR) {
                            sb.append("== block ==\n  ")
                                    .append(BuiltInRegistries.BLOCK.getKey(block)).append('\n');
                            sb.append("== block tags ==\n");
                            block.builtInRegistryHolder().tags()
                                    .forEach(tag -> sb.append("  ").append(tag.location()).append('\n'));
                        }
                        return McpResult.text(sb.toString());
                    }, 20_000);
                });
    }

    /**
     * Prints at most limit lines, then a tail count. A list of 25 with limit 20 prints 20 lines
     * and then "… 5 more". An empty list prints "(none)" so a section header is never left bare.
     */
    private static void appendCapped(StringBuilder sb, List<String> list, int limit) {
        if (list.isEmpty()) {
            sb.append("  (none)\n");
            return;
        }
        for (int i = 0; i < Math.min(list.size(), limit); i++) {
            sb.append("  ").append(list.get(i)).append('\n');
        }
        if (list.size() > limit) {
            sb.append("  … ").append(list.size() - limit).append(" more\n");
        }
    }

    /** Formats a recipe as its id, result and ingredient list. */
    private static String describeRecipe(RecipeHolder<?> holder, ItemStack result) {
        // The result is passed in rather than fetched again, so the stack already taken from
        // getResultItem is the one shown. The line has the form id -> NxItem <- ingredient +
        // ingredient.
        StringBuilder sb = new StringBuilder();
        sb.append(holder.id()).append("  -> ").append(result.getCount()).append("x ")
                .append(itemId(result));
        List<String> ingredients = new ArrayList<>();
        for (Ingredient ingredient : holder.value().getIngredients()) {
            ingredients.add(describeIngredient(ingredient));
        }
        if (!ingredients.isEmpty()) {
            sb.append("  <- ").append(String.join(" + ", ingredients));
        }
        return sb.toString();
    }

    /**
     * An ingredient that accepts several items, such as a tag, shows only its first option plus
     * how many there are. An ingredient with three options reads "1x minecraft:x (1 of 3)". An
     * ingredient with no options shows "(empty)".
     */
    private static String describeIngredient(Ingredient ingredient) {
        ItemStack[] options = ingredient.getItems();
        if (options.length == 0) return "(empty)";
        ItemStack first = options[0];
        String base = first.getCount() + "x " + itemId(first);
        if (options.length == 1) return base;
        return base + " (1 of " + options.length + ")";
    }

    /**
     * Returns the registry id of the stack's item, ignoring count and data. String.valueOf keeps a
     * null key from throwing.
     */
    private static String itemId(ItemStack stack) {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * A bare id gets the minecraft namespace, so "bread" resolves as minecraft:bread. tryParse
     * returns null for characters that are not allowed, such as uppercase in "Bread".
     */
    private static Item resolveItem(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id.contains(":") ? id : "minecraft:" + id);
        if (rl == null) throw new IllegalArgumentException("not a valid item id: " + id);
        // The existence check matters because ITEM.get on this defaulted registry returns air for
        // an unknown key instead of failing. Without it, a mistyped id would quietly resolve to
        // air.
        if (!BuiltInRegistries.ITEM.containsKey(rl))
            throw new IllegalArgumentException("unknown item: " + id);
        return BuiltInRegistries.ITEM.get(rl);
    }

    /**
     * Refuse to read block data out of unloaded chunks rather than forcing a
     * chunk load. The caller is told to move closer or load the area first.
     */
    private static void requireLoaded(ServerLevel level, BlockPos... positions) {
        // Stops at the first position in an unloaded chunk. isLoaded only looks at chunks already
        // in memory and never loads one, so a call with no positions does nothing.
        for (BlockPos pos : positions) {
            if (!level.isLoaded(pos)) {
                throw new IllegalStateException("chunk not loaded at " + pos.getX() + "," + pos.getY() + ","
                        + pos.getZ() + " - move closer or load that area first (refusing to force a chunk load)");
            }
        }
    }

    private static void appendStack(StringBuilder sb, String label, ItemStack stack) {
        // Null and empty stacks are skipped. Inventory listings therefore show only occupied
        // slots, and their labels keep the original slot index.
        if (stack == null || stack.isEmpty()) return;
        String id = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        sb.append(label).append(": ").append(id).append(" x").append(stack.getCount());
        String custom = stack.getHoverName().getString();
        // The quoted name is added whenever the hover name differs from the registry id string.
        // That covers renamed stacks and ordinary display names alike.
        if (!custom.isEmpty() && !custom.equals(id)) sb.append(" (\"").append(custom).append("\")");
        // Damage is the amount of durability used, not what remains. It is shown only for items
        // that can take damage.
        if (stack.isDamageableItem()) sb.append(" dmg=").append(stack.getDamageValue());
        sb.append('\n');
    }

    /**
     * Reads the plain x, y, z keys. Any missing key becomes 0 through the four-argument overload.
     */
    private static BlockPos pos(JsonObject args) {
        return pos(args, "x", "y", "z");
    }

    /**
     * Builds the id[name=value,...] text, such as minecraft:oak_log[axis=x]. A block with no
     * properties, such as minecraft:stone, gets no brackets. Properties appear in the order
     * getProperties returns them, and the text uses the same form as the block argument of mc_fill
     * and mc_set_block.
     */
    static String describe(BlockState state) {
        StringBuilder sb = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        Collection<Property<?>> properties = state.getProperties();
        if (!properties.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Property<?> property : properties) {
                if (!first) sb.append(',');
                first = false;
                sb.append(property.getName()).append('=').append(valueName(state, property));
            }
            sb.append(']');
        }
        return sb.toString();
    }

    /**
     * The type parameter captures the wildcard from Property<?>, so getValue and getName agree on
     * T. getName returns the value's serialised name, such as x for an axis.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /**
     * Returns the block entity type's registry id, which mc_block and mc_block_entity show as the
     * entity's type.
     */
    private static String typeName(BlockEntity entity) {
        return String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()));
    }

    /**
     * Missing coordinates default to 0 and are not reported, so an incomplete argument set reads
     * or writes near the world origin.
     */
    private static BlockPos pos(JsonObject args, String kx, String ky, String kz) {
        return new BlockPos(Json.i(args, kx, 0), Json.i(args, ky, 0), Json.i(args, kz, 0));
    }

    /**
     * A bare dimension name gets the minecraft namespace, so the_nether means
     * minecraft:the_nether. ResourceLocation.parse throws on invalid characters, and an unknown
     * key throws IllegalArgumentException. A null or blank value uses the level of the default
     * player from GameBridge.player(null).
     */
    private static ServerLevel level(String dimension) {
        MinecraftServer server = GameBridge.server();
        if (dimension != null && !dimension.isBlank()) {
            ResourceLocation rl = ResourceLocation.parse(dimension.contains(":") ? dimension : "minecraft:" + dimension);
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, rl));
            if (level == null) throw new IllegalArgumentException("unknown dimension: " + dimension);
            return level;
        }
        return GameBridge.player(null).serverLevel();
    }

    /**
     * Copies each string into a new Gson JsonArray in list order. It is package-visible, so other
     * classes in this package can build JSON lists with it.
     */
    static JsonArray arrayOf(List<String> items) {
        JsonArray array = Json.arr();
        for (String item : items) array.add(item);
        return array;
    }

    // ---- agent-controlled players ---------------------------------------

    /** The first online player that is not one of the agent's own players. */
    private static ServerPlayer realPlayer(MinecraftServer server) {
        // Names are compared against the agent's players, so the agent's own player is never
        // chosen as the spawn anchor. The result is null when nobody is online or only agent
        // players are.
        List<String> fakes = FakePlayers.names();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!fakes.contains(player.getGameProfile().getName())) return player;
        }
        return null;
    }

    private static void registerAgentPlayers(ToolRegistry r) {
        JsonObject spawn = ToolRegistry.schema();
        ToolRegistry.strProp(spawn, "name", "Ignored: the name comes from playerName in config/bririlor.json.");
        ToolRegistry.numProp(spawn, "x", "Spawn X; defaults to the first real player's position.", -30000000, 30000000);
        ToolRegistry.numProp(spawn, "y", "Spawn Y; defaults to the first real player's position.", -64, 320);
        ToolRegistry.numProp(spawn, "z", "Spawn Z; defaults to the first real player's position.", -30000000, 30000000);
        reg(r, "mc_player_spawn",
                "Create a server-side player owned by the agent: a real ServerPlayer with no client "
                        + "behind it. It appears in the tab list, has its own inventory and health, obeys "
                        + "normal tool rules when mining, takes damage, and keeps the chunks around it loaded.",
                spawn,
                args -> GameBridge.onServer(() -> {
                    // Only allowWrite is checked here. Chat mode does not block spawning, unlike
                    // teleport and the world-editing tools.
                    if (!AgentConfig.get().allowWrite)
                        return McpResult.error("spawning players is disabled by config (allowWrite=false)");
                    MinecraftServer server = GameBridge.server();
                    ServerPlayer anchor = realPlayer(server);
                    if (anchor == null)
                        return McpResult.error("no real player is online to anchor the spawn to");
                    // The name always comes from config. The name argument in the schema is
                    // deliberately left unread.
                    String name = AgentConfig.get().resolvedPlayerName();
                    try {
                        ServerLevel level = anchor.serverLevel();
                        // The player is placed in the anchor's level even when coordinates are
                        // given. Missing coordinates use the anchor's position, yaw copies the
                        // anchor, and pitch starts level at 0.
                        ServerPlayer player = FakePlayers.spawn(server, level, name,
                                Json.d(args, "x", anchor.getX()), Json.d(args, "y", anchor.getY()),
                                Json.d(args, "z", anchor.getZ()), anchor.getYRot(), 0f);
                        JsonObject out = Json.obj();
                        out.addProperty("name", player.getGameProfile().getName());
                        out.addProperty("uuid", player.getUUID().toString());
                        out.addProperty("dimension", level.dimension().location().toString());
                        out.addProperty("x", player.getX());
                        out.addProperty("y", player.getY());
                        out.addProperty("z", player.getZ());
                        return McpResult.text(Json.GSON.toJson(out));
                    } catch (Throwable t) {
                        return McpResult.error("spawn failed: " + t);
                    }
                }, 15_000));

        JsonObject despawn = ToolRegistry.schema("name");
        ToolRegistry.strProp(despawn, "name", "Name of the agent player.");
        reg(r, "mc_player_despawn", "Remove one of the agent's players from the world.", despawn,
                args -> GameBridge.onServer(() -> {
                    if (!AgentConfig.get().allowWrite)
                        return McpResult.error("despawning players is disabled by config (allowWrite=false)");
                    String name = Json.str(args, "name", "");
                    // The returned flag only tells the two replies apart; an unknown name is not
                    // an error here. A missing name is passed as an empty string.
                    boolean gone = FakePlayers.despawn(GameBridge.server(), name);
                    return McpResult.text(gone ? "despawned " + name : "no agent player named " + name);
                }, 15_000));

        reg(r, "mc_player_list", "List the agent's spawned players with position, health and held item.",
                ToolRegistry.schema(),
                args -> GameBridge.onServer(() -> {
                    JsonArray players = Json.arr();
                    for (String name : FakePlayers.names()) {
                        // A name can stay listed after its player is gone, so a null lookup is
                        // skipped rather than reported.
                        ServerPlayer player = FakePlayers.byName(name);
                        if (player == null) continue;
                        JsonObject entry = Json.obj();
                        entry.addProperty("name", name);
                        // Rounds to two decimals: 12.3456 becomes 12.35. The result is still a
                        // JSON number, not a string.
                        entry.addProperty("x", Math.round(player.getX() * 100) / 100.0);
                        entry.addProperty("y", Math.round(player.getY() * 100) / 100.0);
                        entry.addProperty("z", Math.round(player.getZ() * 100) / 100.0);
                        entry.addProperty("health", player.getHealth());
                        entry.addProperty("selected", player.getInventory().selected);
                        // Uses Item.toString for the held item, which may not match the
                        // registry-id text that other tools build with itemId.
                        entry.addProperty("holding", player.getMainHandItem().getItem().toString());
                        entry.addProperty("walking", AgentMovement.isWalking(player));
                        players.add(entry);
                    }
                    return McpResult.text(Json.GSON.toJson(players));
                }, 15_000));

        JsonObject tp = ToolRegistry.schema("name", "x", "y", "z");
        ToolRegistry.strProp(tp, "name", "Name of the agent player.");
        ToolRegistry.numProp(tp, "x", "Target X.", -30000000, 30000000);
        ToolRegistry.numProp(tp, "y", "Target Y.", -64, 320);
        ToolRegistry.numProp(tp, "z", "Target Z.", -30000000, 30000000);
        reg(r, "mc_player_teleport", "Teleport an agent player (dev/build tool; refused in chat mode - use mc_player_walk).", tp,
                args -> GameBridge.onServer(() -> {
                    // Refused in chat mode so movement there goes through walking. The allowWrite
                    // check comes second.
                    if (AgentMode.isChat())
                        return McpResult.error("chat mode moves with mc_player_walk; mc_player_teleport is a build/dev tool");
                    if (!AgentConfig.get().allowWrite)
                        return McpResult.error("moving players is disabled by config (allowWrite=false)");
                    ServerPlayer player = FakePlayers.byName(Json.str(args, "name", ""));
                    if (player == null) return McpResult.error("no such agent player");
                    // Each missing coordinate keeps the player's current value. The player stays
                    // in its current level, and yaw and pitch are kept, so only the position
                    // changes.
                    FakePlayers.teleport(player, (ServerLevel) player.level(),
                            Json.d(args, "x", player.getX()), Json.d(args, "y", player.getY()),
                            Json.d(args, "z", player.getZ()), player.getYRot(), player.getXRot());
                    return McpResult.text("moved " + player.getGameProfile().getName()
                            + " to " + player.getX() + ", " + player.getY() + ", " + player.getZ());
                }, 15_000));

        JsonObject look = ToolRegistry.schema("name");
        ToolRegistry.strProp(look, "name", "Name of the agent player.");
        ToolRegistry.numProp(look, "yaw", "Yaw in degrees.", -360, 360);
        ToolRegistry.numProp(look, "pitch", "Pitch in degrees.", -90, 90);
        reg(r, "mc_player_look", "Aim one of the agent's players.", look,
                args -> GameBridge.onServer(() -> {
                    if (!AgentConfig.get().allowWrite)
                        return McpResult.error("aiming players is disabled by config (allowWrite=false)");
                    ServerPlayer player = FakePlayers.byName(Json.str(args, "name", ""));
                    if (player == null) return McpResult.error("no such agent player");
                    // Rotation is applied by teleporting to the current position with new angles.
                    // A missing yaw or pitch keeps its current value.
                    float yaw = (float) Json.d(args, "yaw", player.getYRot());
                    float pitch = (float) Json.d(args, "pitch", player.getXRot());
                    FakePlayers.teleport(player, (ServerLevel) player.level(), player.getX(), player.getY(), player.getZ(), yaw, pitch);
                    return McpResult.text("yaw=" + yaw + " pitch=" + pitch);
                }, 15_000));

        JsonObject select = ToolRegistry.schema("name", "slot");
        ToolRegistry.strProp(select, "name", "Name of the agent player.");
        ToolRegistry.intProp(select, "slot", "Hotbar slot 0-8.");
        reg(r, "mc_player_hold", "Select a hotbar slot on one of the agent's players.", select,
                args -> GameBridge.onServer(() -> {
                    if (!AgentConfig.get().allowWrite)
                        return McpResult.error("changing the held item is disabled by config (allowWrite=false)");
                    ServerPlayer player = FakePlayers.byName(Json.str(args, "name", ""));
                    if (player == null) return McpResult.error("no such agent player");
                    int slot = Json.i(args, "slot", 0);
                    // Values outside 0..8 are refused before assignment, because selected indexes
                    // the nine hotbar slots.
                    if (slot < 0 || slot > 8) return McpResult.error("slot must be 0-8");
                    player.getInventory().selected = slot;
                    return McpResult.text("selected=" + slot + " holding="
                            + player.getMainHandItem().getItem());
                }, 15_000));
    }

    private static void registerMovement(ToolRegistry r) {
        JsonObject walk = ToolRegistry.schema("name", "x", "y", "z");
        ToolRegistry.strProp(walk, "name", "Name of the agent player.");
        ToolRegistry.numProp(walk, "x", "Target X.", -30000000, 30000000);
        ToolRegistry.numProp(walk, "y", "Target Y.", -64, 320);
        ToolRegistry.numProp(walk, "z", "Target Z.", -30000000, 30000000);
        ToolRegistry.boolProp(walk, "sprint", "Sprint while walking.");
        reg(r, "mc_player_walk",
                "Walk one of the agent's players to a point with normal movement: the game's own "
                        + "physics handles collisions, gravity, step-up and jumping. Not a teleport.",
                walk,
                args -> GameBridge.onServer(() -> {
                    if (!AgentConfig.get().allowWrite)
                        return McpResult.error("walking is disabled by config (allowWrite=false)");
                    ServerPlayer player = FakePlayers.byName(Json.str(args, "name", ""));
                    if (player == null) return McpResult.error("no such agent player");
                    // Any missing coordinate keeps the player's current value, so a goal with only
                    // x moves along one axis.
                    Vec3 goal = new Vec3(Json.d(args, "x", player.getX()),
                            Json.d(args, "y", player.getY()), Json.d(args, "z", player.getZ()));
                    // The current server tick is handed to AgentMovement.start. planSummary is
                    // read after start, so it describes the plan that was just created.
                    AgentMovement.start(player, goal, Json.b(args, "sprint", false),
                            GameBridge.server().getTickCount());
                    return McpResult.text("walking to " + goal.x + ", " + goal.y + ", " + goal.z
                            + " (" + AgentMovement.planSummary(player) + ")");
                }, 15_000));

        JsonObject stop = ToolRegistry.schema("name");
        ToolRegistry.strProp(stop, "name", "Name of the agent player.");
        reg(r, "mc_player_halt", "Stop one of the agent's players where it stands.", stop,
                args -> GameBridge.onServer(() -> {
                    if (!AgentConfig.get().allowWrite)
                        return McpResult.error("movement is disabled by config (allowWrite=false)");
                    ServerPlayer player = FakePlayers.byName(Json.str(args, "name", ""));
                    if (player == null) return McpResult.error("no such agent player");
                    // The flag says whether a walk was actually in progress, which decides between
                    // the two replies.
                    boolean moving = AgentMovement.stop(player);
                    return McpResult.text(moving ? "stopped" : "was not walking");
                }, 15_000));

        JsonObject follow = ToolRegistry.schema("name");
        ToolRegistry.strProp(follow, "name", "Name of the agent player.");
        ToolRegistry.strProp(follow, "target", "Player to tail. Omit for the nearest human. The follow keeps re-planning as they move, unlike mc_player_walk which stops on arrival.");
        reg(r, "mc_player_follow",
                "Have one of the agent's players keep following a player.", follow,
                args -> GameBridge.onServer(() -> {
                    if (!AgentConfig.get().allowWrite)
                        return McpResult.error("movement is disabled by config (allowWrite=false)");
                    ServerPlayer player = FakePlayers.byName(Json.str(args, "name", ""));
                    if (player == null) return McpResult.error("no such agent player");
                    String targetName = Json.str(args, "target", "");
                    // With no target, the nearest human is chosen. A named target is looked up in
                    // the server-wide player list by exact name, so that player can be in any
                    // dimension.
                    ServerPlayer target = targetName.isEmpty()
                            ? GameBridge.nearestHuman(player)
                            : player.serverLevel().getServer().getPlayerList().getPlayerByName(targetName);
                    if (target == null)
                        return McpResult.error(targetName.isEmpty()
                                ? "no human player nearby to follow" : "no such player: " + targetName);
                    // Compared by identity. Naming the agent player itself as the target is
                    // refused.
                    if (target == player) return McpResult.error("cannot follow itself");
                    AgentFollow.start(player, target);
                    return McpResult.text("following " + target.getGameProfile().getName());
                }, 15_000));

        JsonObject unfollow = ToolRegistry.schema("name");
        ToolRegistry.strProp(unfollow, "name", "Name of the agent player.");
        reg(r, "mc_player_follow_stop", "Stop following.", unfollow,
                args -> GameBridge.onServer(() -> {
                    // No allowWrite check: stopping movement is allowed even when other movement
                    // is disabled.
                    ServerPlayer player = FakePlayers.byName(Json.str(args, "name", ""));
                    if (player == null) return McpResult.error("no such agent player");
                    boolean was = AgentFollow.stop(player);
                    // The current walk is also stopped, whether or not a follow was active, so the
                    // player halts where it stands. Only the follow flag is used in the reply.
                    AgentMovement.stop(player);
                    return McpResult.text(was ? "stopped following" : "was not following");
                }, 15_000));

        JsonObject give = ToolRegistry.schema("name", "item");
        ToolRegistry.strProp(give, "name", "Name of the agent player.");
        ToolRegistry.strProp(give, "item", "Item id, e.g. minecraft:bread or bread.");
        ToolRegistry.intProp(give, "count", "How many (default 1).");
        reg(r, "mc_player_give", "Put an item into the agent player's inventory.", give,
                args -> GameBridge.onServer(() -> {
                    if (!AgentConfig.get().allowWrite)
                        return McpResult.error("inventory changes are disabled by config (allowWrite=false)");
                    ServerPlayer player = FakePlayers.byName(Json.str(args, "name", ""));
                    if (player == null) return McpResult.error("no such agent player");
                    Item item;
                    try {
                        item = resolveItem(Json.str(args, "item", ""));
                    } catch (RuntimeException e) {
                        return McpResult.error(e.getMessage());
                    }
                    // Clamped to 1..64: 0 becomes 1, 100 becomes 64, and a missing value gives 1.
                    int count = Math.max(1, Math.min(64, Json.i(args, "count", 1)));
                    ItemStack stack = new ItemStack(item, count);
                    // Inventory.add shrinks the stack by however many it stored. Whatever is left,
                    // up to the whole stack, is dropped at the player's feet.
                    player.getInventory().add(stack);
                    if (!stack.isEmpty()) {
                        player.drop(stack, false);
                        return McpResult.text("inventory full - dropped " + itemId(stack)
                                + " x" + stack.getCount() + " at the feet");
                    }
                    // A fresh stack is used for the id because the original may now be empty. An
                    // empty stack reports air.
                    return McpResult.text("gave " + itemId(new ItemStack(item)) + " x" + count);
                }, 15_000));

        JsonObject throwItem = ToolRegistry.schema("name");
        ToolRegistry.strProp(throwItem, "name", "Name of the agent player.");
        ToolRegistry.strProp(throwItem, "target", "Player to throw it to. Omit to throw it a couple of blocks forward.");
        reg(r, "mc_player_throw", "Throw whatever the agent player is holding, aimed at a player.", throwItem,
                args -> GameBridge.onServer(() -> {
                    if (!AgentConfig.get().allowWrite)
                        return McpResult.error("throwing is disabled by config (allowWrite=false)");
                    ServerPlayer player = FakePlayers.byName(Json.str(args, "name", ""));
                    if (player == null) return McpResult.error("no such agent player");
                    // The copy is what will fly. The hand is then cleared so the item exists only
                    // once, as the entity about to be spawned.
                    ItemStack held = player.getMainHandItem().copy();
                    if (held.isEmpty()) return McpResult.error("nothing in hand to throw");
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    Vec3 from = player.getEyePosition();
                    String targetName = Json.str(args, "target", "");
                    ServerPlayer target = targetName.isEmpty() ? null
                            : player.serverLevel().getServer().getPlayerList().getPlayerByName(targetName);
                    Vec3 dir;
                    if (target != null) {
                        // Aims at a point 0.9 above the target's feet, and the direction is
                        // normalised to unit length. With no usable target, because none was given
                        // or the name is not online, the player's look direction is used.
                        dir = target.position().add(0, 0.9, 0).subtract(from).normalize();
                    } else {
                        dir = player.getLookAngle();
                    }
                    ItemEntity entity = new ItemEntity(
                            player.level(), from.x, from.y - 0.25, from.z, held);
                    // Horizontal speed is 0.9 times the direction, and vertical is 0.4 times it
                    // plus 0.35 of lift. A level throw with dir.y=0 starts at 0.35 upward, so
                    // items arc rather than fly flat.
                    entity.setDeltaMovement(dir.x * 0.9, dir.y * 0.4 + 0.35, dir.z * 0.9);
                    // Nobody can collect the item for its first 10 ticks, so the thrower, which it
                    // starts next to, does not pick it straight back up.
                    entity.setPickUpDelay(10);
                    player.level().addFreshEntity(entity);
                    return McpResult.text("threw " + itemId(held) + " x" + held.getCount()
                            + (target != null ? " towards " + target.getGameProfile().getName() : ""));
                }, 15_000));
    }

    private static void registerActions(ToolRegistry r) {
        JsonObject dig = ToolRegistry.schema("name", "x", "y", "z");
        ToolRegistry.strProp(dig, "name", "Name of the agent player.");
        ToolRegistry.numProp(dig, "x", "Block X.", -30000000, 30000000);
        ToolRegistry.numProp(dig, "y", "Block Y.", -64, 320);
        ToolRegistry.numProp(dig, "z", "Block Z.", -30000000, 30000000);
        ToolRegistry.strProp(dig, "face", "Face to mine from: up, down, north, south, east, west.");
        reg(r, "mc_player_break",
                "Start mining a block as the agent's player. Real server-side mining: progress builds "
                        + "over ticks, tool and block hardness decide how long it takes, drops are normal.",
                dig,
                args -> GameBridge.onServer(() -> {
                    if (!AgentConfig.get().allowWrite)
                        return McpResult.error("breaking blocks is disabled by config (allowWrite=false)");
                    ServerPlayer player = FakePlayers.byName(Json.str(args, "name", ""));
                    if (player == null) return McpResult.error("no such agent player");
                    // Coordinates are read as integers, so fractional input is reduced to a whole
                    // block position. The face defaults to up, and the progress text comes back
                    // from AgentActions.startBreak.
                    return McpResult.text(AgentActions.startBreak(player,
                            new BlockPos(Json.i(args, "x", 0), Json.i(args, "y", 0), Json.i(args, "z", 0)),
                            faceOf(Json.str(args, "face", "up"))));
                }, 15_000));

        JsonObject place = ToolRegistry.schema("name", "x", "y", "z");
        ToolRegistry.strProp(place, "name", "Name of the agent player.");
        ToolRegistry.numProp(place, "x", "Block X.", -30000000, 30000000);
        ToolRegistry.numProp(place, "y", "Block Y.", -64, 320);
        ToolRegistry.numProp(place, "z", "Block Z.", -30000000, 30000000);
        ToolRegistry.strProp(place, "face", "Which face to click: up, down, north, south, east, west. Placement goes onto that face. Default up.");
        reg(r, "mc_player_place",
                "Right-click a block face as the agent's player: places the held block, opens chests, "
                        + "flips levers, uses doors - whatever the held item does in vanilla.",
                place,
                args -> GameBridge.onServer(() -> {
                    if (!AgentConfig.get().allowWrite)
                        return McpResult.error("placing is disabled by config (allowWrite=false)");
                    ServerPlayer player = FakePlayers.byName(Json.str(args, "name", ""));
                    if (player == null) return McpResult.error("no such agent player");
                    // Same coordinate and face handling as mc_player_break. The face decides which
                    // side is clicked, and therefore where a placed block ends up.
                    return McpResult.text(AgentActions.useOn(player,
                            new BlockPos(Json.i(args, "x", 0), Json.i(args, "y", 0), Json.i(args, "z", 0)),
                            faceOf(Json.str(args, "face", "up"))));
                }, 15_000));

        JsonObject use = ToolRegistry.schema("name");
        ToolRegistry.strProp(use, "name", "Name of the agent player.");
        reg(r, "mc_player_use", "Use the held item in the air as the agent's player: eat, drink, throw, shoot.", use,
                args -> GameBridge.onServer(() -> {
                    if (!AgentConfig.get().allowWrite)
                        return McpResult.error("using items is disabled by config (allowWrite=false)");
                    ServerPlayer player = FakePlayers.byName(Json.str(args, "name", ""));
                    if (player == null) return McpResult.error("no such agent player");
                    // Nothing is targeted. What happens depends entirely on the held item, and
                    // AgentActions.use supplies the reply text.
                    return McpResult.text(AgentActions.use(player));
                }, 15_000));

        JsonObject attack = ToolRegistry.schema("name");
        ToolRegistry.strProp(attack, "name", "Name of the agent player.");
        ToolRegistry.intProp(attack, "id", "Entity id; omit to hit the nearest living entity.");
        ToolRegistry.numProp(attack, "radius", "Search radius when no id is given.", 1, 16);
        reg(r, "mc_player_attack", "Hit an entity as the agent's player, with normal damage calculation.", attack,
                args -> GameBridge.onServer(() -> {
                    if (!AgentConfig.get().allowWrite)
                        return McpResult.error("attacking is disabled by config (allowWrite=false)");
                    ServerPlayer player = FakePlayers.byName(Json.str(args, "name", ""));
                    if (player == null) return McpResult.error("no such agent player");
                    // An id of -1 means none was given, and the nearest living entity within the
                    // radius is hit. The radius defaults to 3.5.
                    return McpResult.text(AgentActions.attack(player, Json.i(args, "id", -1),
                            Json.d(args, "radius", 3.5)));
                }, 15_000));
    }

    /**
     * Matching ignores case, so "North" works. Null, "up" and any unrecognised word all map to UP,
     * so a misspelt face silently becomes up.
     */
    private static Direction faceOf(String name) {
        if (name == null) return Direction.UP;
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "down" -> Direction.DOWN;
            case "north" -> Direction.NORTH;
            case "south" -> Direction.SOUTH;
            case "east" -> Direction.EAST;
            case "west" -> Direction.WEST;
            default -> Direction.UP;
        };
    }
}

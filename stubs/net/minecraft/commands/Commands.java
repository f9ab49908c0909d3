// Stand-in for Minecraft's Commands (not the real game): dispatcher, builders and the vanilla setblock/fill/summon, written from how this project calls them.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOG = LoggerFactory.getLogger(Commands.class);
    private static final int FILL_LIMIT = 32768;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // Unlike the game's setblock, this takes no optional destroy, keep or replace mode after
        // the block, so a trailing mode word fails to parse.
        dispatcher.register(literal("setblock").requires(s -> s.hasPermission(2))
            .then(argument("pos", new Coordinates.Type(true))
                .then(argument("block", BLOCK)
                    .executes(c -> setBlock(c.getSource(), blockPos(c, "pos"), c.getArgument("block", BlockState.class))))));
        var blockArg = argument("block", BLOCK).executes(c -> fill(c, "replace"));
        for (String mode : new String[] {"replace", "keep", "hollow", "outline", "destroy"}) {
            // The game's "replace" can take a filter block so that only matching blocks are
            // replaced; here "replace" takes no filter and behaves like the bare form.
            blockArg.then(literal(mode).executes(c -> fill(c, mode)));
        }
        dispatcher.register(literal("fill").requires(s -> s.hasPermission(2))
            .then(argument("from", new Coordinates.Type(true)).then(argument("to", new Coordinates.Type(true)).then(blockArg))));
        dispatcher.register(literal("summon").requires(s -> s.hasPermission(2))
            .then(argument("entity", ENTITY_TYPE)
                .executes(c -> summon(c.getSource(), c.getArgument("entity", EntityType.class), c.getSource().getPosition()))
                .then(argument("pos", new Coordinates.Type(false))
                    .executes(c -> summon(c.getSource(), c.getArgument("entity", EntityType.class),
                        c.getArgument("pos", Coordinates.class).toVec3(c.getSource()))))));
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs one command line (with or without its leading slash); every error goes to the source as a failure. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage()));
            String context = e.getContext();
            if (context != null) {
                source.sendFailure(Component.literal(context + line.substring(Math.min(line.length(), e.getCursor())) + "<--[HERE]"));
            }
        } catch (Exception e) {
            LOG.error("Command exception: /{}", line, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    // ---- the vanilla commands ----

    private static int setBlock(CommandSourceStack source, BlockPos pos, BlockState state) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        if (!level.isLoaded(pos)) throw fail("That position is not loaded");
        if (level.getBlockState(pos).equals(state) || !level.setBlock(pos, state, 2)) throw fail("Could not set the block");
        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }

    private static int fill(CommandContext<CommandSourceStack> c, String mode) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        BlockPos a = blockPos(c, "from"), b = blockPos(c, "to");
        BlockState state = c.getArgument("block", BlockState.class);
        int minX = Math.min(a.getX(), b.getX()), minY = Math.min(a.getY(), b.getY()), minZ = Math.min(a.getZ(), b.getZ());
        int maxX = Math.max(a.getX(), b.getX()), maxY = Math.max(a.getY(), b.getY()), maxZ = Math.max(a.getZ(), b.getZ());
        long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (volume > FILL_LIMIT) {
            throw fail("Too many blocks in the specified area (maximum " + FILL_LIMIT + ", specified " + volume + ")");
        }
        ServerLevel level = source.getLevel();
        // Only the four corners at the lowest y are checked for being loaded. The game instead
        // requires every chunk the box spans to be loaded, so a wide box with an unloaded middle
        // chunk passes here but fails in the game.
        for (BlockPos corner : new BlockPos[] {new BlockPos(minX, minY, minZ), new BlockPos(minX, minY, maxZ),
                new BlockPos(maxX, minY, minZ), new BlockPos(maxX, minY, maxZ)}) {
            if (!level.isLoaded(corner)) throw fail("That position is not loaded");
        }
        BlockState air = Blocks.AIR.defaultBlockState();
        int count = 0;
        for (int z = minZ; z <= maxZ; z++) {
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState old = level.getBlockState(pos);
                    boolean edge = x == minX || x == maxX || y == minY || y == maxY || z == minZ || z == maxZ;
                    BlockState target = state;
                    if (mode.equals("keep") && !old.isAir()) continue;
                    if (mode.equals("outline") && !edge) continue;
                    if (mode.equals("hollow") && !edge) target = air;
                    if (old.equals(target)) continue;
                    // The game's destroy mode breaks the old block through the level, so drops
                    // come from its loot table and break effects play. This stub only spawns one
                    // plain item of the block's own item, centred in the cell.
                    if (mode.equals("destroy") && !old.isAir()) {   // the old block drops as an item
                        ItemStack drop = new ItemStack(old.getBlock().asItem());
                        if (!drop.isEmpty()) level.addFreshEntity(new ItemEntity(level, x + 0.5, y + 0.5, z + 0.5, drop));
                    }
                    if (level.setBlock(pos, target, 2)) count++;
                }
            }
        }
        if (count == 0) throw fail("No blocks were filled");
        int filled = count;
        source.sendSuccess(() -> Component.literal("Successfully filled " + filled + " block(s)"), true);
        return count;
    }

    /**
     * The game's summon also takes an NBT argument, rejects positions outside the world's
     * spawnable bounds, and runs a new mob's initial spawn setup. None of that happens here; the
     * entity is simply created, placed and added.
     */
    private static int summon(CommandSourceStack source, EntityType<?> type, Vec3 pos) throws CommandSyntaxException {
        Entity entity = type.create(source.getLevel());
        if (entity == null) throw fail("Unable to summon entity");
        entity.setPos(pos.x, pos.y, pos.z);
        source.getLevel().addFreshEntity(entity);
        source.sendSuccess(() -> Component.literal("Summoned new " + entity.getDisplayName().getString()), true);
        return 1;
    }

    // ---- argument types ----

    private static CommandSyntaxException fail(String message) {
        return new CommandSyntaxException(message, null, -1);
    }

    private static BlockPos blockPos(CommandContext<CommandSourceStack> c, String name) {
        return c.getArgument(name, Coordinates.class).toBlockPos(c.getSource());
    }

    /** A block state such as {@code minecraft:oak_log[axis=x]} (namespace optional). */
    private static final ArgumentType<BlockState> BLOCK = reader -> {
        int start = reader.getCursor();
        String text = reader.readToken();
        try {
            return BlockState.parse(text);
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException(e.getMessage(), reader.getString(), start);
        }
    };

    /** A registered entity type id such as {@code pig} or {@code minecraft:zombie}. */
    private static final ArgumentType<EntityType<?>> ENTITY_TYPE = reader -> {
        int start = reader.getCursor();
        String text = reader.readToken();
        ResourceLocation id = ResourceLocation.tryParse(text);
        if (id == null) throw new CommandSyntaxException("Invalid ID", reader.getString(), start);
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            throw new CommandSyntaxException("Can't find element '" + id + "' of type 'minecraft:entity_type'", reader.getString(), start);
        }
        return BuiltInRegistries.ENTITY_TYPE.get(id);
    };

    /** Three coordinates, each absolute ({@code 12}) or relative to the source ({@code ~}, {@code ~-3}). */
    private record Coordinates(double[] value, boolean[] relative, boolean[] integer) {
        Vec3 resolve(CommandSourceStack source, boolean centerIntegers) {
            Vec3 origin = source.getPosition();
            double[] base = {origin.x, origin.y, origin.z};
            double[] out = new double[3];
            for (int i = 0; i < 3; i++) {
                out[i] = value[i] + (relative[i] ? base[i] : 0);
                if (centerIntegers && i != 1 && !relative[i] && integer[i]) out[i] += 0.5;
            }
            return new Vec3(out[0], out[1], out[2]);
        }

        BlockPos toBlockPos(CommandSourceStack source) {
            Vec3 v = resolve(source, false);
            return BlockPos.containing(v.x, v.y, v.z);
        }

        Vec3 toVec3(CommandSourceStack source) { return resolve(source, true); }

        record Type(boolean blockPos) implements ArgumentType<Coordinates> {
            @Override
            public Coordinates parse(StringReader reader) throws CommandSyntaxException {
                double[] value = new double[3];
                boolean[] relative = new boolean[3], integer = new boolean[3];
                for (int i = 0; i < 3; i++) {
                    if (i > 0) {
                        if (!reader.canRead() || reader.peek() != ' ') {
                            throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), reader.getCursor());
                        }
                        reader.skip();
                    }
                    int start = reader.getCursor();
                    String token = reader.readToken();
                    // Only "~" relative coordinates are recognised. The game also accepts "^"
                    // local coordinates, which here fall through to number parsing and fail with
                    // an "Expected" error.
                    relative[i] = token.startsWith("~");
                    String number = relative[i] ? token.substring(1) : token;
                    integer[i] = !number.contains(".");
                    if (relative[i] && number.isEmpty()) continue;
                    try {
                        value[i] = blockPos && !relative[i] ? Integer.parseInt(number) : Double.parseDouble(number);
                    } catch (NumberFormatException e) {
                        String expected = blockPos && !relative[i] ? "Expected integer" : "Expected double";
                        throw new CommandSyntaxException(number.isEmpty() ? "Expected coordinate" : expected, reader.getString(), start);
                    }
                }
                return new Coordinates(value, relative, integer);
            }
        }
    }
}

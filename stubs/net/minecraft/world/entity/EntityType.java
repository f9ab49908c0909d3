// Stand-in for Minecraft's EntityType (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.entity;

import java.util.function.Function;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>("Player", 0.6F, 1.8F, 20.0F, null);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("Item", 0.25F, 0.25F, 0.0F,
            level -> new ItemEntity(level, 0, 0, 0, ItemStack.EMPTY));
    public static final EntityType<Mob> PIG = new EntityType<>("Pig", 0.9F, 0.9F, 10.0F,
            level -> new Mob(EntityType.PIG, level));
    public static final EntityType<Mob> ZOMBIE = new EntityType<>("Zombie", 0.6F, 1.95F, 20.0F,
            level -> new Mob(EntityType.ZOMBIE, level));

    private final String displayName;
    private final float width;
    private final float height;
    private final float maxHealth;
    private final Function<Level, T> factory;

    private EntityType(String displayName, float width, float height, float maxHealth, Function<Level, T> factory) {
        this.displayName = displayName;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
        this.factory = factory;
    }

    /** Stand-in: a new entity of this type in the level (not added to it); null for players. */
    public T create(Level level) {
        return factory == null ? null : factory.apply(level);
    }

    String displayName() { return displayName; }
    float width() { return width; }
    float height() { return height; }
    float maxHealth() { return maxHealth; }
}

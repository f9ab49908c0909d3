// Stand-in for Minecraft's Player (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public FoodData getFoodData() { return foodData; }

    @Override
    public boolean isUsingItem() { return useItemRemaining > 0; }

    /** Starts eating the food in the hand; it is eaten when the 32 use ticks are up. */
    public void startUsingItem(InteractionHand hand) {
        useItem = getItemInHand(hand);
        // Fixed at 32 ticks for any item. Minecraft takes the item's own use duration.
        useItemRemaining = 32;
    }

    @Override
    public void tick() {
        super.tick();
        if (useItemRemaining > 0 && --useItemRemaining == 0 && !useItem.isEmpty()) {
            foodData.eat(useItem.getItem().nutrition());
            useItem.shrink(1);
        }
    }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public float getEyeHeight() { return 1.62F; }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            if (inventory.selected >= 0 && inventory.selected < 9) {
                inventory.items.set(inventory.selected, stack);
            }
        } else {
            inventory.offhand.set(0, stack);
        }
    }

    /** Throws the stack (the entity holds it) from eye height a little forward along the view; null for an empty stack. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        Vec3 look = getLookAngle();
        ItemEntity entity = new ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack);
        // No random spread is added, unlike Minecraft's throw.
        entity.setDeltaMovement(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        entity.setPickUpDelay(40);
        level().addFreshEntity(entity);
        return entity;
    }

    /** Hurts a living target by the held item's attack damage (1 by hand). */
    public void attack(Entity target) {
        if (target instanceof LivingEntity living && target != this) {
            living.hurt(attackDamage(getMainHandItem()));
        }
    }

    /** Stand-in attack damage table: the weapon-like items of the stand-in's item set. */
    private static float attackDamage(ItemStack held) {
        if (held.isEmpty()) {
            return 1.0F;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(held.getItem());
        String path = id == null ? "" : id.getPath();
        return switch (path) {
            case "iron_sword" -> 6.0F;
            case "wooden_pickaxe" -> 2.0F;
            default -> 1.0F;
        };
    }
}

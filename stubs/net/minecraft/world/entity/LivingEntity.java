// Stand-in for Minecraft's LivingEntity (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health;
    private final float maxHealth;
    private float yHeadRot;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    protected boolean jumping;
    public float yBodyRot;
    public float xxa;
    public float zza;
    /** Stand-in: how many swings happened. */
    public int swings;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.maxHealth = type.maxHealth();
        this.health = maxHealth;
    }

    public float getHealth() { return health; }
    public float getMaxHealth() { return maxHealth; }

    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    /** Starts a jump: vertical speed 0.42. */
    public void jumpFromGround() {
        setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z);
    }

    public void swing(InteractionHand hand) { swing(hand, false); }

    public void swing(InteractionHand hand, boolean updateSelf) {
        swings++;
    }

    /**
     * Always false in this stub; the game reports true while an item is being used.
     */
    public boolean isUsingItem() { return false; }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : offHand; }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            mainHand = stack;
        } else {
            offHand = stack;
        }
    }

    /** Stand-in damage: lowers health; a non-player at 0 health is removed. */
    public boolean hurt(float amount) {
        if (isRemoved() || health <= 0.0F) {
            return false;
        }
        health = Math.max(0.0F, health - amount);
        // A mob is removed at once here, unlike the game, where it dies and is removed after its
        // death animation.
        if (health <= 0.0F && !(this instanceof Player)) {
            discard();
        }
        return true;
    }
}

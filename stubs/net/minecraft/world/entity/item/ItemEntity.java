// Stand-in for Minecraft's ItemEntity (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private final ItemStack item;
    private int pickupDelay;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        this.item = item;
        setPos(x, y, z);
    }

    public ItemStack getItem() { return item; }

    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }

    @Override
    public Component getName() { return item.getHoverName(); }

    /** Falls under gravity (0.04/tick, drag 0.98) and comes to rest on solid ground. */
    @Override
    public void tick() {
        super.tick();
        if (item.isEmpty()) {
            discard();
            return;
        }
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        Vec3 v = getDeltaMovement();
        double vy = v.y - 0.04;
        setDeltaMovement(v.x, vy, v.z);
        move(v.x, vy, v.z);
        v = getDeltaMovement();
        // Ground friction is fixed at 0.6 here. Minecraft uses the friction of the block
        // underneath.
        double friction = onGround() ? 0.6 * 0.98 : 0.98;
        setDeltaMovement(v.x * friction, v.y * 0.98, v.z * friction);
    }
}

// Stand-in of the Paper API for Neko: an item stack lying in the world. It slides along its velocity, and
// its pickup delay counts down each tick.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class Item extends Entity {
    private ItemStack itemStack;
    private int pickupDelay;
    private boolean canMobPickup = true;
    private UUID thrower;

    public Item(Location location) {
        super(location);
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack stack) {
        itemStack = stack;
    }

    public int getPickupDelay() {
        return pickupDelay;
    }

    public void setPickupDelay(int delay) {
        pickupDelay = delay;
    }

    public boolean canMobPickup() {
        return canMobPickup;
    }

    public void setCanMobPickup(boolean canMobPickup) {
        this.canMobPickup = canMobPickup;
    }

    public UUID getThrower() {
        return thrower;
    }

    public void setThrower(UUID thrower) {
        this.thrower = thrower;
    }

    @Override
    public void tick() {
        if (pickupDelay > 0) pickupDelay--;
        Vector velocity = getVelocity();
        // Only slides sideways, slowing by 0.6 each tick, in this stub, unlike a server, which
        // also applies gravity and collisions.
        if (velocity.getX() != 0 || velocity.getZ() != 0) {
            teleport(getLocation().add(velocity.getX(), 0, velocity.getZ()));
            setVelocity(velocity.multiply(0.6));
        }
        super.tick();
    }
}

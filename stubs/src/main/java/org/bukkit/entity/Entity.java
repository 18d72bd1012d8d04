// Stand-in of the Paper API for Neko: an entity of the stand-in world, with its data container, name and
// passengers. Each tick it carries its passengers along.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {
    private final UUID uniqueId;
    private final PersistentDataContainer container = new PersistentDataContainer();
    private final List<Entity> passengers = new ArrayList<>();
    private Location location;
    private Entity vehicle;
    private Vector velocity = new Vector(0, 0, 0);
    private Component customName;
    private boolean customNameVisible;
    private boolean persistent = true;
    private boolean invulnerable;
    private boolean removed;

    public Entity(Location location) {
        this(location, UUID.randomUUID());
    }

    protected Entity(Location location, UUID uniqueId) {
        this.location = location.clone();
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location to) {
        if (to.getWorld() != getWorld()) {
            // To another world: the entity, and its passengers with it, move to that world's entities.
            getWorld().removeEntity(this);
            to.getWorld().addEntity(this);
            for (Entity passenger : passengers) passenger.teleport(to);
        }
        location = to.clone();
        return true;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    public void customName(Component name) {
        customName = name;
    }

    public Component customName() {
        return customName;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public boolean addPassenger(Entity passenger) {
        if (passenger == null || passenger == this || !passenger.isValid()) return false;
        passengers.add(passenger);
        passenger.vehicle = this;
        passenger.location = location.clone();
        return true;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    /** Entities whose position lies within x, y and z blocks of this one, on each axis. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity other : getWorld().getEntities()) {
            if (other != this && Math.abs(other.location.getX() - location.getX()) <= x
                    && Math.abs(other.location.getY() - location.getY()) <= y
                    && Math.abs(other.location.getZ() - location.getZ()) <= z) nearby.add(other);
        }
        return nearby;
    }

    /** Leaves the world; passengers get off. */
    public void remove() {
        removed = true;
        for (Entity passenger : passengers) passenger.vehicle = null;
        passengers.clear();
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
        getWorld().removeEntity(this);
    }

    public boolean isValid() {
        return !removed;
    }

    public boolean isDead() {
        return removed;
    }

    /**
     * Stand-in movement: one step of at most step blocks toward the target, facing it. True once the
     * entity stands on the target.
     */
    public boolean stepToward(Location target, double step) {
        double dx = target.getX() - location.getX();
        double dy = target.getY() - location.getY();
        double dz = target.getZ() - location.getZ();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance > 0) location.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        if (distance <= step) {
            location.add(dx, dy, dz);
            return true;
        }
        location.add(dx / distance * step, dy / distance * step, dz / distance * step);
        return false;
    }

    /** One tick of the stand-in world: passengers ride along. */
    public void tick() {
        for (Entity passenger : passengers) passenger.location = location.clone();
    }
}

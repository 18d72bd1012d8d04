// Stand-in of the Paper API for Neko: a mob's pathfinder, walking it straight to its target over the
// ticks (the stand-in world has no obstacles).
package com.destroystokyo.paper.entity;

import org.bukkit.Location;
import org.bukkit.entity.Mob;

public class Pathfinder {
    private final Mob mob;
    private Location target;
    private double speed;

    public Pathfinder(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(Location location, double speed) {
        this.target = location.clone();
        this.speed = speed;
        return true;
    }

    public void stopPathfinding() {
        target = null;
    }

    public boolean hasPath() {
        return target != null;
    }

    /** One tick of walking: the mob's movement speed times the speed asked for, in blocks. */
    public void tick(double movementSpeed) {
        if (target != null && mob.stepToward(target, movementSpeed * speed)) target = null;
    }
}

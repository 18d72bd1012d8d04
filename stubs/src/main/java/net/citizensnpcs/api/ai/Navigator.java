// Stand-in of the Citizens API for Neko: walks an NPC's body to a place, or up to an entity, over the ticks.
package net.citizensnpcs.api.ai;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.scheduler.BukkitTask;

public class Navigator {
    /** Blocks a tick, about a player's walking speed. */
    private static final double SPEED = 0.2;
    /** An entity target is reached within this many blocks. */
    private static final double ENTITY_MARGIN = 2;

    private final NPC npc;
    private Location targetLocation;
    private Entity targetEntity;
    private BukkitTask walk;

    public Navigator(NPC npc) {
        this.npc = npc;
    }

    public void setTarget(Entity target, boolean aggressive) {
        targetEntity = target;
        targetLocation = null;
        start();
    }

    public void setTarget(Location target) {
        targetLocation = target.clone();
        targetEntity = null;
        start();
    }

    public void cancelNavigation() {
        if (walk != null) walk.cancel();
        walk = null;
        targetEntity = null;
        targetLocation = null;
    }

    public boolean isNavigating() {
        return walk != null;
    }

    private void start() {
        if (walk == null) walk = Bukkit.getScheduler().runTaskTimer(CitizensAPI.getPlugin(), this::step, 1L, 1L);
    }

    private void step() {
        Entity body = npc.getEntity();
        if (body == null || (targetEntity != null && !targetEntity.isValid())) {
            cancelNavigation();
            return;
        }
        Location to = targetEntity != null ? targetEntity.getLocation() : targetLocation;
        boolean reached = targetEntity != null && body.getLocation().distanceSquared(to) <= ENTITY_MARGIN * ENTITY_MARGIN;
        if (reached || body.stepToward(to, SPEED)) cancelNavigation();
    }
}

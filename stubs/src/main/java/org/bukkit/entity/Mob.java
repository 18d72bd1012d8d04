// Stand-in of the Paper API for Neko: a mob that walks where its pathfinder sends it at its movement speed,
// and picks up items lying within a block when it may.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;
import com.destroystokyo.paper.entity.ai.GoalKey;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.event.entity.EntityPickupItemEvent;

public class Mob extends LivingEntity {
    private final Pathfinder pathfinder = new Pathfinder(this);
    private final Set<GoalKey<?>> goals = new HashSet<>();

    public Mob(Location location) {
        super(location);
        addAttribute(Attribute.MOVEMENT_SPEED, 0.3);
    }

    public Pathfinder getPathfinder() {
        return pathfinder;
    }

    /** The goals this mob's AI follows, which MobGoals may remove. */
    public Set<GoalKey<?>> getGoals() {
        return goals;
    }

    @Override
    public void tick() {
        if (hasAI()) pathfinder.tick(getAttribute(Attribute.MOVEMENT_SPEED).getValue());
        super.tick();
        if (!getCanPickupItems()) return;
        for (Entity nearby : getNearbyEntities(1, 1, 1)) {
            if (!(nearby instanceof Item item) || !item.isValid() || item.getPickupDelay() > 0 || !item.canMobPickup()) continue;
            EntityPickupItemEvent event = new EntityPickupItemEvent(this, item);
            Bukkit.getPluginManager().callEvent(event);
            if (!event.isCancelled()) item.remove();
        }
    }
}

// Stand-in of the Paper API for Neko: changes the goals of a mob's AI.
package com.destroystokyo.paper.entity.ai;

import org.bukkit.entity.Mob;

public class MobGoals {
    public <T extends Mob> void removeGoal(T mob, GoalKey<T> key) {
        mob.getGoals().remove(key);
    }
}

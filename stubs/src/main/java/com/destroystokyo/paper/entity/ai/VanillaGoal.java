// Stand-in of the Paper API for Neko: the keys of Minecraft's own mob goals that the plug-in names.
package com.destroystokyo.paper.entity.ai;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Mob;

public interface VanillaGoal<T extends Mob> {
    GoalKey<Cat> CAT_AVOID_ENTITY = GoalKey.of(Cat.class, NamespacedKey.minecraft("cat_avoid_entity"));
}

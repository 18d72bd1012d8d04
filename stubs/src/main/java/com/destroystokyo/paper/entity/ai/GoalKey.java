// Stand-in of the Paper API for Neko: names one goal of a mob's AI.
package com.destroystokyo.paper.entity.ai;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Mob;

public record GoalKey<T extends Mob>(Class<T> entityClass, NamespacedKey namespacedKey) {
    public static <A extends Mob> GoalKey<A> of(Class<A> entityClass, NamespacedKey key) {
        return new GoalKey<>(entityClass, key);
    }
}

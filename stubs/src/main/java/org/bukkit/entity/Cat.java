// Stand-in of the Paper API for Neko: a cat, tame or wild, of one of the cat variants.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.ai.VanillaGoal;

import java.util.Locale;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;

public class Cat extends Mob {
    /**
     * Every new cat is a tabby in this stub, unlike a server, which picks a variant when the cat
     * spawns.
     */
    private Type catType = Type.TABBY;
    private DyeColor collarColor;
    private boolean tamed;
    private Player owner;
    private boolean sitting;
    private boolean lyingDown;

    public Cat(Location location) {
        super(location);
        getGoals().add(VanillaGoal.CAT_AVOID_ENTITY);
    }

    /** The cat variants, each registered under minecraft:&lt;lower-case name&gt;. */
    public enum Type {
        TABBY, BLACK, RED, SIAMESE, BRITISH_SHORTHAIR, CALICO, PERSIAN, RAGDOLL, WHITE, JELLIE, ALL_BLACK;

        public NamespacedKey getKey() {
            return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
        }
    }

    public Type getCatType() {
        return catType;
    }

    public void setCatType(Type type) {
        catType = type;
    }

    public void setCollarColor(DyeColor color) {
        collarColor = color;
    }

    public void setTamed(boolean tamed) {
        this.tamed = tamed;
    }

    public void setOwner(Player owner) {
        this.owner = owner;
    }

    public void setSitting(boolean sitting) {
        this.sitting = sitting;
    }

    public void setLyingDown(boolean lyingDown) {
        this.lyingDown = lyingDown;
    }
}

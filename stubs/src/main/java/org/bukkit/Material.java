// Stand-in of the Paper API for Neko: the item types the plug-in, the host example and the tests name,
// with their stack sizes.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, OAK_LOG, STICK, STRING, FEATHER, BONE, APPLE, BREAD, DIAMOND, EMERALD, GOLD_INGOT,
    IRON_INGOT, COD, SALMON, TROPICAL_FISH, PUFFERFISH, COOKED_COD, COOKED_SALMON, EGG(16), ENDER_PEARL(16), SNOWBALL(16),
    DIAMOND_SWORD(1), FISHING_ROD(1);

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}

// Stand-in of the Paper API for Neko: a player's inventory, reduced to the main hand. The stack handed out
// is the one held, so changing its amount changes what the player holds.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
    private ItemStack mainHand;

    /** Air when the hand is empty or the held stack is used up. */
    public ItemStack getItemInMainHand() {
        if (mainHand == null || mainHand.getAmount() <= 0) mainHand = new ItemStack(Material.AIR);
        return mainHand;
    }

    public void setItemInMainHand(ItemStack stack) {
        mainHand = stack;
    }
}

/*
 * Static helpers around the entity held in Main.neko: they format its three item slots as
 * localized text, filter saved and vague memory records for one player, drop an item from the
 * entity, and count a plugin's chunk tickets across worlds. Text comes from LangManager lookups
 * that take key and value placeholder pairs. The item and memory helpers read static state in Main
 * and Memory, so results reflect whatever those hold at call time.
 */
package com.LorsaTec;

import com.LorsaTec.Memory.Memory;
import com.LorsaTec.Memory.SaveItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class NekoUtil {
    public static String getItemList() {
        // When Main.pack is false, only the disabled message is returned and the slots are never
        // read.
        if (!Main.pack) return LangManager.get("pack_disabled");
        return LangManager.get("item_list",
                "items",
                describe(0, Main.neko.item0) + " " + describe(1, Main.neko.item1) + " " + describe(2, Main.neko.item2)
        );
    }

    private static String describe(int slot, ItemStack s) {
        // Null and AIR both count as empty; for example, slot 1 holding 3 DIRT renders as
        // [1:DIRT_3].
        if (s == null || s.getType() == Material.AIR) return LangManager.get("slot_empty", "slot", String.valueOf(slot));
        return "[" + slot + ":" + s.getType().name() + "_" + s.getAmount() + "]";
    }

    public static String nameOf(ItemStack s) {
        return (s == null || s.getType() == Material.AIR) ? LangManager.get("empty") : s.getType().name();
    }

    public static List<SaveItem> getSaveItems(List<SaveItem> todayItems, String playerName, int limit) {
        List<SaveItem> playerItems = new ArrayList<>();
        if (todayItems == null || todayItems.isEmpty()) return playerItems;
        for (SaveItem item : todayItems) {
            if (item == null) continue;
            if (playerName == null) {
                playerItems.add(item);
                continue;
            }
            // A record is kept if the player made it or its message contains the player's name as
            // a substring; a null playerName keeps every non-null record.
            boolean isSelf = playerName.equals(item.player());
            boolean mentioned = !isSelf && item.message() != null && item.message().contains(playerName);
            if (!isSelf && !mentioned) continue;
            playerItems.add(item);
        }
        // Keeps the tail of the list: with 10 matches and limit 3, indices 7 to 9 come back as a
        // subList view of playerItems. A limit of 0 or less means no cap.
        if (limit > 0 && playerItems.size() > limit) {
            playerItems = playerItems.subList(playerItems.size() - limit, playerItems.size());
        }
        return playerItems;
    }

    public static List<String> getVagueItems(String playerName, int limit) {
        List<String> result = new ArrayList<>();
        Map<String, Map<String, List<String>>> allVague = Memory.getVague();
        if (allVague == null || allVague.isEmpty()) return result;
        // Keys sort as plain strings, so entries come out in lexicographic key order and the trim
        // below keeps those under the greatest keys.
        List<String> sortedKeys = new ArrayList<>(allVague.keySet());
        sortedKeys.sort(Comparator.naturalOrder());

        for (String timeKey : sortedKeys) {
            Map<String, List<String>> playerMap = allVague.get(timeKey);
            if (playerMap == null || playerMap.isEmpty()) continue;
            // With no player name, blank-free content from every player under this key is
            // collected, each prefixed with the key.
            if (playerName == null) {
                for (List<String> list : playerMap.values()) {
                    if (list == null) continue;
                    for (String content : list) {
                        if (content == null || content.isBlank()) continue;
                        result.add("[" + timeKey + "] " + content);
                    }
                }
                continue;
            }
            List<String> list = playerMap.get(playerName);
            if (list == null || list.isEmpty()) continue;
            for (String content : list) {
                if (content == null || content.isBlank()) continue;
                result.add("[" + timeKey + "] " + content);
            }
        }

        if (limit > 0 && result.size() > limit) {
            result = result.subList(result.size() - limit, result.size());
        }
        return result;
    }

    public static void dropItem(ItemStack item, Player player) {
        // Without a valid entity nothing is dropped and no message is sent.
        if (Main.neko == null || Main.neko.entity == null || !Main.neko.entity.isValid()) return;
        Location nekoLoc = Main.neko.entity.getLocation();
        Item drop = Main.neko.entity.getWorld()
                .dropItemNaturally(nekoLoc.clone().add(0, 1, 0), item);
        drop.setPickupDelay(10);
        drop.setCanMobPickup(false);
        if (player != null) {
            // The horizontal direction toward the player is scaled to length 0.2, then Y is
            // overwritten with 0.1 for a small upward toss.
            drop.setVelocity(player.getLocation().toVector().subtract(nekoLoc.toVector()).normalize().multiply(0.2).setY(0.1));
        } else {
            // Y is zeroed before normalizing so the item is thrown flat behind the entity's facing
            // at speed 0.2, then given the same 0.1 lift.
            Vector backward = nekoLoc.getDirection().clone().multiply(-1).setY(0).normalize().multiply(0.2).setY(0.1);
            drop.setVelocity(backward);
        }
        if (player != null) {
            player.sendMessage(Component.text(LangManager.get("drop_message", "neko", Main.neko.name, "item", nameOf(item))));
        }
    }

    public static int getPluginChunkTicketCount(Plugin plugin) {
        int total = 0;
        for (World world : Bukkit.getWorlds()) {
            // Worlds where the plugin holds no tickets add nothing to the total.
            Map<Plugin, Collection<Chunk>> tickets = world.getPluginChunkTickets();
            if (tickets == null) continue;
            Collection<Chunk> chunks = tickets.get(plugin);
            if (chunks == null) continue;
            total += chunks.size();
        }
        return total;
    }
}

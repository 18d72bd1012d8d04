/*
 * Exercises what players do to the neko without any AI: feeding fish, throwing items for it to
 * pick up, killing it and quitting. Each test checks the effect in Main.neko, in today's memory
 * records through todaysMessages, in chat output and in the saved config.
 */
package com.LorsaTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.LorsaTec.Memory.Memory;
import com.LorsaTec.Memory.SaveItem;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.Test;

class PlayerActionTest extends PluginHarness {

    private List<String> todaysMessages() {
        return Memory.query(TODAY).stream().map(SaveItem::message).toList();
    }

    @Test
    void feedingFishRaisesAffinityOnceInTheCooldown() throws Exception {
        start();
        run("join Alice", "move Alice 8 64 0.5", "hold Alice STONE", "feed Alice");
        // Stone is not fish, so Alice gets no affinity entry at all.
        assertNull(Main.neko.AffinityMAP.get("Alice"));

        run("hold Alice COD 2", "feed Alice");
        // One of the two cod is eaten: affinity 0 + 2 = 2 and one cod stays in her hand.
        assertEquals(2, Main.neko.AffinityMAP.get("Alice"));
        assertEquals(1, player("Alice").getInventory().getItemInMainHand().getAmount());
        assertEquals(List.of("Alice fed you a fish."), todaysMessages());
        assertEquals("+2", Memory.query(TODAY).get(0).affinity());
        assertTrue(said("[to Alice] Neko munches the fish happily! Affinity +2 (now 2)."));
        assertTrue(said("HEART particles"));
        // After a feed the cat has a path, so it is set walking.
        assertTrue(((Mob) host.neko()).getPathfinder().hasPath());
        assertEquals(2, savedConfig().getInt("affinity.Alice"));

        run("feed Alice");
        // A second feed inside the cooldown is refused, and neither affinity nor the cod changes.
        assertTrue(said("[to Alice] The neko is still full. Try again in 15 s."));
        assertEquals(2, Main.neko.AffinityMAP.get("Alice"));
        assertEquals(1, player("Alice").getInventory().getItemInMainHand().getAmount());

        run("join Bob", "hold Bob SALMON", "feed Bob", "join Carol");
        player("Carol").setGameMode(GameMode.CREATIVE);
        run("hold Carol SALMON", "feed Carol");
        assertEquals(Material.AIR, player("Bob").getInventory().getItemInMainHand().getType());
        // Bob's single salmon is used up, while Carol in creative mode keeps hers.
        assertEquals(Material.SALMON, player("Carol").getInventory().getItemInMainHand().getType());
    }

    @Test
    void pickupFillsTheSlotsThenTheMouthAndDropsTheRest() throws Exception {
        start();
        run("join Alice", "hold Alice DIAMOND 70", "drop Alice 70");
        assertTrue(await(() -> Main.neko.item2 != null));
        assertEquals(64, Main.neko.item1.getAmount());
        // 70 diamonds fill slot 1 to 64 and put the other 6 in slot 2; slot 0 stays empty.
        assertEquals(6, Main.neko.item2.getAmount());
        assertTrue(said("[to Alice] Neko picked up your DIAMOND."));
        assertEquals(64, savedConfig().getItemStack("item.item1").getAmount());
        assertEquals(List.of("Alice threw you something."), todaysMessages());

        run("hold Alice APPLE 3", "drop Alice 3");
        assertTrue(await(() -> Main.neko.item0 != null));
        assertEquals(Material.APPLE, Main.neko.item0.getType());
        // With slots 1 and 2 taken, one apple goes into mouth slot 0 and the other 2 are dropped
        // back as an item.
        assertEquals(1, Main.neko.item0.getAmount());
        ItemDisplay mouth = (ItemDisplay) host.neko().getPassengers().get(0);
        assertEquals(Material.APPLE, mouth.getItemStack().getType());
        Item rest = (Item) world().getEntities().stream().filter(e -> e instanceof Item).findFirst().orElseThrow();
        assertEquals(2, rest.getItemStack().getAmount());
        host.ticks(60);
        // Sixty ticks later the dropped apples are still on the ground, not picked up again.
        assertTrue(rest.isValid());
    }

    @Test
    void theNekosDeathRemovesTheMouthDisplay() throws Exception {
        start();
        run("join Alice", "op Alice", "hold Alice BONE", "Alice: /neko alter item 0");
        Entity mouth = host.neko().getPassengers().get(0);
        run("kill");
        // Killing the neko also removes the ItemDisplay riding it.
        assertFalse(mouth.isValid());
    }

    @Test
    void theLastPlayerToQuitSaves() throws Exception {
        start();
        run("join Alice", "join Bob", "Alice: /neko affinity", "quit Alice", "wait 25");
        // While Bob is still online, Alice quitting saves nothing.
        assertNull(savedConfig().get("affinity"));
        run("quit Bob", "wait 25");
        // When Bob, the last player, quits, the save includes Alice's recorded 0.
        assertEquals(0, savedConfig().getInt("affinity.Alice"));
    }
}

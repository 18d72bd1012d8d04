/*
 * Checks the neko's human form with Citizens available through startWithCitizens: switching form
 * replaces the cat with a Player NPC body and back, the mouth item and wandering follow that body,
 * it picks up thrown items, and NPCs tagged as the neko are removed on disable and on the next
 * enable. turnHuman waits 25 ticks before switching and then polls until Main.neko.citizensNpc is
 * set, because the NPC is bound after the command returns.
 */
package com.LorsaTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Material;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Human form through the Citizens stand-in, registered as the plug-in "Citizens". */
class HumanFormTest extends PluginHarness {

    private void turnHuman() throws Exception {
        // A bone in slot 0 lets the test see the mouth display move onto the human body.
        startWithCitizens("item.item0", new ItemStack(Material.BONE));
        run("wait 25", "neko form true");
        assertTrue(await(() -> Main.neko.citizensNpc != null));
    }

    @Test
    void formTrueBindsATaggedNpcThatWandersAndFormFalseBringsTheCatBack() throws Exception {
        turnHuman();
        NPC npc = Main.neko.citizensNpc;
        Entity body = host.neko();
        assertTrue(body instanceof Player);
        assertEquals(body, npc.getEntity());
        // With no skin configured, the NPC uses Steve.
        assertEquals("Steve", npc.getOrAddTrait(SkinTrait.class).getSkinName());
        assertTrue(world().getEntities().stream().noneMatch(e -> e instanceof Cat));
        assertEquals(Material.BONE, ((ItemDisplay) body.getPassengers().get(0)).getItemStack().getType());
        assertTrue(await(() -> npc.getNavigator().isNavigating()));

        run("neko form false");
        assertTrue(host.neko() instanceof Cat);
        assertFalse(body.isValid());
        assertFalse(CitizensAPI.getNPCRegistry().iterator().hasNext());
    }

    @Test
    void aSecondSwitchWhileTheFirstNpcWaitsKeepsOneBodyAndDisablingRemovesTheNpc() throws Exception {
        startWithCitizens();
        // Two switches in a row; after another 30 ticks exactly one Player body exists.
        run("wait 25", "neko form true", "neko form true");
        assertTrue(await(() -> Main.neko.citizensNpc != null));
        host.ticks(30);
        assertEquals(1, world().getEntities().stream().filter(e -> e instanceof Player).count());
        host.disable();
        assertFalse(CitizensAPI.getNPCRegistry().iterator().hasNext());
    }

    @Test
    void theHumanPickupScanStoresAThrownItem() throws Exception {
        turnHuman();
        Main.neko.stopHumanWander();
        run("join Alice", "hold Alice DIAMOND 2", "drop Alice 2");
        assertTrue(await(() -> Main.neko.item1 != null));
        // Slot 0 already holds the bone, so both diamonds go to slot 1.
        assertEquals(2, Main.neko.item1.getAmount());
        assertTrue(said("[to Alice] Neko picked up your DIAMOND."));
    }

    @Test
    void leftoverNekoNpcsAreRemovedAtEnable() throws Exception {
        load(true);
        NPC leftover = CitizensAPI.getNPCRegistry().createNPC(EntityType.PLAYER, "Neko");
        // The persistent neko_entity tag marks this NPC as a neko; the Guard has no tag and must
        // survive enable.
        leftover.data().setPersistent("neko_entity", "neko");
        leftover.spawn(world().getSpawnLocation());
        Entity leftoverBody = leftover.getEntity();
        NPC guard = CitizensAPI.getNPCRegistry().createNPC(EntityType.PLAYER, "Guard");
        host.enable();
        host.ticks(25);
        assertFalse(leftoverBody.isValid());
        List<NPC> left = new ArrayList<>();
        CitizensAPI.getNPCRegistry().forEach(left::add);
        // Only the untagged Guard is left, so removal follows the tag and not the entity type.
        assertEquals(List.of(guard), left);
    }

    @Test
    void withoutCitizensTheNekoStaysACat() throws Exception {
        start("form", true);
        assertTrue(host.neko() instanceof Cat);
        assertTrue(said("Citizens is missing: the neko becomes a cat."));
        run("neko form true");
        assertTrue(host.neko() instanceof Cat);
        assertTrue(said("Citizens is not available: the neko stays a cat."));
        // The refused switch also leaves form saved as false.
        assertFalse(savedConfig().getBoolean("form"));
    }
}

/*
 * Drives the plugin's commands, hourly task and enable/disable through the harness with no AI
 * service, checking chat output, the saved config.yml and the live cat. Each test calls start with
 * optional setting pairs, replays console and player lines through run, and reads state back
 * through Main.neko, savedConfig and world. Order matters in places: a change must be saved before
 * savedConfig shows it, and load must run after lang.yml is edited for the new text to appear.
 */
package com.LorsaTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.LorsaTec.Memory.Memory;
import com.LorsaTec.Memory.SaveItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.Test;

class CommandTest extends PluginHarness {

    /**
     * Entities with a custom name are counted as neko bodies, so a duplicate left behind by load
     * or enable would push this above 1.
     */
    private long nekoEntities() {
        return world().getEntities().stream().filter(e -> e.customName() != null).count();
    }

    @Test
    void enableWritesTheDefaultsAndSpawnsABlackCatHeldByOneTicket() throws Exception {
        start();
        assertTrue(new File(dir, "Neko/config.yml").exists());
        assertTrue(new File(dir, "Neko/lang.yml").exists());
        Cat cat = (Cat) host.neko();
        assertEquals(Cat.Type.BLACK, cat.getCatType());
        assertEquals(world().getSpawnLocation().toString(), cat.getLocation().toString());
        assertEquals(1, nekoEntities());
        // A single plugin chunk ticket keeps the neko's chunk loaded.
        assertEquals(1, NekoUtil.getPluginChunkTicketCount(host.plugin));
        assertTrue(said("The AI is not configured"));

        run("join Alice", "Alice: @Neko hi");
        // The chat reaction is checked with await because it is reported after run returns.
        assertTrue(await(() -> said("the chat message is ignored")));
    }

    @Test
    void showListsEverySettingWithTheKeyPreview() throws Exception {
        start("ai.AI_api", "sk-abcdefgh", "ai.AI_url", "http://localhost:1/v1", "ai.AI_model", "small");
        run("neko show");
        for (String line : List.of("Name: Neko", "Color: black", "Pack: true", "Memory: 0", "Items: [0:empty] [1:empty] [2:empty]",
                "Chunk tickets: 1", "AI key: sk-abcd......", "AI URL: http://localhost:1/v1", "AI model: small")) {
            assertTrue(said("[console] " + line), line);
        }
    }

    @Test
    void saveWritesEverythingAndLoadReplacesTheEntity() throws Exception {
        start();
        Entity first = host.neko();
        Main.neko.info = "Sleepy";
        Main.neko.AffinityMAP.put("Bob", 3);
        run("neko save");
        YamlConfiguration saved = savedConfig();
        assertEquals("Sleepy", saved.getString("info"));
        assertEquals(3, saved.getInt("affinity.Bob"));
        // The saved x of 0.5 matches the spawn location where the cat stands.
        assertEquals(0.5, saved.getLocation("location").getX());

        run("neko load");
        assertEquals("Sleepy", Main.neko.info);
        assertEquals(3, Main.neko.AffinityMAP.get("Bob"));
        // Load removes the old body and spawns a new one, so the first entity is invalid and the
        // count stays at 1.
        assertFalse(first.isValid());
        assertEquals(1, nekoEntities());
        assertTrue(said("[console] The neko has been reloaded."));
    }

    @Test
    void alterChangesEachKeyAndRefusesWrongValues() throws Exception {
        start();
        // The script mixes accepted and refused input: welcome maybe, item 5 from Alice, item 1
        // from the console, affinity x and affinity Bob 4 each produce one of the refusal lines
        // asserted below.
        run("join Alice", "op Alice", "Alice: /neko affinity", "hold Alice DIAMOND 3",
                "neko alter name Tama", "neko alter info Sleepy", "neko alter skin Alex",
                "neko alter welcome false", "neko alter welcome maybe", "neko alter thinking true",
                "Alice: /neko alter item 0", "Alice: /neko alter item 5", "neko alter item 1",
                "neko alter affinity Alice +5", "neko alter affinity Alice -2", "neko alter affinity Alice x", "neko alter affinity Bob 4",
                "neko alter pack false");
        assertTrue(said("[console] Please enter true or false."));
        assertTrue(said("[to Alice] The slot must be 0, 1 or 2."));
        assertTrue(said("[console] Only a player can do that."));
        assertTrue(said("[console] Please enter a number."));
        assertTrue(said("[console] The neko does not know that player."));
        YamlConfiguration saved = savedConfig();
        assertEquals("Tama", saved.getString("name"));
        assertEquals("Sleepy", saved.getString("info"));
        assertEquals("Alex", saved.getString("skin"));
        assertFalse(saved.getBoolean("welcome"));
        assertTrue(saved.getBoolean("thinking"));
        assertFalse(saved.getBoolean("pack"));
        assertEquals(Material.DIAMOND, saved.getItemStack("item.item0").getType());
        // Slot 0 holds one diamond while Alice's hand still holds 3, as the last assertion of this
        // block shows.
        assertEquals(1, saved.getItemStack("item.item0").getAmount());
        assertNull(saved.getItemStack("item.item1"));
        // Alice starts at 0 from her affinity query, then +5 and -2 give 3; Bob's 4 is refused
        // because he was never recorded.
        assertEquals(3, saved.getInt("affinity.Alice"));
        assertEquals(3, player("Alice").getInventory().getItemInMainHand().getAmount());

        run("neko alter color calico");
        assertEquals(Cat.Type.CALICO, ((Cat) host.neko()).getCatType());
        run("neko alter color purple");
        // purple is not a cat type and the cat goes back to BLACK rather than keeping CALICO.
        assertEquals(Cat.Type.BLACK, ((Cat) host.neko()).getCatType());
        run("neko alter color Bad!");
        assertTrue(said("Unknown cat color: Bad!"));
    }

    @Test
    void affinityRecordsAFirstQueryAtZero() throws Exception {
        start();
        run("join Alice", "Alice: /neko affinity");
        assertTrue(said("[to Alice] The neko does not know you yet."));
        assertEquals(0, Main.neko.AffinityMAP.get("Alice"));
        // The console has no player to look up, so the same command is refused there.
        run("Alice: /neko affinity", "neko affinity");
        assertTrue(said("[to Alice] Alice, the neko's affinity for you is 0."));
        assertTrue(said("[console] Only a player can do that."));
    }

    @Test
    void tpTakesThePlayerOrTheNamedPlayerToTheNeko() throws Exception {
        start();
        run("join Alice", "op Alice", "move Alice 30 64 30", "Alice: /neko tp");
        assertEquals(host.neko().getLocation().toString(), player("Alice").getLocation().toString());
        // tp needs a player name from the console: Bob is moved, Carol is offline, and a bare tp
        // prints the usage.
        run("join Bob", "move Bob 30 64 30", "neko tp Bob", "neko tp Carol", "neko tp");
        assertEquals(host.neko().getLocation().toString(), player("Bob").getLocation().toString());
        assertTrue(said("[console] Teleported Bob to the neko."));
        assertTrue(said("[console] That player is not online."));
        assertTrue(said("[console] Usage: /neko tp <player>"));
    }

    @Test
    void helpAndTabCompletion() throws Exception {
        start();
        run("join Alice", "Alice: /neko help", "Alice: tab /neko", "Alice: tab /neko alter", "Alice: /neko", "Alice: /neko dance");
        assertTrue(said("[to Alice] /neko tpahere - ask the neko to come to you"));
        // Completions come back in this fixed order, not sorted.
        assertTrue(said("[completions] affinity, alter, show, form, tpa, tpahere, save, load, cleanup, game, help"));
        assertTrue(said("[completions] name, color, info, skin, welcome, thinking, pack, memory, memory_save, memory_vague, item, affinity"));
        assertTrue(said("[to Alice] Meow? Try /neko help."));
        assertTrue(said("[to Alice] Unknown subcommand."));
    }

    @Test
    void cleanupWithoutAITurnsExpiredRecordsIntoLinesAndForgetsOldVagueGroups() throws Exception {
        // memory_save 1 expires the old record; memory_vague 2 expires the vague group added with
        // a key far in the past.
        start("memory_save", 1, "memory_vague", 2);
        String expired = addOldRecord("Alice", 3);
        Memory.add("Bob", "hello", "purr", 1);
        Memory.addVague("2020/1/1/5", "Alice", "long ago");

        run("neko cleanup");
        Map<String, Map<String, List<String>>> vague = Memory.getVague();
        // Without AI, an expired record is filed in vague memory as the line "player: message /
        // Neko: reply" under its own key.
        assertEquals(List.of("Alice: hi / Neko: meow"), vague.get(expired).get("Alice"));
        assertFalse(vague.containsKey("2020/1/1/5"));
        // Bob's fresh record is the only one left in today's memory.
        assertEquals(List.of("Bob"), Memory.query(TODAY).stream().map(SaveItem::player).toList());
        assertTrue(said("[console] Old memories have been cleaned up."));
    }

    @Test
    void everyHourTheNekoIsSavedAndMemoryCleanedUp() throws Exception {
        start("memory_save", 1);
        Main.neko.AffinityMAP.put("Bob", 4);
        String expired = addOldRecord("Alice", 3);
        // An hour is 20 ticks × 3600 seconds = 72000 ticks; one tick short, affinity has not been
        // saved yet, and the next tick runs the save and cleanup.
        host.ticks(20 * 60 * 60 - 1);
        assertNull(savedConfig().get("affinity"));
        host.ticks(1);
        assertTrue(await(() -> savedConfig().getInt("affinity.Bob") == 4 && Memory.getVague().containsKey(expired)));
    }

    @Test
    void theTicketAndSavedLocationFollowTheCatIntoAnotherChunk() throws Exception {
        start();
        ((Mob) host.neko()).getPathfinder().moveTo(new Location(world(), 40.5, 64, 0.5), 1.0);
        // The saved location updates on the move task's one-second timer, so the test waits for it
        // to pass x 32.
        assertTrue(await(() -> Main.neko.location.getX() > 32));
        host.ticks(1);
        // x 40.5 lies in chunk 2 (40.5 / 16 = 2.53, rounded down), and the ticket has moved there
        // with no other ticket left.
        assertEquals(List.of(world().getChunkAt(2, 0)), List.copyOf(world().getPluginChunkTickets().get(host.plugin)));
    }

    @Test
    void aPlayerWithoutThePermissionsIsRefused() throws Exception {
        start();
        run("join Alice", "Alice: /neko save", "Alice: /neko load", "Alice: /neko cleanup", "Alice: /neko tp", "Alice: /neko alter name Tama");
        // Five protected commands, five refusals, and the name is unchanged.
        assertEquals(5, count(line -> line.equals("[to Alice] You do not have permission to do that.")));
        assertEquals("Neko", Main.neko.name);
    }

    @Test
    void disableSavesAndRemovesTheNeko() throws Exception {
        start();
        run("join Alice", "Alice: /neko affinity");
        Entity cat = host.neko();
        host.disable();
        // Disabling here leaves nothing for the harness to shut down later.
        host = null;
        assertFalse(cat.isValid());
        assertEquals(0, NekoUtil.getPluginChunkTicketCount(Main.getInstance()));
        // Alice's 0 from her earlier query and the location are both written on disable.
        assertEquals(0, savedConfig().getInt("affinity.Alice"));
        assertNotNull(savedConfig().getLocation("location"));
    }

    @Test
    void anEditedLanguageFileShowsAfterLoad() throws Exception {
        start();
        Path lang = dir.toPath().resolve("Neko/lang.yml");
        Files.writeString(lang, Files.readString(lang).replace("Name: {value}", "Called: {value}"));
        run("neko load", "neko show");
        assertTrue(said("[console] Called: Neko"));
        // A key absent from lang.yml comes back as the key itself.
        assertEquals("no_such_key", LangManager.get("no_such_key"));
    }
}

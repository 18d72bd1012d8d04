/*
 * Runs the plugin against a local AIService HTTP server so the AI client's requests really cross
 * the network, then checks what the neko says, does and remembers for each reply. Each test starts
 * the server, points the three ai.* settings at it, drives players with run, and polls with await
 * because replies arrive asynchronously. In the rule lists passed here, the text after => is the
 * reply the assertions expect, with * matching anything else. The server is stopped after every
 * test, and some tests stop it early to see how failures are handled.
 */
package com.LorsaTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.LorsaTec.Memory.Memory;
import com.LorsaTec.Memory.SaveItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.AIService;

/** The real AI client over HTTP to the stand-in service, started on a free port of this machine. */
class AITest extends PluginHarness {
    /**
     * Stays null until a test starts a server; stopAI checks for that.
     */
    private AIService ai;

    /**
     * Port 0 lets the server take any free port; the URL is then built from ai.port(), and the
     * ai.* pairs are appended after the caller's own settings.
     */
    private void startWithAI(List<String> rules, Object... settings) throws Exception {
        ai = new AIService(0, rules);
        start(Stream.concat(Stream.of(settings), Stream.of("ai.AI_api", "sk-test", "ai.AI_url",
                "http://localhost:" + ai.port() + "/v1/chat/completions", "ai.AI_model", "stand-in")).toArray());
    }

    /**
     * The path is relative to the working directory the tests run in.
     */
    private void startWithAI(Object... settings) throws Exception {
        startWithAI(Files.readAllLines(Path.of("stubs/ai-rules.txt")), settings);
    }

    @AfterEach
    void stopAI() {
        if (ai != null) ai.stop();
    }

    @Test
    void chatIsAnsweredToEveryoneScoredAndRemembered() throws Exception {
        startWithAI();
        // The first /neko affinity records Alice at 0, so the +1 from the scored chat makes her
        // value exactly 1.
        run("join Alice", "wait 10", "Alice: /neko affinity", "Alice: @Neko hi");
        // Affinity and the memory record are polled together because both are written only after
        // the reply comes back, not during run.
        assertTrue(await(() -> Integer.valueOf(1).equals(Main.neko.AffinityMAP.get("Alice")) && !Memory.query(TODAY).isEmpty()));
        assertTrue(said("[broadcast] <Neko> Meow~ I was napping in the sun"));
        SaveItem record = Memory.query(TODAY).get(0);
        assertEquals("@Neko hi", record.message());
        assertEquals("+1", record.affinity());
    }

    @Test
    void tpaTpahereAndFormAreDoneWhenTheNekoAgrees() throws Exception {
        startWithAI();
        run("join Alice", "wait 10", "move Alice 9 64 9", "Alice: /neko tpa");
        // A squared distance below 0.01 means Alice ended within 0.1 blocks of the neko.
        assertTrue(await(() -> player("Alice").getLocation().distanceSquared(host.neko().getLocation()) < 0.01));
        run("move Alice -9 64 -9", "Alice: /neko tpahere");
        assertTrue(await(() -> host.neko().getLocation().getX() < -8));
        assertTrue(said("[to Alice] The neko has come to you."));
        run("Alice: /neko form true");
        assertTrue(await(() -> said("[to Alice] The neko's form has changed.")));
        // This run has no Citizens, so the agreed form change is announced and the neko still
        // stays a cat.
        assertTrue(said("Citizens is not available: the neko stays a cat."));
    }

    @Test
    void tpaAndFormAreRefusedOnN() throws Exception {
        startWithAI(List.of("* => N"));
        run("join Alice", "wait 10", "move Alice 9 64 9", "Alice: /neko tpa", "Alice: /neko form true");
        // Each of the two requests gets its own refusal line, hence a count of exactly 2.
        assertTrue(await(() -> count(line -> line.equals("[to Alice] Neko turns away and refuses.")) == 2));
        // Alice's x is still 9, so the refused tpa moved no one.
        assertEquals(9, player("Alice").getLocation().getX());
        assertFalse(said("The neko's form has changed."));
    }

    @Test
    void anUnreachableServiceRefusesAndTheServerGoesOn() throws Exception {
        startWithAI();
        // Stopped before any request, so every AI call fails while the commands and /neko show
        // must keep working.
        ai.stop();
        run("join Alice", "wait 10", "Alice: /neko tpa", "Alice: @Neko hi");
        assertTrue(await(() -> said("[to Alice] Neko turns away and refuses.") && said("[broadcast] Neko is lost in thought")));
        run("neko show");
        assertTrue(said("[console] Name: Neko"));
    }

    @Test
    void aFirstJoinIsGreetedAndARejoinPromptCarriesTodaysMemory() throws Exception {
        // The rejoin reply only matches if the second join's prompt includes today's feed record,
        // "Alice fed you a fish.".
        startWithAI(List.of("Alice fed you a fish. => Welcome back, fish friend!", "for the first time => Nice to meet you!", "* => Meow"));
        run("join Alice");
        assertTrue(await(() -> said("[to Alice] <Neko> Nice to meet you!")));
        run("wait 10", "hold Alice COD", "feed Alice", "quit Alice", "join Alice");
        assertTrue(await(() -> said("[to Alice] <Neko> Welcome back, fish friend!")));
    }

    @Test
    void everyFifthMentionReordersTheItems() throws Exception {
        // Slot 1 starts with 3 diamonds; the item-to-give question is answered N and the mouth
        // choice 1.
        startWithAI(List.of("of the item to give => N", "Choose what to hold in your mouth => 1", "* => Meow"),
                "item.item1", new ItemStack(Material.DIAMOND, 3));
        run("join Alice", "wait 10");
        for (int i = 1; i <= 4; i++) run("Alice: @Neko hi " + i);
        assertTrue(await(() -> count(line -> line.startsWith("[broadcast] <Neko>")) == 4));
        // After four mentions, five more ticks let any late task run before item0 is checked to be
        // still empty.
        host.ticks(5);
        assertNull(Main.neko.item0);
        run("Alice: @Neko hi 5");
        // The fifth mention moves one diamond from slot 1 into slot 0: 3 becomes 2 and 1, and the
        // mouth display shows DIAMOND.
        assertTrue(await(() -> Main.neko.item0 != null));
        assertEquals(1, Main.neko.item0.getAmount());
        assertEquals(2, Main.neko.item1.getAmount());
        assertEquals(Material.DIAMOND, ((ItemDisplay) host.neko().getPassengers().get(0)).getItemStack().getType());
    }

    @Test
    void aGiftDropsOneItemFromASlotTowardThePlayer() throws Exception {
        startWithAI("item.item1", new ItemStack(Material.DIAMOND, 2));
        run("join Alice", "wait 10", "move Alice 4 64 0.5", "Alice: @Neko hi");
        assertTrue(await(() -> Main.neko.item1.getAmount() == 1));
        Item gift = (Item) world().getEntities().stream().filter(e -> e instanceof Item).findFirst().orElseThrow();
        assertEquals(1, gift.getItemStack().getAmount());
        // Alice stands at x 4, east of the neko's spawn at x 0.5, so a positive x velocity means
        // the item was thrown toward her.
        assertTrue(gift.getVelocity().getX() > 0);
        assertTrue(said("[to Alice] Neko drops a DIAMOND for you."));
        assertEquals(1, savedConfig().getItemStack("item.item1").getAmount());
    }

    @Test
    void aGiftBringsTheNekoToAPlayerInAnotherWorldAndItFollowsThemBack() throws Exception {
        startWithAI("item.item1", new ItemStack(Material.DIAMOND, 2));
        run("join Alice", "wait 10", "move Alice 4 64 0.5 world_nether", "Alice: @Neko hi");
        assertTrue(await(() -> said("[to Alice] Neko drops a DIAMOND for you.")));
        assertEquals("world_nether", host.neko().getWorld().getName());
        run("move Alice 4 64 0.5 world");
        assertTrue(await(() -> host.neko().getWorld().getName().equals("world")));
    }

    @Test
    void cleanupSummarisesExpiredRecordsThroughTheAI() throws Exception {
        // An age of 3 is past the memory_save limit of 1, so cleanup treats the record as expired.
        startWithAI("memory_save", 1);
        String expired = addOldRecord("Alice", 3);
        run("neko cleanup");
        assertTrue(await(() -> Memory.getVague().containsKey(expired)));
        assertEquals(List.of("They talked happily with the cat."), Memory.getVague().get(expired).get("Alice"));
    }

    @Test
    void aFailedSummaryFilesEachGroupsRecordsInVagueMemoryOnce() throws Exception {
        startWithAI("memory_save", 1);
        ai.stop();
        String alice = addOldRecord("Alice", 3), bob = addOldRecord("Bob", 5);
        run("neko cleanup");
        // With the service down, one summary fails per player group, so two failure lines are
        // logged.
        assertTrue(await(() -> count(line -> line.contains("Summarising old conversations failed")) == 2));
        // The extra ticks give any repeated filing a chance to show before the lists are checked
        // to hold just one line each.
        host.ticks(5);
        assertEquals(List.of("Alice: hi / Neko: meow"), Memory.getVague().get(alice).get("Alice"));
        assertEquals(List.of("Bob: hi / Neko: meow"), Memory.getVague().get(bob).get("Bob"));
    }
}

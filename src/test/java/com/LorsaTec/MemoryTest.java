/*
 * Covers local memory's record numbering and lookup by time path, and remote memory against a
 * MemoryServer on a free port. startRemote gives the server a Clock shifted by clockShift, so a
 * test can write a record as if it were hours old and then reset the shift; memory_save 1 and
 * memory_vague 2 set the expiry limits the cleanup test relies on. The server is stopped after
 * every test.
 */
package com.LorsaTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.LorsaTec.Memory.Memory;
import com.LorsaTec.Memory.SaveItem;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.MemoryServer;

/** Local memory's record rules, and remote memory against the replacement memory server on a free port. */
class MemoryTest extends PluginHarness {
    private MemoryServer server;
    /**
     * Read through the server's clock on whatever thread asks for the time; volatile makes the
     * test thread's changes visible there.
     */
    private volatile Duration clockShift = Duration.ZERO;

    private void startRemote(String token) throws Exception {
        server = new MemoryServer(0, token, new Clock() {
            @Override
            public ZoneId getZone() {
                return ZoneId.systemDefault();
            }

            @Override
            public Clock withZone(ZoneId zone) {
                return this;
            }

            @Override
            public Instant instant() {
                // The shift is read on every call, so changing clockShift changes the server's
                // time at once.
                return Instant.now().plus(clockShift);
            }
        });
        start("memory", "http://localhost:" + server.port() + "/", "memory_save", 1, "memory_vague", 2);
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    void localRecordsAreNumberedWithinTheMinuteSignedAndReadBackFromTheFile() throws Exception {
        start();
        Memory.add("Alice", "hi", "meow", -1);
        Memory.add("Bob", "hello", "purr", 0);
        Memory.setMemoryConfig("0");
        List<SaveItem> items = Memory.query(TODAY);
        assertEquals(2, items.size());
        // Two records in the same minute are numbered 1 and 2 in the last path part.
        assertTrue(items.get(0).time().endsWith("/1") && items.get(1).time().endsWith("/2"));
        // Affinity is stored signed: -1 stays "-1" and 0 becomes "+0".
        assertEquals(List.of("-1", "+0"), items.stream().map(SaveItem::affinity).toList());
        // Five slashes split the time into six parts; dropping the last part gives the minute path
        // that finds both records.
        assertEquals(5, items.get(1).time().split("/").length - 1);
        String minute = items.get(1).time().substring(0, items.get(1).time().lastIndexOf('/'));
        assertEquals(List.of("Alice", "Bob"), Memory.query(minute).stream().map(SaveItem::player).toList());
        Memory.removeByPath(items.get(0).time());
        // After removing Alice's record by its full path, Bob's is the only one under his path and
        // under today.
        assertEquals(List.of("Bob"), Memory.query(items.get(1).time()).stream().map(SaveItem::player).toList());
        assertEquals(1, Memory.query(TODAY).size());
    }

    @Test
    void aFeedIsRecordedOnTheServer() throws Exception {
        startRemote("<AUTH_TOKEN>");
        run("join Alice", "hold Alice COD", "feed Alice");
        List<SaveItem> items = Memory.query(TODAY);
        assertEquals(List.of("Alice fed you a fish."), items.stream().map(SaveItem::message).toList());
        assertEquals("+2", items.get(0).affinity());
        assertTrue(items.get(0).time().startsWith(TODAY + "/"));
        assertTrue(said("Memory: remote server at http://localhost:"));
    }

    @Test
    void vagueLinesAreAddedAndRemovedOneAtATime() throws Exception {
        startRemote("<AUTH_TOKEN>");
        Memory.addVague("2026/1/1/5", "Alice", "a walk");
        Memory.addVague("2026/1/1/5", "Alice", "a nap");
        Memory.removeVague("2026/1/1/5", "Alice", "a walk");
        assertEquals(List.of("a nap"), Memory.getVague().get("2026/1/1/5").get("Alice"));
        Memory.removeVague("2026/1/1/5", "Alice", "a nap");
        assertFalse(Memory.getVague().containsKey("2026/1/1/5"));
    }

    @Test
    void cleanupOnTheServerTurnsExpiredRecordsVagueAndReportsTheCounts() throws Exception {
        startRemote("<AUTH_TOKEN>");
        // Three hours back is past memory_save 1, so Alice's record is already expired when
        // written.
        clockShift = Duration.ofHours(-3);
        Memory.add("Alice", "hi", "meow", 1);
        clockShift = Duration.ZERO;
        Memory.add("Bob", "hello", "purr", 0);
        Memory.addVague("2020/1/1/5", "Alice", "long ago");
        run("neko cleanup");
        // One expired record and the vague group under the old key are cleaned, while Bob's fresh
        // record stays.
        assertTrue(said("The memory server cleaned 1 records and 1 vague groups."));
        assertEquals(List.of("Bob"), Memory.query(TODAY).stream().map(SaveItem::player).toList());
        // The expired record now appears as vague memory in the "player: message / Neko: reply"
        // form.
        assertEquals(List.of("Alice: hi / Neko: meow"), Memory.getVague().values().iterator().next().get("Alice"));
    }

    @Test
    void aRenamedNekoSendsItsNewName() throws Exception {
        startRemote("<AUTH_TOKEN>");
        Memory.add("Alice", "hi", "meow", 1);
        run("neko alter name Tama");
        // Records are looked up under the new name, so the record written under the old name no
        // longer shows.
        assertTrue(Memory.query(TODAY).isEmpty());
        Memory.add("Alice", "hi again", "meow", 1);
        assertEquals(List.of("hi again"), Memory.query(TODAY).stream().map(SaveItem::message).toList());
    }

    @Test
    void aWrongTokenIsRefusedAndThePluginGoesOn() throws Exception {
        startRemote("another token");
        run("join Alice", "hold Alice COD", "feed Alice", "neko show");
        // A token the server does not accept gets status 401, the feed still runs, and /neko show
        // still lists the memory URL.
        assertTrue(said("Memory request failed with status 401"));
        assertTrue(said("[to Alice] Neko munches the fish happily!"));
        assertTrue(said("[console] Memory: http://localhost:"));
        assertTrue(Memory.query(TODAY).isEmpty());
    }
}

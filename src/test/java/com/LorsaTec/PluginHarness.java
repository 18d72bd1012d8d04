package com.LorsaTec;

import com.LorsaTec.Memory.Memory;
import com.LorsaTec.hook.CitizensHook;

import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Runs the real plug-in, loaded through plugin.yml and enabled in the stand-in server, the way the host
 * example runs it; tests drive it with the host's own input lines.
 */
abstract class PluginHarness {
    static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/M/d"));

    @TempDir
    File dir;
    Host host;

    /** Loads the plug-in and sets the config paths given as (path, value) pairs; enable() starts it. */
    void load(boolean citizens, Object... settings) throws Exception {
        // A server loads each plug-in in a fresh class loader; the tests share one, so the statics a
        // fresh load starts with are set here.
        Main.neko = null;
        Field available = CitizensHook.class.getDeclaredField("available");
        available.setAccessible(true);
        available.set(null, false);
        host = new Host(getClass().getClassLoader(), dir, citizens);
        host.plugin.saveDefaultConfig();
        for (int i = 0; i < settings.length; i += 2) host.plugin.getConfig().set((String) settings[i], settings[i + 1]);
    }

    void start(Object... settings) throws Exception {
        load(false, settings);
        host.enable();
    }

    /** With the Citizens stand-in running as the plug-in "Citizens". */
    void startWithCitizens(Object... settings) throws Exception {
        load(true, settings);
        host.enable();
    }

    @AfterEach
    void disable() {
        if (host != null) host.disable();
    }

    void run(String... lines) {
        for (String line : lines) host.run(line);
    }

    /** How many lines the stand-in server has printed that match. */
    long count(Predicate<String> match) {
        synchronized (host.server.output) {
            return host.server.output.stream().filter(match).count();
        }
    }

    boolean said(String text) {
        return count(line -> line.contains(text)) > 0;
    }

    boolean await(BooleanSupplier condition) throws InterruptedException {
        return host.tickUntil(condition);
    }

    Player player(String name) {
        return host.server.getPlayer(name);
    }

    World world() {
        return host.server.getWorlds().get(0);
    }

    /** Writes a record of the player hoursAgo hours back into local memory; returns its vague key. */
    String addOldRecord(String player, int hoursAgo) {
        LocalDateTime time = LocalDateTime.now().minusHours(hoursAgo);
        String date = time.format(DateTimeFormatter.ofPattern("yyyy/M/d"));
        String path = "save." + date + "." + time.getHour() + "." + time.getMinute() + ".1";
        Memory.memoryYML.set(path + ".player", player);
        Memory.memoryYML.set(path + ".message", "hi");
        Memory.memoryYML.set(path + ".reply", "meow");
        return date + "/" + time.getHour();
    }

    YamlConfiguration savedConfig() {
        return YamlConfiguration.loadConfiguration(new File(dir, "Neko/config.yml"));
    }
}

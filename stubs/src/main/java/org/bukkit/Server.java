// Stand-in of the Paper server for Neko: two worlds, online players, a console, a tick-driven scheduler,
// plug-ins and their commands. It prints every message with who got it; it is not a Minecraft server.
package org.bukkit;

import com.destroystokyo.paper.entity.ai.MobGoals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    /** Every line printed, in order, so that a test can read what was said. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());

    private final List<World> worlds = List.of(new World("world"), new World("world_nether"));
    private final Map<String, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> joinedBefore = new HashSet<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final MobGoals mobGoals = new MobGoals();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    /** The thread that makes the server: it ticks, and it is the main thread. */
    private final Thread mainThread = Thread.currentThread();

    public Server() {
        Bukkit.setServer(this);
    }

    public void print(String line) {
        String text = line.replaceAll("§.", "");
        output.add(text);
        System.out.println(text);
    }

    public static String plain(Component message) {
        return PlainTextComponentSerializer.plainText().serialize(message);
    }

    /** One tick: the scheduler's due tasks, then the world's entities. */
    public void tick() {
        scheduler.tick();
        for (World world : worlds) world.tick();
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public MobGoals getMobGoals() {
        return mobGoals;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equals(name)) return world;
        }
        return null;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public Player getPlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return null;
    }

    /** Sends the message to every player and the console; printed once. */
    public int broadcast(Component message) {
        print("[broadcast] " + plain(message));
        return players.size();
    }

    /** A player joins at the first world's spawn (a block and a half east of it, as spawns spread players). */
    public Player join(String name) {
        World world = worlds.get(0);
        Player player = new Player(name, world.getSpawnLocation().add(1.5, 0, 0));
        player.setPlayedBefore(!joinedBefore.add(name.toLowerCase(Locale.ROOT)));
        players.put(name.toLowerCase(Locale.ROOT), player);
        world.addEntity(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** As on a server, the player is still online while PlayerQuitEvent runs. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        player.remove();
    }

    /** Runs a command line such as "neko show" for the sender; false when no plug-in declares it. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = findCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions a plug-in offers for a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.stripLeading().split(" ", -1);
        PluginCommand command = findCommand(words[0]);
        if (command == null) return List.of();
        return command.tabComplete(sender, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand findCommand(String name) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin instanceof JavaPlugin javaPlugin && javaPlugin.getCommand(name) != null) return javaPlugin.getCommand(name);
        }
        return null;
    }
}

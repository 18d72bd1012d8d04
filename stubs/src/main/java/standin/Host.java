// Host example for Neko: a console program that does a Paper server's part for the plug-in jar on the
// stand-in API. It is not a Minecraft server. Usage: java -jar stubs-1.0-host.jar [--citizens] <plug-in jar>
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import net.citizensnpcs.Citizens;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Drives the loaded plug-in from console lines: main ticks the server about every 50 ms and,
 * between ticks, passes one queued line to run, which turns it into commands, player actions or
 * events; "wait N" in main skips reading for N ticks, and end of input or "stop" disables the
 * plug-in and exits.
 */
public class Host {
    private static final String USAGE = "Lines: neko <args> | join NAME | quit NAME | op NAME | NAME: /neko <args> | NAME: tab /neko <words> "
            + "| NAME: <chat> | hold NAME MATERIAL [N] | feed NAME | drop NAME [N] | move NAME X Y Z [WORLD] | kill | wait N | stop";

    public final Server server = new Server();
    public final JavaPlugin plugin;

    /** Loads the plug-in through its plugin.yml; with citizens, the Citizens stand-in runs beside it. */
    public Host(ClassLoader loader, File pluginsFolder, boolean citizens) throws IOException, ReflectiveOperationException {
        if (citizens) server.getPluginManager().addPlugin(new Citizens());
        plugin = server.getPluginManager().loadPlugin(loader, pluginsFolder);
    }

    public void enable() {
        server.getPluginManager().enablePlugin(plugin);
    }

    public void disable() {
        server.getPluginManager().disablePlugin(plugin);
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    /** Ticks until the condition holds, for at most ten seconds; whether it came to hold. */
    public boolean tickUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            server.tick();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** The entity the plug-in tagged as its neko, or null. */
    public Entity neko() {
        NamespacedKey tag = new NamespacedKey(plugin, "neko_entity");
        for (World world : server.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getPersistentDataContainer().has(tag, PersistentDataType.STRING)) return entity;
            }
        }
        return null;
    }

    /** Runs one line of input on the calling (main) thread; "wait N" ticks N times here. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].endsWith(":") && words.length > 1) {
                playerLine(player(words[0].substring(0, words[0].length() - 1)), line.substring(line.indexOf(':') + 1).trim());
                return;
            }
            switch (words[0]) {
                case "neko", "/neko" -> server.dispatchCommand(server.getConsoleSender(), line.trim().replaceFirst("^/", ""));
                case "join" -> server.join(words[1]);
                case "quit" -> server.quit(player(words[1]));
                case "op" -> player(words[1]).setOp(true);
                case "hold" -> player(words[1]).getInventory().setItemInMainHand(
                        new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)), words.length > 3 ? Integer.parseInt(words[3]) : 1));
                // The interaction event is fired directly, with no range check, and neko() may be
                // null here.
                case "feed" -> server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player(words[1]), neko(), EquipmentSlot.HAND));
                case "drop" -> drop(player(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1);
                case "move" -> player(words[1]).teleport(new Location(server.getWorld(words.length > 5 ? words[5] : "world"),
                        Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
                case "kill" -> kill();
                case "wait" -> ticks(Integer.parseInt(words[1]));
                case "stop" -> disable();
                default -> server.print(USAGE);
            }
        } catch (RuntimeException e) {
            server.print(e.getMessage() == null ? USAGE : e.getMessage() + " / " + USAGE);
        }
    }

    /** "tab /neko alter" prints the completions offered for the word after the ones given. */
    private void playerLine(Player player, String text) {
        if (text.startsWith("tab ")) {
            server.print("[completions] " + String.join(", ", server.tabComplete(player, text.substring(4).trim().replaceFirst("^/", "") + " ")));
        } else if (text.startsWith("/")) {
            server.dispatchCommand(player, text.substring(1));
        } else {
            // 聊天事件不在主线程上触发
            new Thread(() -> {
                server.getPluginManager().callEvent(new AsyncChatEvent(player, Component.text(text)));
                server.print("[chat] <" + player.getName() + "> " + text);
            }, "chat").start();
        }
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException("No player online named " + name);
        return player;
    }

    /** The player throws n of the held stack; it lands by the neko, the player as thrower. */
    private void drop(Player player, int n) {
        ItemStack held = player.getInventory().getItemInMainHand();
        Entity neko = neko();
        if (held.getType() == Material.AIR || neko == null) throw new IllegalArgumentException("Nothing to throw, or no neko");
        ItemStack thrown = held.clone();
        // Throws at most what is held: holding 3 and dropping 5 throws 3 and leaves 0, which the
        // inventory then reports as air.
        thrown.setAmount(Math.min(n, held.getAmount()));
        held.setAmount(held.getAmount() - thrown.getAmount());
        Item item = neko.getWorld().dropItemNaturally(neko.getLocation(), thrown);
        item.setThrower(player.getUniqueId());
        item.setPickupDelay(40);
    }

    private void kill() {
        if (!(neko() instanceof LivingEntity neko)) throw new IllegalArgumentException("No living neko");
        // The death event is fired before the entity is removed, so listeners still find the
        // tagged neko.
        server.getPluginManager().callEvent(new EntityDeathEvent(neko));
        neko.remove();
    }

    /** Ticks 20 times a second; between ticks, runs the next line of standard input on this thread. */
    public static void main(String[] args) throws Exception {
        boolean citizens = args.length > 1 && args[0].equals("--citizens");
        if (args.length == 0 || args.length > (citizens ? 2 : 1)) {
            System.out.println("Usage: java -jar stubs-1.0-host.jar [--citizens] <plug-in jar>");
            return;
        }
        URL jar = new File(args[args.length - 1]).toURI().toURL();
        Host host = new Host(new URLClassLoader(new URL[]{jar}, Host.class.getClassLoader()), new File("plugins"), citizens);
        host.enable();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        for (int waiting = 0; ; Thread.sleep(50)) {
            host.server.tick();
            if (waiting > 0) {
                waiting--;
                continue;
            }
            String line = lines.poll();
            if (line == null || line.isBlank()) continue;
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("stop")) break;
            if (words[0].equals("wait") && words.length > 1 && words[1].matches("\\d+")) waiting = Integer.parseInt(words[1]);
            else host.run(line);
        }
        host.disable();
        System.exit(0);
    }
}

// Stand-in of the Paper API for Neko: one flat, endless world held in memory, with entities and chunk tickets.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.bukkit.entity.Cat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class World {
    private final String name;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        // Always a fixed point at (0.5, 64, 0.5) in this stub, unlike Paper, which returns the
        // spawn point that is set for the world.
        return new Location(this, 0.5, 64, 0.5);
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    /** Called by the stand-in when an entity appears in, or leaves, this world. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public Entity spawnEntity(Location location, EntityType type) {
        // Any type but CAT throws in this stub, unlike Paper, which spawns any spawnable entity
        // type.
        if (type != EntityType.CAT) throw new IllegalArgumentException("The stand-in world spawns cats only, not " + type);
        return spawn(location, Cat.class, null);
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        T entity;
        try {
            entity = type.getConstructor(Location.class).newInstance(location);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
        if (function != null) function.accept(entity);
        addEntity(entity);
        return entity;
    }

    /** Drops the stack a little off the location, as a server does, with a 10 tick pickup delay. */
    public Item dropItemNaturally(Location location, ItemStack stack) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Item item = spawn(location.clone().add(random.nextDouble(-0.25, 0.25), 0, random.nextDouble(-0.25, 0.25)), Item.class, null);
        item.setItemStack(stack.clone());
        item.setPickupDelay(10);
        return item;
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // Only prints a line in this stub, and ignores the offsets and extra, unlike Paper, which
        // sends the particles to nearby players.
        Bukkit.getServer().print("[world] " + count + " " + particle + " particles at " + location);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().print("[world] sound " + sound + " at " + location);
    }

    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), key -> new Chunk(x, z));
    }

    public Map<Plugin, Collection<Chunk>> getPluginChunkTickets() {
        Map<Plugin, Collection<Chunk>> tickets = new HashMap<>();
        for (Chunk chunk : chunks.values()) {
            for (Plugin plugin : chunk.getPluginChunkTickets()) tickets.computeIfAbsent(plugin, key -> new ArrayList<>()).add(chunk);
        }
        return tickets;
    }

    /** Every entity still in the world takes its turn. */
    public void tick() {
        for (Entity entity : getEntities()) {
            if (entity.isValid()) entity.tick();
        }
    }
}

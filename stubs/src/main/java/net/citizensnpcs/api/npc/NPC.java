// Stand-in of the Citizens API for Neko: an NPC whose body, once spawned, is a player entity in the world
// (not an online player), with its data, traits and navigator.
package net.citizensnpcs.api.npc;

import java.util.HashMap;
import java.util.Map;

import net.citizensnpcs.api.ai.Navigator;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

public class NPC {
    private final NPCRegistry registry;
    private final String name;
    private final MetadataStore data = new MetadataStore();
    private final Map<Class<?>, Object> traits = new HashMap<>();
    private final Navigator navigator = new Navigator(this);
    private Player body;

    NPC(NPCRegistry registry, String name) {
        this.registry = registry;
        this.name = name;
    }

    public MetadataStore data() {
        return data;
    }

    /** Traits are made with this NPC as their only argument. */
    public <T> T getOrAddTrait(Class<T> type) {
        return type.cast(traits.computeIfAbsent(type, key -> {
            try {
                return key.getConstructor(NPC.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot add trait " + key.getSimpleName(), e);
            }
        }));
    }

    public boolean spawn(Location location) {
        if (isSpawned()) return false;
        body = new Player(name, location);
        body.setPlayerProfile(() -> getOrAddTrait(SkinTrait.class).getTexture() != null);
        location.getWorld().addEntity(body);
        return true;
    }

    public boolean isSpawned() {
        return body != null && body.isValid();
    }

    public Entity getEntity() {
        return isSpawned() ? body : null;
    }

    public boolean despawn() {
        navigator.cancelNavigation();
        if (!isSpawned()) return false;
        body.remove();
        body = null;
        return true;
    }

    public void destroy() {
        despawn();
        registry.deregister(this);
    }

    /**
     * This stub ignores the cause, which Citizens passes on to the body's teleport, and moves only
     * a spawned body.
     */
    public void teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (isSpawned()) body.teleport(location);
    }

    public Navigator getNavigator() {
        return navigator;
    }
}

// Stand-in of the Paper API for Neko: a 16x16 column of the stand-in world that keeps plug-in chunk tickets.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

public class Chunk {
    private final int x;
    private final int z;
    private final Set<Plugin> tickets = ConcurrentHashMap.newKeySet();

    Chunk(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public boolean addPluginChunkTicket(Plugin plugin) {
        return tickets.add(plugin);
    }

    public boolean removePluginChunkTicket(Plugin plugin) {
        return tickets.remove(plugin);
    }

    public Collection<Plugin> getPluginChunkTickets() {
        return List.copyOf(tickets);
    }

    @Override
    public String toString() {
        return "Chunk{" + x + "," + z + "}";
    }
}

// Stand-in of the Citizens API for Neko: every NPC, and the NPC behind a spawned body.
package net.citizensnpcs.api.npc;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class NPCRegistry implements Iterable<NPC> {
    private final List<NPC> npcs = new CopyOnWriteArrayList<>();

    public NPC createNPC(EntityType type, String name) {
        NPC npc = new NPC(this, name);
        npcs.add(npc);
        return npc;
    }

    /** The NPC whose spawned body the entity is, or null. */
    public NPC getNPC(Entity entity) {
        for (NPC npc : npcs) {
            if (entity != null && npc.getEntity() == entity) return npc;
        }
        return null;
    }

    public void deregister(NPC npc) {
        npcs.remove(npc);
    }

    @Override
    public Iterator<NPC> iterator() {
        return npcs.iterator();
    }
}

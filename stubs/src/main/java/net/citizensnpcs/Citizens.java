// Stand-in of the Citizens plug-in for Neko: registered as the plug-in "Citizens", it serves the NPC registry
// that CitizensAPI hands out. It is not Citizens.
package net.citizensnpcs;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.plugin.Plugin;

public class Citizens implements Plugin {
    private final NPCRegistry registry = new NPCRegistry();

    public Citizens() {
        CitizensAPI.setImplementation(this);
    }

    @Override
    public String getName() {
        return "Citizens";
    }

    public NPCRegistry getNPCRegistry() {
        return registry;
    }
}

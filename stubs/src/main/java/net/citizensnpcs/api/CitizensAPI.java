// Stand-in of the Citizens API for Neko: the entry point to the running Citizens stand-in.
package net.citizensnpcs.api;

import net.citizensnpcs.Citizens;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Bukkit;

public final class CitizensAPI {
    private static Citizens implementation;

    private CitizensAPI() {
    }

    public static void setImplementation(Citizens citizens) {
        implementation = citizens;
    }

    public static Citizens getPlugin() {
        return implementation;
    }

    /** Throws when Citizens does not run on the server. */
    public static NPCRegistry getNPCRegistry() {
        if (implementation == null || Bukkit.getPluginManager().getPlugin("Citizens") != implementation) {
            throw new IllegalStateException("Citizens is not loaded");
        }
        return implementation.getNPCRegistry();
    }
}

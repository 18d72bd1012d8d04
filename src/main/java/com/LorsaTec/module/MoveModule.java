package com.LorsaTec.module;

import com.LorsaTec.LangManager;
import com.LorsaTec.Main;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps the saved location and the chunk ticket on the neko as it walks around.
 */
public class MoveModule implements NekoModule {

    private BukkitTask moveTask;

    /**
     * Runs every 20 ticks (one second), starting one second in.
     */
    @Override
    public void onEnable(Main plugin) {
        moveTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (Main.neko == null || !Main.neko.isEntityUsable()) return;
            Main.neko.location = Main.neko.entity.getLocation();
            // 跨区块时 ticket 随之移动
            Main.neko.updateChunkTicket(plugin);
        }, 20L, 20L);
        plugin.getLogger().info(LangManager.get("log_module_move_started"));
    }

    @Override
    public void onDisable(Main plugin) {
        if (moveTask != null) {
            moveTask.cancel();
            moveTask = null;
        }
        plugin.getLogger().info(LangManager.get("log_module_move_stopped"));
    }
}

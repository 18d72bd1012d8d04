/*
 * Greets joining players through the AI when welcome is enabled and both neko and ai exist. If the
 * joiner is the only player online, a neko load is also scheduled 5 ticks later. First-time
 * players get a first-join prompt. Returning players get a prompt built from up to 10 of today's
 * saved memories and up to 10 vague memories for them, included only when that text is long
 * enough. Replies come back asynchronously and are sent on the server thread, and when a quit
 * leaves at most one player listed, a save is scheduled.
 */
package com.LorsaTec.module;

import com.LorsaTec.LangManager;
import com.LorsaTec.Main;
import com.LorsaTec.Memory.Memory;
import com.LorsaTec.Memory.SaveItem;
import com.LorsaTec.NekoUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class WelcomeModule implements NekoModule, Listener {

    @Override
    public void onEnable(Main plugin) {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info(LangManager.get("log_module_welcome_started"));
    }

    @Override
    public void onDisable(Main plugin) {
        plugin.getLogger().info(LangManager.get("log_module_welcome_stopped"));
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // With welcome off, nothing in this handler runs, including the neko load below.
        if (!Main.welcome || Main.neko == null || Main.ai == null) return;

        // 第一个玩家上线时加载 neko
        if (Bukkit.getOnlinePlayers().size() == 1) {
            // The count includes the joining player, so 1 means the server was empty; the load
            // runs 5 ticks later, after this handler finishes.
            Bukkit.getScheduler().runTaskLater(Main.getInstance(), () -> Main.loadNeko(), 5L);
        }

        Player player = event.getPlayer();
        String playerName = player.getName();

        if (!player.hasPlayedBefore()) {
            // 第一次见面
            Main.neko.AffinityMAP.putIfAbsent(playerName, 0);

            // The reply callback may run off the server thread, so the message is rescheduled with
            // runTask; null or blank replies send nothing, and exceptions are printed and
            // swallowed.
            Main.ai.chatAsync(LangManager.get("prompt_first_join", "player", playerName, "info", Main.neko.info)).thenAccept(reply -> {
                if (reply != null && !reply.isBlank()) {
                    Bukkit.getScheduler().runTask(Main.getInstance(), () ->
                            player.sendMessage(Component.text(LangManager.get("chat_prefix", "neko", Main.neko.name) + reply.trim()))
                    );
                }
            }).exceptionally(ex -> { ex.printStackTrace(); return null; });

        } else {
            // 朋友重逢
            Main.neko.AffinityMAP.putIfAbsent(playerName, 0);

            // 抽取近10条记忆反馈给AI
            String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/M/d"));
            // The query key is today's date as year/month/day, with month and day not zero-padded.
            List<SaveItem> todayItems = Memory.query(today);
            // Narrows today's memories to at most 10 for this player; the vague list is likewise
            // capped at 10.
            List<SaveItem> recentSave = NekoUtil.getSaveItems(todayItems, playerName, 10);
            List<String> recentVague = NekoUtil.getVagueItems(playerName, 10);

            StringBuilder memoryText = new StringBuilder();
            memoryText.append(LangManager.get("mem_recent_header")).append("\n");
            for (SaveItem item : recentSave) {
                memoryText.append(LangManager.get("mem_line",
                        "time", item.time(),
                        "player", item.player(),
                        "msg", item.message(),
                        "neko", Main.neko.name,
                        "reply", item.reply()
                )).append("\n");
            }
            memoryText.append(LangManager.get("mem_vague_header")).append("\n");
            for (String v : recentVague) {
                memoryText.append(v).append("\n");
            }

            // The headers count toward the 20-character threshold; when the text is 20 characters
            // or shorter, an empty string goes into the prompt instead.
            final String memorySection = memoryText.length() > 20
                    ? LangManager.get("prompt_memory_section", "memory", memoryText.toString())
                    : "";

            // With the thinking flag on, the raw memory text is printed to the console, even when
            // it was too short to use.
            if(Main.thinking) {
                Bukkit.getConsoleSender().sendMessage(LangManager.get("debug_memory", "content", memoryText.toString()));
            }

            // The reply is handled exactly as in the first-join branch.
            Main.ai.chatAsync(LangManager.get("prompt_rejoin", "player", playerName, "info", Main.neko.info, "memory", memorySection)).thenAccept(reply -> {
                if (reply != null && !reply.isBlank()) {
                    Bukkit.getScheduler().runTask(Main.getInstance(), () ->
                            player.sendMessage(Component.text(LangManager.get("chat_prefix", "neko", Main.neko.name) + reply.trim()))
                    );
                }
            }).exceptionally(ex -> { ex.printStackTrace(); return null; });
        }
    }

    /**
     * Unlike onPlayerJoin, this handler has no welcome or null check, so the delayed save is
     * scheduled even with welcome off.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // The quitting player is still listed online while the quit fires, so the last one leaves 1.
        if (Bukkit.getOnlinePlayers().size() <= 1) {
            // Saves 20 ticks later, but only if no other player is listed online when the quit fires.
            Bukkit.getScheduler().runTaskLater(Main.getInstance(), () -> Main.saveNeko(), 20L);
        }
    }
}

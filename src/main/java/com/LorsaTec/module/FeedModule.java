/*
 * Turns a main-hand right-click with a raw or cooked fish on the shared neko entity into a
 * feeding. The click is cancelled and a per-player 15-second cooldown is checked. A passing feed
 * then adds a memory entry, uses up one fish unless the player is in creative mode, raises that
 * player's affinity by 2, shows hearts and a purr at the entity, thanks the player, saves the neko
 * and makes it follow the player for 3500 ms. The cooldown map belongs to this instance and is
 * emptied on disable.
 */
package com.LorsaTec.module;

import com.LorsaTec.LangManager;
import com.LorsaTec.Main;
import com.LorsaTec.Memory.Memory;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class FeedModule implements NekoModule, Listener {

    /**
     * Maps player UUID to the epoch-millisecond time of the last successful feed; it is written
     * only after a feed goes through, so clicking during the cooldown does not extend it.
     */
    private final Map<UUID, Long> feedCooldown = new HashMap<>();
    private static final long FEED_COOLDOWN_MS = 15_000;

    @Override
    public void onEnable(Main plugin) {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info(LangManager.get("log_module_feed_started"));
    }

    @Override
    public void onDisable(Main plugin) {
        // Cooldowns are forgotten when the module is disabled, so re-enabling lets everyone feed
        // at once.
        feedCooldown.clear();
        plugin.getLogger().info(LangManager.get("log_module_feed_stopped"));
    }

    @EventHandler
    public void onFeedNeko(PlayerInteractEntityEvent event) {
        // 禁止副手执行，main hand 触发一次就好
        if (event.getHand() != EquipmentSlot.HAND) return;

        // Without the neko or its entity there is nothing to compare against, and the equals call
        // below would fail on a null entity.
        if (Main.neko == null || Main.neko.entity == null) return;

        // 点的必须是 neko 本体
        if (!event.getRightClicked().equals(Main.neko.entity)) return;

        Player player = event.getPlayer();
        ItemStack itemInHand = player.getInventory().getItemInMainHand();

        // Any other item leaves the interaction uncancelled and untouched.
        if (!isFish(itemInHand.getType())) return;

        // 拿着鱼点 neko，取消原本的交互
        event.setCancelled(true);

        long now = System.currentTimeMillis();
        // A player with no entry gets 0, so now minus 0 is far above 15,000 and the first feed
        // always passes.
        long lastFeed = feedCooldown.getOrDefault(player.getUniqueId(), 0L);
        if (now - lastFeed < FEED_COOLDOWN_MS) {
            // Remaining seconds are rounded up by adding 1 after integer division: 9,500 ms since
            // the last feed leaves 5,500, and 5,500/1000 + 1 = 6; an exact 5,000 left also shows
            // 6.
            long remainSec = (FEED_COOLDOWN_MS - (now - lastFeed)) / 1000 + 1;
            player.sendMessage(Component.text(
                    LangManager.get("feed_cooldown", "sec", String.valueOf(remainSec))
            ));
            return;
        }

        // 写入记忆
        Memory.add(
                player.getName(),
                LangManager.get("mem_feed_player", "player", player.getName()),
                LangManager.get("mem_feed_reply"),
                2
        );

        // 吃完吧
        if (player.getGameMode() != GameMode.CREATIVE) {
            // Changes the held main-hand stack in place, so creative players keep their fish.
            itemInHand.setAmount(itemInHand.getAmount() - 1);
        }
        event.setCancelled(true);

        // 记 AffinityMAP
        int addAffinity = 2;
        // Affinity is keyed by player name rather than UUID; a missing entry counts as 0, so a
        // first feed yields 2.
        int current = Main.neko.AffinityMAP.getOrDefault(player.getName(), 0);
        int newAffinity = current + addAffinity;
        Main.neko.AffinityMAP.put(player.getName(), newAffinity);

        // 爱心粒子和呼噜声
        Location loc = Main.neko.entity.getLocation().add(0, 1, 0);
        // Five heart particles spread within 0.3 blocks of a point one block above the entity's
        // position.
        player.getWorld().spawnParticle(Particle.HEART, loc, 5, 0.3, 0.3, 0.3, 0.1);
        player.getWorld().playSound(loc, Sound.ENTITY_CAT_PURR, 1.0f, 1.0f);

        // 给玩家反馈
        player.sendMessage(Component.text(LangManager.get("feed_thanks",
                "neko", Main.neko.name,
                "aff", String.valueOf(addAffinity),
                "total", String.valueOf(newAffinity))));

        // 设cd
        feedCooldown.put(player.getUniqueId(), now);

        // 保存
        Main.saveNeko();

        // 喂完顺势跟一下
        Main.neko.followPlayer(player, 3500L);
    }

    /**
     * Only these six materials count as fish; anything else, fish buckets included, is rejected.
     */
    private boolean isFish(Material material) {
        return material == Material.COD
                || material == Material.SALMON
                || material == Material.TROPICAL_FISH
                || material == Material.PUFFERFISH
                || material == Material.COOKED_COD
                || material == Material.COOKED_SALMON;
    }
}

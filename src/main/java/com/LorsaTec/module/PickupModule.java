/*
 * Lets the neko take dropped items into its own storage by two routes. A vanilla pickup by the
 * neko entity is cancelled and redirected, and a timer every 10 ticks (first run after 20) scans
 * 1.5 blocks around the entity while the neko's form flag is set. Both routes remove the ground
 * item and pass a copy to storeInBag, which fills item1, then item2, then a single unit into the
 * mouth slot item0, and drops whatever is left. When anything was stored, an online thrower is
 * messaged and given a memory entry, a log line is written and the neko is saved. When the neko
 * entity dies, its mouth display is removed.
 */
package com.LorsaTec.module;

import com.LorsaTec.LangManager;
import com.LorsaTec.Main;
import com.LorsaTec.Memory.Memory;
import com.LorsaTec.NekoUtil;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public class PickupModule implements NekoModule, Listener {

    /**
     * Kept so onDisable can cancel the timer; nulling it makes a second disable a no-op.
     */
    private BukkitTask humanPickupTask;

    @Override
    public void onEnable(Main plugin) {
        // 注册事件
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // 模拟自动捡东西（人形态生效），定时扫周边，每10tick一次
        humanPickupTask = Bukkit.getScheduler().runTaskTimer(plugin, this::humanPickupTick, 20L, 10L);

        plugin.getLogger().info(LangManager.get("log_module_pickup_started"));
    }

    @Override
    public void onDisable(Main plugin) {
        if (humanPickupTask != null) {
            humanPickupTask.cancel();
            humanPickupTask = null;
        }
        plugin.getLogger().info(LangManager.get("log_module_pickup_stopped"));
    }

    private void humanPickupTick() {
        // The form flag and isEntityUsable both gate the scan before entity is touched below.
        if (Main.neko == null || !Main.neko.form || !Main.neko.isEntityUsable()) return;
        for (Entity e : Main.neko.entity.getNearbyEntities(1.5, 1.5, 1.5)) {
            if (!(e instanceof Item item)) continue;
            if (item.isDead() || !item.isValid()) continue;
            // Items still in their pickup delay, or flagged as not collectable by mobs, are left
            // alone.
            if (item.getPickupDelay() > 0) continue;
            if (!item.canMobPickup()) continue;

            // The stack is cloned before the item entity is removed, so storage works on its own
            // copy.
            ItemStack stack = item.getItemStack().clone();
            String ownerName = null;
            UUID thrower = item.getThrower();
            if (thrower != null) {
                Player owner = Bukkit.getPlayer(thrower);
                // Only an online thrower is recorded; otherwise ownerName stays null, and
                // finishPickup skips the message and memory and logs the unknown-owner text.
                if (owner != null && owner.isOnline()) ownerName = owner.getName();
            }
            // The ground item is removed first; anything that does not fit is dropped anew by
            // storeInBag rather than left in place.
            item.remove();
            storeInBag(stack, ownerName);
        }
    }

    @EventHandler
    public void onNekoPickup(EntityPickupItemEvent event) {
        if (Main.neko == null || Main.neko.entity == null) return;
        if (!event.getEntity().equals(Main.neko.entity)) return;

        ItemStack picked = event.getItem().getItemStack().clone();

        // 找丢东西的人
        String ownerName = null;
        UUID thrower = event.getItem().getThrower();
        if (thrower != null) {
            Player owner = Bukkit.getPlayer(thrower);
            // This runs before the online check, so it can receive null when the thrower is not on
            // the server.
            Main.neko.lookAtPlayer(owner);
            if (owner != null && owner.isOnline()) {
                ownerName = owner.getName();
            }
        }

        // Cancelling stops the entity from taking the stack itself, but the item entity stays in
        // the world, so it is removed by hand right after.
        event.setCancelled(true);
        event.getItem().remove();

        storeInBag(picked, ownerName);
    }

    /**
     * Each stage returns null once everything fits, which ends the chain with a report. Example:
     * 20 cobblestone with item1 holding 60 and item2 empty gives 4 to item1 (max 64), leaving 16,
     * and item2 takes all 16, so null comes back and finishPickup runs.
     */
    private void storeInBag(ItemStack picked, String ownerName) {
        if (picked == null || picked.getAmount() <= 0) return;
        // The merge branches lower picked's amount in place, so an untouched copy is kept for the
        // report, which only reads its type.
        ItemStack originalType = picked.clone();
        boolean storedAny = false;

        // 先放 slot1（合并时会直接改 picked 的数量，所以先记下原数量）
        int before = picked.getAmount();
        ItemStack after1 = storeIntoSlot1(picked);
        if (after1 == null) {
            storedAny = true;
            finishPickup(originalType, ownerName);
            return;
        }
        // storedAny records partial storage: if 5 of 10 went into item1 and the rest is dropped,
        // the owner is still told and the neko saved.
        if (after1.getAmount() < before) {
            storedAny = true;
        }
        picked = after1;

        // 再放 slot2
        before = picked.getAmount();
        ItemStack after2 = storeIntoSlot2(picked);
        if (after2 == null) {
            storedAny = true;
            finishPickup(originalType, ownerName);
            return;
        }
        if (after2.getAmount() < before) {
            storedAny = true;
        }
        picked = after2;

        // 再塞嘴里
        before = picked.getAmount();
        ItemStack afterMouth = storeIntoMouth(picked);
        if (afterMouth == null) {
            storedAny = true;
            finishPickup(originalType, ownerName);
            return;
        }
        if (afterMouth.getAmount() < before) {
            storedAny = true;
        }
        picked = afterMouth;

        // 放不下的丢地上
        NekoUtil.dropItem(picked, null);
        if (storedAny) {
            finishPickup(originalType, ownerName);
        }
    }

    /** 尝试放进 item1，返回剩余；无法放任何进去 → 原样返回；全放完 → null */
    private ItemStack storeIntoSlot1(ItemStack picked) {
        if (picked == null || picked.getAmount() <= 0) return null;

        if (Main.neko.item1 == null) {
            // An empty slot takes at most one full stack without changing picked: 70 of a 64-max
            // item stores 64 and returns a fresh clone of 6.
            int put = Math.min(picked.getAmount(), picked.getMaxStackSize());
            ItemStack toPut = picked.clone();
            toPut.setAmount(put);
            Main.neko.item1 = toPut;
            int remain = picked.getAmount() - put;
            if (remain <= 0) return null;
            ItemStack rest = picked.clone();
            rest.setAmount(remain);
            return rest;
        }

        // isSimilar ignores amount, so only a matching item merges; a different item or a full
        // slot (space 0) returns picked as is, and the next slot is tried.
        if (Main.neko.item1.isSimilar(picked)) {
            int space = Main.neko.item1.getMaxStackSize() - Main.neko.item1.getAmount();
            if (space > 0) {
                int add = Math.min(space, picked.getAmount());
                Main.neko.item1.setAmount(Main.neko.item1.getAmount() + add);
                picked.setAmount(picked.getAmount() - add);
                if (picked.getAmount() <= 0) return null;
            }
        }
        return picked;
    }

    /**
     * Same logic as storeIntoSlot1, applied to item2.
     */
    private ItemStack storeIntoSlot2(ItemStack picked) {
        if (picked == null || picked.getAmount() <= 0) return null;

        if (Main.neko.item2 == null) {
            int put = Math.min(picked.getAmount(), picked.getMaxStackSize());
            ItemStack toPut = picked.clone();
            toPut.setAmount(put);
            Main.neko.item2 = toPut;
            int remain = picked.getAmount() - put;
            if (remain <= 0) return null;
            ItemStack rest = picked.clone();
            rest.setAmount(remain);
            return rest;
        }

        if (Main.neko.item2.isSimilar(picked)) {
            int space = Main.neko.item2.getMaxStackSize() - Main.neko.item2.getAmount();
            if (space > 0) {
                int add = Math.min(space, picked.getAmount());
                Main.neko.item2.setAmount(Main.neko.item2.getAmount() + add);
                picked.setAmount(picked.getAmount() - add);
                if (picked.getAmount() <= 0) return null;
            }
        }
        return picked;
    }

    /** 嘴巴：只塞一个；嘴里已有东西则原样返回 */
    private ItemStack storeIntoMouth(ItemStack picked) {
        if (picked == null || picked.getAmount() <= 0) return null;
        // After item0 is set, updateMouthItem is called at once so the mouth item shown matches
        // the stored one.
        if (Main.neko.item0 == null) {
            ItemStack toPut = picked.clone();
            toPut.setAmount(1);
            Main.neko.item0 = toPut;
            Main.neko.updateMouthItem();
            // A leftover of 3 puts 1 in the mouth and returns a clone of 2, which storeInBag then
            // drops.
            int remain = picked.getAmount() - 1;
            if (remain <= 0) return null;
            ItemStack rest = picked.clone();
            rest.setAmount(remain);
            return rest;
        }
        return picked;
    }

    /**
     * The owner is looked up again by name, so a thrower who went offline in between gets neither
     * the message nor the memory entry.
     */
    private void finishPickup(ItemStack picked, String ownerName) {
        if (ownerName != null) {
            Player owner = Bukkit.getPlayer(ownerName);
            if (owner != null && owner.isOnline()) {
                owner.sendMessage(Component.text(LangManager.get(
                        "pickup",
                        "neko", Main.neko.name,
                        "item", picked.getType().name()
                )));
                Memory.add(
                        ownerName,
                        LangManager.get("mem_pickup_throw", "player", ownerName),
                        LangManager.get("mem_pickup_item", "player", ownerName, "item", picked.getType().name()),
                        0
                );
            }
        }
        Main.getInstance().getLogger().info(LangManager.get(
                "mem_pickup_log",
                "neko", Main.neko.name,
                "item", picked.getType().name(),
                "owner", (ownerName != null ? ownerName : LangManager.get("mem_unknown_owner"))
        ));
        // Every pickup that stored anything triggers a save.
        Main.saveNeko();
    }

    @EventHandler
    public void onNekoDeath(EntityDeathEvent event) {
        if (Main.neko == null || Main.neko.entity == null) return;
        if (!event.getEntity().equals(Main.neko.entity)) return;
        // Only the mouth display is removed here; the stored item0 is not cleared.
        Main.neko.removeMouthDisplay();
    }
}

/*
 * Wraps Citizens NPC calls behind a static flag that init sets from whether the Citizens plugin is
 * loaded, so init must run before the other methods do anything. Until then, most methods return
 * null, false or 0, or pass false to the callback. The two create methods make a player-type NPC,
 * tag it with a persistent marker and set its skin with a fallback name. removeNekoNpcs later uses
 * that marker to find and tear down those NPCs. isSkinReady and waitForSkinReady poll a spawned
 * NPC's skin on the Bukkit scheduler and report through a callback. Citizens calls are wrapped in
 * catch Throwable, so failures become null, false, 0 or a log line.
 */
package com.LorsaTec.hook;

import com.LorsaTec.LangManager;
import com.LorsaTec.Main;
import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * CitizensHook
 * - 使用 Citizens API 创建/管理/删除玩家实体 NPC。
 * - 未安装 Citizens 时各方法安全降级。
 */
public class CitizensHook {

    /** 用于标记「猫娘」类 NPC 的持久化数据 key */
    public static final String NEKO_MARKER_KEY = "neko_entity";
    /**
     * The marker key and value pair is written by both create methods and compared by isNekoNpc.
     * NPCs saved with a different value are not recognised by removeNekoNpcs.
     */
    public static final String NEKO_MARKER_VAL = "neko";

    /**
     * Written only by init. While it is false, every guarded method returns before touching any
     * Citizens class.
     */
    private static boolean available = false;

    /** 初始化：仅检查 Citizens 插件是否被 Bukkit 加载，不进行 API 类加载 */
    public static void init() {
        // 只检查 Citizens 插件是否存在于服务器中
        Plugin citizens = Bukkit.getPluginManager().getPlugin("Citizens");
        // This only reports that the plugin is loaded, not that its API is ready; isAvailable
        // checks that.
        available = (citizens != null);
        Main.getInstance().getLogger().info("[CitizensHook] plugin present: " + available);
    }

    /** Citizens 插件是否存在（不触发 API 类加载） */
    public static boolean isPluginPresent() {
        return available;
    }

    /** Citizens 是否可用（插件存在且 API registry 可用） */
    public static boolean isAvailable() {
        if (!available) return false;
        // 若插件存在，再延迟加载 API 并检查 registry 可用性
        try {
            // The result is discarded. The call only tests that the API class loads and the
            // registry can be fetched without throwing. Catching Throwable also covers
            // class-linkage errors, not just exceptions.
            CitizensAPI.getNPCRegistry();
            return true;
        } catch (Throwable t) {
            // Citizens 插件尚未完全加载或未安装
            return false;
        }
    }
    /**
     * 在指定位置创建并生成一个玩家类型的 NPC。
     */
    public static NPC spawnHumanNpc(Location location, String name, String skin) {
        // The guard uses the plugin-present flag, not isAvailable. A registry failure lands in the
        // outer catch, which logs citizens_create_fail and returns null.
        if (!available) return null;
        try {
            NPCRegistry registry = CitizensAPI.getNPCRegistry();
            NPC npc = registry.createNPC(EntityType.PLAYER, name);
            if (npc == null) return null;
            // 标记为猫娘 NPC，便于清理阶段识别
            npc.data().setPersistent(NEKO_MARKER_KEY, NEKO_MARKER_VAL);
            // 设置皮肤，失败时回退到一个默认名称并继续生成。
            SkinTrait skinTrait = npc.getOrAddTrait(SkinTrait.class);
            // A null or blank skin, for example "  ", becomes "Herobrine". If setting the chosen
            // name throws, the same default is tried once more, and any failure there is ignored.
            String s = (skin != null && !skin.isBlank()) ? skin : "Herobrine";
            try {
                skinTrait.setSkinName(s);
            } catch (Throwable t) {
                // 设置皮肤失败
                Main.getInstance().getLogger().warning(LangManager.get("citizens_skin_set_fail", "error", t.getMessage()));
                // 回退到默认皮肤以避免阻塞创建 NPC
                try {
                    skinTrait.setSkinName("Herobrine");
                } catch (Throwable ignored) {
                    // 如果回退也失败，仍继续生成 NPC
                }
            }
            // Spawning comes after the marker and skin are set, so a skin failure never stops the
            // NPC from appearing.
            npc.spawn(location);
            return npc;
        } catch (Throwable t) {
            Main.getInstance().getLogger().warning(LangManager.get("citizens_create_fail", "error", t.getMessage()));
            return null;
        }
    }

    /**
     * 预创建一个 NPC（用于预取皮肤），但不 spawn。返回的 NPC 可在稍后 spawn 到指定位置。
     */
    public static NPC createNpcWithSkinPreload(String name, String skin) {
        // Runs the same create, mark and skin steps as spawnHumanNpc but never spawns. The caller
        // must either spawn the NPC later or pass it to removeNpc. Because it is already marked,
        // removeNekoNpcs also finds it.
        if (!available) return null;
        try {
            NPCRegistry registry = CitizensAPI.getNPCRegistry();
            NPC npc = registry.createNPC(EntityType.PLAYER, name);
            if (npc == null) return null;
            npc.data().setPersistent(NEKO_MARKER_KEY, NEKO_MARKER_VAL);
            SkinTrait skinTrait = npc.getOrAddTrait(SkinTrait.class);
            String s = (skin != null && !skin.isBlank()) ? skin : "Herobrine";
            try {
                skinTrait.setSkinName(s);
            } catch (Throwable t) {
                Main.getInstance().getLogger().warning(LangManager.get("citizens_set_skin_name_fail", "error", t.getMessage()));
                try {
                    skinTrait.setSkinName("Herobrine");
                } catch (Throwable ignored) {}
            }
            return npc;
        } catch (Throwable t) {
            Main.getInstance().getLogger().warning(LangManager.get("citizens_precreate_fail", "error", t.getMessage()));
            return null;
        }
    }
    /**
     * 获取 NPC 对应的 Bukkit 实体（若已 spawn）。
     */
    public static Entity getNpcEntity(NPC npc) {
        if (!available || npc == null) return null;
        try {
            // An NPC that is not spawned yields null without calling getEntity.
            if (!npc.isSpawned()) return null;
            return npc.getEntity();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 根据实体查找其对应的 Citizens NPC（若该实体由 Citizens 管理）。
     */
    public static NPC getNpcByEntity(Entity entity) {
        if (!available || entity == null) return null;
        try {
            // Any exception or error from the registry lookup becomes null.
            return CitizensAPI.getNPCRegistry().getNPC(entity);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 判断某 NPC 是否为「猫娘」标记 */
    public static boolean isNekoNpc(NPC npc) {
        if (npc == null) return false;
        try {
            // Has no availability check. Calling equals on the constant makes a missing key give
            // false instead of throwing.
            return NEKO_MARKER_VAL.equals(npc.data().get(NEKO_MARKER_KEY));
        } catch (Throwable t) {
            return false;
        }
    }

    /** 移除单个 NPC（先 despawn，再 destroy） */
    public static void removeNpc(NPC npc) {
        // Despawn, destroy and deregister each sit in their own try, so a failure in one step does
        // not skip the steps after it.
        if (!available || npc == null) return;
        try {
            if (npc.isSpawned()) {
                npc.despawn();
            }
        } catch (Throwable ignored) {}
        try {
            npc.destroy();
        } catch (Throwable ignored) {}
        try {
            // 显式 deregister 以确保清理
            CitizensAPI.getNPCRegistry().deregister(npc);
        } catch (Throwable ignored) {}
    }

    /**
     * 移除所有带「猫娘」标记的 NPC。
     * @return 被移除的数量。
     */
    public static int removeNekoNpcs() {
        if (!available) return 0;
        NPCRegistry registry;
        try {
            registry = CitizensAPI.getNPCRegistry();
        } catch (Throwable t) {
            Main.getInstance().getLogger().info(LangManager.get("citizens_registry_unavailable", "error", t.getMessage()));
            return 0;
        }
        int count = 0;
        // The registry is copied into a list first, so removals happen after iteration over it has
        // ended. If iteration throws, nothing is removed and 0 is returned.
        List<NPC> snapshot = new ArrayList<>();
        try {
            for (NPC npc : registry) {
                snapshot.add(npc);
            }
        } catch (Throwable t) {
            return 0;
        }
        for (NPC npc : snapshot) {
            if (!isNekoNpc(npc)) continue;
            removeNpc(npc);
            // Counts every marked NPC handed to removeNpc. Because removeNpc swallows its own
            // failures, the total is the number of marked NPCs found.
            count++;
        }
        return count;
    }

    /**
     * 判断皮肤是否已加载完成。
     * 依据 SkinTrait 的贴图数据，或玩家实体档案中是否带有贴图。
     */
    public static boolean isSkinReady(NPC npc) {
        if (!available || npc == null) return false;
        try {
            SkinTrait skinTrait = npc.getOrAddTrait(SkinTrait.class);
            // The trait's texture is checked first. The entity's profile is only consulted when
            // that texture is null or blank.
            String texture = skinTrait.getTexture();
            // 若能取到贴图数据，视为已加载
            if (texture != null && !texture.isBlank()) return true;
            // 退化判断：玩家实体的档案是否带有贴图
            Entity e = npc.getEntity();
            // A despawned NPC, or one whose entity is not a Player, counts as not ready.
            if (!(e instanceof Player p)) return false;
            PlayerProfile profile = p.getPlayerProfile();
            return profile != null && profile.hasTextures();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 轮询等待皮肤就绪后执行回调（最多 maxTicks 个 tick）。
     */
    public static void waitForSkinReady(NPC npc, int maxTicks, Consumer<Boolean> onReady) {
        if (!available || npc == null) {
            safeAccept(onReady, false);
            return;
        }
        // The task polls every 5 ticks, and elapsed grows by 5 before the checks. With maxTicks
        // 100 there are at most 20 runs, the first after 5 ticks. A maxTicks of 5 or less times
        // out on the first run unless the skin is already ready or the entity is gone.
        final int interval = 5;
        // These one-element arrays give the lambda mutable state, since it can only capture
        // effectively final locals.
        final int[] elapsed = {0};
        final boolean[] done = {false};
        // runTaskTimer returns and fills holder before the first run, which is 5 ticks away, so
        // cancel inside the lambda always has the task.
        final BukkitTask[] holder = new BukkitTask[1];
        holder[0] = Bukkit.getScheduler().runTaskTimer(Main.getInstance(), () -> {
            // Skips any run that still fires after a terminal branch has set done and cancelled
            // the task.
            if (done[0]) return;
            elapsed[0] += interval;
            Entity e;
            try { e = npc.getEntity(); } catch (Throwable t) { e = null; }
            // A missing or invalid entity is checked before readiness and timeout, and reports
            // false at once.
            if (e == null || !e.isValid()) {
                done[0] = true;
                holder[0].cancel();
                safeAccept(onReady, false);
                return;
            }
            if (isSkinReady(npc)) {
                done[0] = true;
                holder[0].cancel();
                safeAccept(onReady, true);
                return;
            }
            if (elapsed[0] >= maxTicks) {
                done[0] = true;
                holder[0].cancel();
                Main.getInstance().getLogger().warning(LangManager.get("citizens_skin_wait_timeout", "ticks", String.valueOf(maxTicks)));
                safeAccept(onReady, false);
            }
        }, interval, interval);
    }

    /**
     * A null callback is skipped. Exceptions from the callback are logged with their stack trace
     * and do not propagate into the scheduler task, which is already cancelled by then.
     */
    private static void safeAccept(Consumer<Boolean> callback, boolean value) {
        if (callback == null) return;
        try {
            callback.accept(value);
        } catch (Throwable t) {
            Main.getInstance().getLogger().warning(LangManager.get("citizens_skin_callback_error", "error", t.getMessage()));
            t.printStackTrace();
        }
    }
}

/*
 * Keeps one pet in the world, either as a cat or as a human-form NPC made through Citizens, and
 * drives what it does. spawnEntity first tries to rebind an existing entity tagged with the
 * plugin's persistent-data key. Otherwise it clears every tagged entity and spawns a new one; the
 * human path binds its NPC later from scheduled callbacks. The fields entity and citizensNpc are
 * the shared binding that the follow, wander, mouth-item and chunk-ticket code all read. Each
 * BukkitTask field holds at most one pending task, and its stop or cancel method clears it again.
 */
package com.LorsaTec;

import com.LorsaTec.Memory.Memory;
import com.LorsaTec.hook.CitizensHook;

import java.util.Map;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Neko {
    /**
     * Supplies the scheduler owner, the logger and the namespace of the entity tag key.
     */
    private final JavaPlugin plugin;

    public String name;
    public String color;
    public String info;
    /**
     * Held as passed in; nothing in this class reads or changes it.
     */
    public Map<String, Integer> AffinityMAP;
    /**
     * item0 is the only item that is shown, as the mouth display; item1 and item2 are only stored.
     */
    public ItemStack item0;
    public ItemStack item1;
    public ItemStack item2;
    /**
     * Spawn point for new entities and the fallback answer of getRealLocation; teleportTo
     * overwrites it.
     */
    public Location location;

    // 系统层：true=人形(Citizens NPC)，false=猫
    public boolean form;
    /**
     * Only used when a human-form NPC is created.
     */
    public String skin;

    /**
     * The live entity currently bound: the cat itself, or the entity of the Citizens NPC; null
     * while nothing is bound.
     */
    public Entity entity;

    // PDC key（用于清理残留实体）
    private final NamespacedKey pdcKey;

    // 人形NPC
    public NPC citizensNpc;

    // 嘴部展示物品
    private org.bukkit.entity.ItemDisplay mouthDisplay;
    /**
     * Only set by the per-tick fallback that moves the mouth display by hand.
     */
    private BukkitTask mouthFollowTask;

    /**
     * One-shot timeout that ends a follow; while it is pending, later follows do not restart it.
     */
    private BukkitTask followStopTask;

    /**
     * Repeating follow check that runs for both forms, not just the cat.
     */
    private BukkitTask catFollowLoopTask;
    /**
     * Holds the next pending wander step; it is null between a step firing and the next one being
     * scheduled.
     */
    private BukkitTask humanWanderTask;
    /**
     * Lookups only test that the key exists with a STRING type, so this value itself is never
     * compared.
     */
    private static final String PDC_VALUE = "neko";

    /**
     * Only stores the arguments; nothing is spawned until spawnEntity is called.
     */
    public Neko(JavaPlugin plugin,
                String name,
                String color,
                String info,
                boolean form,
                String skin,
                Map<String, Integer> AffinityMAP,
                Location location,
                ItemStack item0,
                ItemStack item1,
                ItemStack item2) {

        this.plugin = plugin;
        this.name = name;
        this.color = color;
        this.info = info;
        this.form = form;
        this.skin = skin;
        this.AffinityMAP = AffinityMAP;
        this.location = location;
        this.item0 = item0;
        this.item1 = item1;
        this.item2 = item2;

        // The key is the same for every instance made with this plugin, so findEntity and
        // killAllNekoEntities also see entities tagged by any other instance or by an earlier
        // server run.
        this.pdcKey = new NamespacedKey(plugin, "neko_entity");
    }

    /**
     * Writes to file only when Memory is not in remote mode; otherwise this call does nothing.
     */
    public void saveMemory() {
        if (!Memory.isRemote()) {
            Memory.saveToFile();
        }
    }

    // =====================================================
    // 清理残留实体
    // =====================================================

    public void killAllNekoEntities() {
        // Walks every entity that the worlds return and removes each tagged one, counting them for
        // a single log line that is written only when the count is above zero.
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity e : world.getEntities()) {
                if (e.getPersistentDataContainer().has(pdcKey, PersistentDataType.STRING)) {
                    e.remove();
                    count++;
                }
            }
        }
        if (count > 0) {
            plugin.getLogger().info(LangManager.get("neko_cleaned_entities", "count", String.valueOf(count)));
        }
        // Cleared even when the bound entity was not among those removed, so callers must rebind
        // or respawn afterwards.
        this.entity = null;
    }

    /**
     * Returns the first tagged entity in world-then-entity iteration order, so when duplicates
     * exist, which one is found depends on that order; null when none is tagged.
     */
    public Entity findEntity() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity e : world.getEntities()) {
                if (e.getPersistentDataContainer().has(pdcKey, PersistentDataType.STRING)) {
                    return e;
                }
            }
        }
        return null;
    }

    @Deprecated
    public void checkResidue() {
        // Keeps the first tagged entity it meets and removes every later one, but does not bind
        // the kept one to entity.
        Entity keepPdc = null;
        int removedPdc = 0;

        for (World world : Bukkit.getWorlds()) {
            for (Entity e : world.getEntities()) {
                if (!e.getPersistentDataContainer().has(pdcKey, PersistentDataType.STRING)) continue;

                if (keepPdc == null) {
                    keepPdc = e;
                } else {
                    e.remove();
                    removedPdc++;
                }
            }
        }

        if (removedPdc > 0) {
            plugin.getLogger().warning(LangManager.get("neko_residue_pdc", "count", String.valueOf(removedPdc)));
        }

        // The NPC pass runs only when Citizens is usable, and applies the same keep-first rule to
        // NPCs that CitizensHook recognises.
        if (CitizensHook.isAvailable()) {
            NPC keepNpc = null;
            int removedNpc = 0;

            for (NPC npc : CitizensAPI.getNPCRegistry()) {
                if (!CitizensHook.isNekoNpc(npc)) continue;

                if (keepNpc == null) {
                    keepNpc = npc;
                } else {
                    CitizensHook.removeNpc(npc);
                    removedNpc++;
                }
            }

            if (removedNpc > 0) {
                plugin.getLogger().warning(LangManager.get("neko_residue_npc", "count", String.valueOf(removedNpc)));
            }
        }
    }

    /**
     * The tag set here is what findEntity and the cleanup methods search for, so every entity that
     * is spawned or rebound goes through this method.
     */
    private void applyCommonEntitySettings(Entity e) {
        e.customName(net.kyori.adventure.text.Component.text(this.name));
        e.setCustomNameVisible(true);
        e.setPersistent(true);
        e.setInvulnerable(true);
        e.getPersistentDataContainer().set(pdcKey, PersistentDataType.STRING, PDC_VALUE);
    }

    // =====================================================
    // 生成/绑定 Neko
    // =====================================================

    public void spawnEntity() {
        // Stops any pending wander step so it cannot steer an entity that is about to be replaced.
        stopHumanWander();
        // With no saved location or world, nothing is spawned and the current binding is left as
        // it is.
        if (location == null || location.getWorld() == null) {
            plugin.getLogger().warning(LangManager.get("neko_spawn_no_location"));
            return;
        }

        // 先尝试重新绑定已存在的旧实体（猫 / Citizens NPC实体）
        Entity old = findEntity();
        if (old != null) {
            // The old entity counts as human only if Citizens is usable and maps it to an NPC;
            // while Citizens is unusable, a leftover NPC entity is judged to be a cat.
            boolean oldIsHuman = CitizensHook.isAvailable() && CitizensHook.getNpcByEntity(old) != null;
            // When the old entity's form differs from the wanted one, it is removed, along with
            // its NPC if it has one, and the code falls through to a fresh spawn.
            if (oldIsHuman != this.form) {
                plugin.getLogger().warning(LangManager.get("neko_form_mismatch",
                    "old", oldIsHuman ? LangManager.get("neko_form_human") : LangManager.get("neko_form_cat"),
                    "now", this.form ? LangManager.get("neko_form_human") : LangManager.get("neko_form_cat")));
                if (oldIsHuman) {
                    NPC oldNpc = CitizensHook.getNpcByEntity(old);
                    if (oldNpc != null) CitizensHook.removeNpc(oldNpc);
                }
                old.remove();
                old = null;
            }
        }

        if (old != null && old.isValid()) {
            this.entity = old;

            // The human form needs the matching NPC object as well as the entity; the cat form
            // binds the entity directly.
            if (this.form) {
                NPC npc = CitizensHook.getNpcByEntity(old);
                if (npc != null) {
                    this.citizensNpc = npc;
                    plugin.getLogger().info(LangManager.get("neko_npc_bound", "uuid", String.valueOf(old.getUniqueId())));
                } else {
                    // PDC在但Citizens找不到NPC：退回重生
                    plugin.getLogger().warning(LangManager.get("neko_old_not_npc"));
                    old.remove();
                    this.entity = null;
                }
            } else {
                plugin.getLogger().info(LangManager.get("neko_old_bound", "uuid", String.valueOf(old.getUniqueId())));
            }

            // entity is null here only when a human rebind found no NPC; in that case control
            // falls through to the cleanup and spawn below.
            if (this.entity != null) {
                applyCommonEntitySettings(this.entity);
                updateMouthItem();
                startHumanWander();
                return;
            }
        }

        // 没找到旧实体：清理残留再生成
        killAllNekoEntities();

        // ===== 人形：创建 Citizens NPC，等待皮肤就绪后再绑定 =====
        if (this.form) {
            // When the Citizens plugin is absent, form is switched to false on this object and the
            // cat path below runs instead.
            if (!CitizensHook.isPluginPresent()) {
                plugin.getLogger().warning(LangManager.get("neko_citizens_missing"));
                this.form = false; // 自动降级为猫
            } else {
                // Citizens 未就绪：先延迟重试
                if (!CitizensHook.isAvailable()) {
                    plugin.getLogger().warning(LangManager.get("neko_citizens_not_ready"));
                    // Retries after 20 ticks (one second), but only if the form is still human and
                    // nothing has been bound meanwhile; each retry may schedule another until
                    // Citizens is usable.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (this.form && this.entity == null) this.spawnEntity();
                    }, 20L);
                    return;
                }

                // 用当前 skin 创建 NPC（会处理皮肤预加载过程）
                NPC npc = CitizensHook.createNpcWithSkinPreload(name, skin);
                if (npc == null) {
                    plugin.getLogger().warning(LangManager.get("neko_npc_precreate_fail"));
                    return;
                }

                // Cloned so that later changes to location do not move the delayed spawn.
                final Location finalLoc = location.clone();

                // The NPC is spawned 20 ticks later; if Citizens stopped being usable in that
                // time, the NPC is removed instead.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (!CitizensHook.isAvailable()) {
                        CitizensHook.removeNpc(npc);
                        return;
                    }
                    try {
                        npc.spawn(finalLoc);
                    } catch (Throwable t) {
                        plugin.getLogger().warning(LangManager.get("neko_npc_spawn_fail", "error", t.getMessage()));
                        CitizensHook.removeNpc(npc);
                        return;
                    }

                    // The callback receives ready as true when the skin finished loading and false
                    // when waiting ran out; both cases go on to bind the NPC.
                    CitizensHook.waitForSkinReady(npc, 100, ready -> {
                        // The callback runs later. It is dropped, and its NPC removed, if this pet
                        // is no longer the active one, or if another spawn already bound a
                        // different NPC.
                        if (Main.neko != this || (this.citizensNpc != null && this.citizensNpc != npc)) {
                            CitizensHook.removeNpc(npc);
                            return;
                        }

                        // With no entity reported for the NPC, nothing is bound and entity stays
                        // null.
                        Entity e = CitizensHook.getNpcEntity(npc);
                        if (e == null) return;

                        // The binding and the tag are applied only here, so until this callback
                        // runs, findEntity cannot see this NPC.
                        this.entity = e;
                        this.citizensNpc = npc;

                        applyCommonEntitySettings(this.entity);

                        // 再强制 teleport 一次，减少轻微偏移
                        try {
                            npc.teleport(finalLoc, org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.PLUGIN);
                        } catch (Throwable t) {
                            plugin.getLogger().warning(LangManager.get("neko_sync_pos_fail", "error", t.getMessage()));
                        }

                        updateMouthItem();
                        startHumanWander();

                        // ready=false：等待时间内皮肤未加载完成
                        plugin.getLogger().info(LangManager.get("neko_npc_ready",
                            "state", ready ? LangManager.get("neko_skin_loaded") : LangManager.get("neko_skin_timeout"),
                            "uuid", String.valueOf(e.getUniqueId())));

                    });

                }, 20L);

                // Returns while entity is still null; for the human form the binding happens only
                // in the scheduled callbacks above.
                return;
            }
        }

        // ===== 猫 =====
        LivingEntity spawned;
        try {
            spawned = (LivingEntity) location.getWorld().spawnEntity(location, org.bukkit.entity.EntityType.CAT);
        } catch (Exception e) {
            plugin.getLogger().warning(LangManager.get("neko_spawn_cat_fail", "error", e.getMessage()));
            return;
        }

        applyCommonEntitySettings(spawned);
        // Together with setPersistent, this keeps the cat from despawning when players are far
        // away.
        spawned.setRemoveWhenFarAway(false);
        spawned.setAI(true);

        // Cat 专属
        if (spawned instanceof org.bukkit.entity.Cat cat) {
            // 默认黑猫；按 registry key 解析，含非法字符时判为无效颜色
            org.bukkit.entity.Cat.Type type = org.bukkit.entity.Cat.Type.BLACK;
            if (color != null) {
                // Example: " Tabby " becomes "tabby", passes the pattern and is looked up as
                // minecraft:tabby; "red cat" fails the pattern because of the space, logs a
                // warning and stays BLACK. A key that passes but is not registered gives null and
                // stays BLACK with no warning.
                String key = color.trim().toLowerCase(java.util.Locale.ROOT);
                if (key.matches("[a-z0-9_.\\-]+")) {
                    try {
                        org.bukkit.entity.Cat.Type found = io.papermc.paper.registry.RegistryAccess.registryAccess()
                            .getRegistry(io.papermc.paper.registry.RegistryKey.CAT_VARIANT)
                            .get(NamespacedKey.minecraft(key));
                        if (found != null) type = found;
                    } catch (IllegalArgumentException ignored) {
                        plugin.getLogger().warning(LangManager.get("neko_invalid_color", "color", color));
                    }
                } else {
                    plugin.getLogger().warning(LangManager.get("neko_invalid_color", "color", color));
                }
            }
            cat.setCatType(type);
            cat.setCollarColor(org.bukkit.DyeColor.PINK);
            cat.setTamed(true);
            cat.setOwner(null);
            cat.setSitting(false);
            cat.setLyingDown(false);
            cat.setCanPickupItems(true);

            // 移除 CatAvoidEntityGoal：避免看到人类时逃跑
            Bukkit.getMobGoals().removeGoal(cat,
                com.destroystokyo.paper.entity.ai.VanillaGoal.CAT_AVOID_ENTITY);
        }

        AttributeInstance speedAttr = spawned.getAttribute(Attribute.MOVEMENT_SPEED);
        // Sets only the base movement speed; the attribute may be missing, in which case the
        // default speed stays.
        if (speedAttr != null) speedAttr.setBaseValue(0.18);

        // The cat is bound only after all setup, so the follow and mouth code never see a
        // half-configured entity.
        this.entity = spawned;

        plugin.getLogger().info(LangManager.get("neko_entity_bound", "uuid", String.valueOf(spawned.getUniqueId())));
        updateMouthItem();
        startHumanWander();
    }

    // =====================================================
    // 重建 + 坐标获取
    // =====================================================

    public void refreshEntity() {
        // removeEntity runs first so that spawnEntity cannot rebind the entity being refreshed.
        plugin.getLogger().info(LangManager.get("neko_refresh_start"));
        removeEntity();
        spawnEntity();
        // For the human form the state logged here is taken before the delayed NPC binding can
        // run.
        plugin.getLogger().info(LangManager.get("neko_refresh_done",
            "state", this.entity != null ? LangManager.get("neko_bind_success") : LangManager.get("neko_bind_fail")));
    }

    /**
     * Returns the live entity's position if it is usable. Otherwise it rebinds entity to any
     * tagged entity found, which is a side effect that leaves citizensNpc unchanged, and returns
     * that entity's position. Failing both, it returns the saved location, which may be null.
     */
    public Location getRealLocation() {
        if (isEntityUsable()) {
            return entity.getLocation();
        }
        Entity found = findEntity();
        if (found != null && found.isValid()) {
            this.entity = found;
            return found.getLocation();
        }
        plugin.getLogger().warning(LangManager.get("neko_no_entity_saved_loc"));
        return this.location;
    }

    /**
     * Stops every task and the mouth display, then removes either the NPC through CitizensHook or
     * the plain entity, never both. It leaves other tagged entities and the chunk ticket alone.
     */
    public void removeEntity() {
        stopHumanWander();
        cancelFollowStopTask();
        stopCatFollowLoop();
        removeMouthDisplay();

        if (citizensNpc != null) {
            try {
                CitizensHook.removeNpc(citizensNpc);
            } catch (Exception e) {
                plugin.getLogger().warning(LangManager.get("neko_remove_npc_fail", "error", e.getMessage()));
            }
            citizensNpc = null;
            entity = null;
            return;
        }

        if (entity != null) {
            try { entity.remove(); } catch (Exception ignored) {}
            entity = null;
        }
    }

    /**
     * Unlike removeEntity, this removes the bound entity and the NPC and then sweeps every tagged
     * entity left in the worlds.
     */
    public void removeNeko() {
        stopHumanWander();
        cancelFollowStopTask();
        stopCatFollowLoop();
        removeMouthDisplay();

        // 先移除当前已绑定的实体
        if (entity != null) {
            try { entity.remove(); } catch (Throwable ignored) {}
            entity = null;
        }
        CitizensHook.removeNpc(citizensNpc);
        citizensNpc = null;

        // 再兜底移除所有 PDC 标记的残留实体
        killAllNekoEntities();
    }

    /**
     * A human form counts as usable only with an NPC bound, so an entity rebound by
     * getRealLocation without its NPC is not usable. A cat only needs to be valid and alive.
     */
    public boolean isEntityUsable() {
        if (entity == null || !entity.isValid()) return false;
        if (form) return citizensNpc != null;
        return !entity.isDead();
    }

    // =====================================================
    // 跟随
    // =====================================================

    public void followPlayer(Player player, long timeoutMs) {
        if (!isEntityUsable()) return;
        if (player == null || !player.isOnline()) return;

        // Wandering is paused for the whole follow; stopFollow starts it again.
        stopHumanWander();

        // The thresholds compare squared block distances: 25 is 5 blocks, 200 is about 14.1 blocks
        // and 400 is 20 blocks. Example: a player 10 blocks away gives 100, so a human NPC gets a
        // navigation target instead of a teleport.
        double distance = distanceSquaredTo(player);

        if (form && citizensNpc != null) {
            // 超远距离瞬移
            if (distance >= 200) {
                // Teleports to one block off the player on both X and Z so the pet does not land
                // inside the player.
                entity.teleport(player.getLocation().clone().add(1, 0, 1));
                citizensNpc.getNavigator().cancelNavigation();
            } else if (distance > 25) {
                // 距离较远时设置目标并重试
                setCitizensTargetWithRetry(player, 3);
            } else {
                citizensNpc.getNavigator().cancelNavigation();
            }
            // Both starters do nothing while their task already exists, so calling again during a
            // follow neither adds a loop nor extends the first timeout.
            startCatFollowLoop(player);
            startFollowTimeoutOnce(timeoutMs);
            lookAtPlayer(player);
            return;
        }

        // For the cat form only entities that are Mobs can path; any other entity is left where it
        // is.
        if (entity instanceof Mob mob) {
            if (distance >= 400) {
                entity.teleport(player.getLocation().clone().add(1, 0, 1));
                mob.getPathfinder().stopPathfinding();
            } else if (distance > 25) {
                mob.getPathfinder().moveTo(player.getLocation(), 1.0);
            } else {
                mob.getPathfinder().stopPathfinding();
            }
            startCatFollowLoop(player);
            startFollowTimeoutOnce(timeoutMs);
            lookAtPlayer(player);
        }
    }

    /** A player in another world is beyond every range, so a follow teleports the neko to them. */
    private double distanceSquaredTo(Player player) {
        return entity.getWorld().equals(player.getWorld()) ? entity.getLocation().distanceSquared(player.getLocation()) : Double.MAX_VALUE;
    }

    /**
     * Ends the loop and the timeout, halts movement for whichever form is bound, then resumes
     * wandering, which only starts for a bound human NPC.
     */
    public void stopFollow() {
        stopCatFollowLoop();
        cancelFollowStopTask();

        if (form && citizensNpc != null) {
            citizensNpc.getNavigator().cancelNavigation();
        } else if (entity instanceof Mob mob) {
            mob.getPathfinder().stopPathfinding();
        }
        startHumanWander();
    }

    /**
     * 设置 navigator 目标；2 tick 后若未在导航且距离仍较远，
     * 则最多重试 retriesLeft 次。
     */
    private void setCitizensTargetWithRetry(Player player, int retriesLeft) {
        if (!isEntityUsable() || citizensNpc == null) return;
        if (player == null || !player.isOnline()) return;
        try {
            citizensNpc.getNavigator().setTarget(player, false);
        } catch (Exception e) {
            plugin.getLogger().warning(LangManager.get("neko_set_target_fail", "error", e.getMessage()));
        }
        if (retriesLeft <= 0) return;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!isEntityUsable() || citizensNpc == null) return;
            if (player == null || !player.isOnline()) return;
            if (citizensNpc.getNavigator().isNavigating()) return;
            double d = distanceSquaredTo(player);
            if (d <= 25) return;
            setCitizensTargetWithRetry(player, retriesLeft - 1);
        }, 2L);
    }

    /**
     * First runs 10 ticks after starting and then every 10 ticks, using the same distance rules as
     * followPlayer. It ends the follow itself when the entity is unusable, the player leaves, or
     * the entity is neither a bound NPC nor a Mob.
     */
    private void startCatFollowLoop(Player player) {
        if (catFollowLoopTask != null) return;

        catFollowLoopTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!isEntityUsable()) {
                stopFollow();
                return;
            }
            if (player == null || !player.isOnline()) {
                stopFollow();
                return;
            }

            double d = distanceSquaredTo(player);
            if (form && citizensNpc != null) {
                if (d >= 200) {
                    entity.teleport(player.getLocation().clone().add(1, 0, 1));
                    citizensNpc.getNavigator().cancelNavigation();
                } else if (d > 25) {
                    setCitizensTargetWithRetry(player, 3);
                } else {
                    citizensNpc.getNavigator().cancelNavigation();
                }
                return;
            }

            if (entity instanceof Mob m) {
                if (d >= 400) {
                    entity.teleport(player.getLocation().clone().add(1, 0, 1));
                    m.getPathfinder().stopPathfinding();
                } else if (d > 25) {
                    m.getPathfinder().moveTo(player.getLocation(), 1.0);
                } else {
                    m.getPathfinder().stopPathfinding();
                }
                return;
            }

            stopFollow();
        }, 10L, 10L);
    }

    private void stopCatFollowLoop() {
        if (catFollowLoopTask != null) {
            catFollowLoopTask.cancel();
            catFollowLoopTask = null;
        }
    }

    private void startFollowTimeoutOnce(long timeoutMs) {
        if (followStopTask != null) return;
        // Converts milliseconds to ticks at 50 ms per tick. Example: 3000 ms gives 60 ticks, 30 ms
        // gives 0 and is raised to 1, and any value of 0 or below also gives 1.
        long ticks = (timeoutMs <= 0) ? 1L : Math.max(1L, timeoutMs / 50L);
        followStopTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Cleared before stopFollow so that the next followPlayer can schedule a fresh
            // timeout.
            followStopTask = null;
            stopFollow();
        }, ticks);
    }

    private void cancelFollowStopTask() {
        if (followStopTask != null) {
            followStopTask.cancel();
            followStopTask = null;
        }
    }

    public void lookAtPlayer(Player player) {
        if (entity == null || player == null) return;
        if (!player.isOnline()) return;

        Location entityLoc = entity.getLocation();
        Location playerLoc = player.getLocation();

        double dx = playerLoc.getX() - entityLoc.getX();
        double dy = playerLoc.getY() - entityLoc.getY();
        double dz = playerLoc.getZ() - entityLoc.getZ();

        double distanceXZ = Math.sqrt(dx * dx + dz * dz);

        // Uses the Minecraft yaw convention, where 0 faces +Z. Example: a player at dx = 1, dz = 0
        // gives atan2(-1, 0) = -90°, which faces +X. A player above the entity (dy > 0) gives a
        // negative pitch, which means looking up.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) Math.toDegrees(Math.atan2(-dy, distanceXZ));

        entityLoc.setYaw(yaw);
        entityLoc.setPitch(pitch);

        // 转向失败时忽略
        try { entity.teleport(entityLoc); } catch (Exception ignored) {}
    }

    // =====================================================
    // 嘴部物品显示
    // =====================================================

    public void updateMouthItem() {
        // Any earlier display is removed first, so at most one exists; with no item0 or no valid
        // entity, none is created.
        removeMouthDisplay();
        if (item0 == null) return;
        if (entity == null || !entity.isValid()) return;

        // Cat：作为 passenger 挂载
        if (entity instanceof org.bukkit.entity.Cat cat) {
            // Riding as a passenger carries the display with the cat without any task; it sits
            // 0.25 above the mount point at half scale.
            mouthDisplay = cat.getWorld().spawn(cat.getLocation(), org.bukkit.entity.ItemDisplay.class, display -> {
                display.setItemStack(item0);
                display.setTransformation(mouthTransform(0f, 0.25f, 0f));
                display.setBillboard(org.bukkit.entity.Display.Billboard.FIXED);
                display.setInvulnerable(true);
                // Non-persistent, so the display is not saved with the chunk and does not outlive
                // the server run like the tagged pet does.
                display.setPersistent(false);
            });
            cat.addPassenger(mouthDisplay);
            return;
        }

        // NPC：先生成展示实体，再尝试挂载
        if (form && citizensNpc != null) {
            mouthDisplay = entity.getWorld().spawn(entity.getLocation(), org.bukkit.entity.ItemDisplay.class, display -> {
                display.setItemStack(item0);
                // 稍微前移一点，浮在嘴前（可自行调参）
                display.setTransformation(mouthTransform(0f, 0.30f, 0.12f));
                display.setBillboard(org.bukkit.entity.Display.Billboard.FIXED);
                display.setInvulnerable(true);
                display.setPersistent(false);
            });

            // 尝试mount
            try {
                entity.addPassenger(mouthDisplay);
            } catch (Exception e) {
                plugin.getLogger().warning(LangManager.get("neko_mouth_passenger_fail", "error", e.getMessage()));

                if (mouthDisplay != null && mouthDisplay.isValid()) {
                    mouthDisplay.remove();
                }
                mouthDisplay = null;

                // fallback：追踪任务跟随嘴部
                fallbackHumanMouthFollow();
            }
        }
    }

    /**
     * Applies the given offset as the translation, uses identity rotations and shrinks the item to
     * half size on every axis.
     */
    private org.bukkit.util.Transformation mouthTransform(float x, float y, float z) {
        return new org.bukkit.util.Transformation(
            new org.joml.Vector3f(x, y, z),
            new org.joml.Quaternionf(),
            new org.joml.Vector3f(0.5f, 0.5f, 0.5f),
            new org.joml.Quaternionf()
        );
    }

    /**
     * Spawns the display at the computed mouth point and moves it there every tick, since it is
     * not riding the NPC.
     */
    private void fallbackHumanMouthFollow() {
        if (entity == null || !entity.isValid()) return;
        if (!form) return;

        Location headLoc = calcHumanMouthLocation();
        if (headLoc == null || headLoc.getWorld() == null) return;

        mouthDisplay = headLoc.getWorld().spawn(headLoc, org.bukkit.entity.ItemDisplay.class, display -> {
            display.setItemStack(item0);
            display.setTransformation(mouthTransform(0f, 0f, 0f));
            display.setBillboard(org.bukkit.entity.Display.Billboard.FIXED);
            display.setInvulnerable(true);
            display.setPersistent(false);
        });

        try {
            // A one-tick teleport duration makes the per-tick moves interpolate instead of
            // jumping.
            mouthDisplay.setTeleportDuration(1);
        } catch (Throwable ignored) {
            // 接口不可用时忽略即可
        }

        mouthFollowTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // When the display is gone, the tick does nothing; the task remains until
            // removeMouthDisplay cancels it.
            if (mouthDisplay == null || !mouthDisplay.isValid()) {
                return;
            }
            if (entity == null || !entity.isValid()) {
                removeMouthDisplay();
                return;
            }
            Location loc = calcHumanMouthLocation();
            if (loc != null && loc.getWorld() != null) {
                mouthDisplay.teleport(loc);
            }
        }, 1L, 1L);
    }

    /**
     * Example: at yaw 0 the offset is dx = -sin 0 × 0.21 = 0 and dz = cos 0 × 0.21 = 0.21, so the
     * point is 0.21 toward +Z and 1.47 above the entity's feet.
     */
    private Location calcHumanMouthLocation() {
        if (entity == null) return null;
        Location loc = entity.getLocation();
        double yawRad = Math.toRadians(loc.getYaw());

        // 沿朝向前移 0.21
        double dx = -Math.sin(yawRad) * 0.21;
        double dz = Math.cos(yawRad) * 0.21;

        return loc.clone().add(dx, 1.47, dz);
    }

    /**
     * Safe to call repeatedly: it handles both the passenger display and the per-tick fallback,
     * and nulls each field it clears.
     */
    public void removeMouthDisplay() {
        if (mouthDisplay != null && mouthDisplay.isValid()) mouthDisplay.remove();
        mouthDisplay = null;

        if (mouthFollowTask != null) {
            mouthFollowTask.cancel();
            mouthFollowTask = null;
        }
    }

    // Chunk ticket
    private Chunk ticketChunk;

    /**
     * Keeps exactly one ticket, moving it when the pet's chunk changes. Because it uses
     * getRealLocation, it may rebind entity as a side effect. The plugin argument, not the field,
     * owns the ticket, so releasing needs that same plugin.
     */
    public void updateChunkTicket(JavaPlugin plugin) {
        Location loc = getRealLocation();
        if (loc == null || loc.getWorld() == null) return;

        Chunk newChunk = loc.getChunk();
        if (ticketChunk != null && !ticketChunk.equals(newChunk)) {
            ticketChunk.removePluginChunkTicket(plugin);
            ticketChunk = null;
        }
        if (ticketChunk == null) {
            newChunk.addPluginChunkTicket(plugin);
            ticketChunk = newChunk;
        }
    }

    public void releaseChunkTicket(JavaPlugin plugin) {
        if (ticketChunk != null) {
            ticketChunk.removePluginChunkTicket(plugin);
            ticketChunk = null;
        }
    }

    /**
     * Stores target as the saved location even when no entity is bound, so the next spawn happens
     * there.
     */
    @Deprecated
    public void teleportTo(Location target) {
        stopHumanWander();
        if (target == null || target.getWorld() == null) return;

        if (form && citizensNpc != null) {
            try {
                citizensNpc.teleport(target, org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.PLUGIN);
            } catch (Exception e) {
                plugin.getLogger().warning(LangManager.get("neko_teleport_fail", "error", e.getMessage()));
                if (entity != null) entity.teleport(target);
            }
        } else {
            if (entity != null) entity.teleport(target);
        }
        this.location = target;
    }


    /**
     * Shared by the wander delay, direction and distance.
     */
    private final java.util.Random wanderRnd = new java.util.Random();

    /**
     * Does nothing for the cat form, without a usable NPC, or while a step is already pending.
     */
    public void startHumanWander() {
        if (!form || citizensNpc == null) return;
        if (humanWanderTask != null) return;
        if (!isEntityUsable()) return;

        scheduleNextWander();
    }

    private void scheduleNextWander() {
        // nextInt(7) gives 0 to 6, so the wait is 2 to 8 seconds, that is 40 to 160 ticks.
        long delay = (2 + wanderRnd.nextInt(7)) * 20L;
        humanWanderTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Cleared first so that a chain ending below leaves startHumanWander free to begin a
            // new one.
            humanWanderTask = null;
            if (!form || citizensNpc == null || !isEntityUsable()) return;

            Location base = getRealLocation();
            if (base == null) {
                scheduleNextWander();
                return;
            }

            // 随机方向，距离 5-8 格
            double angle = wanderRnd.nextDouble() * Math.PI * 2.0;
            double dist = 5.0 + wanderRnd.nextDouble() * 3.0;
            Location target = base.clone().add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);

            try {
                citizensNpc.getNavigator().setTarget(target);
            } catch (Exception e) {
                plugin.getLogger().warning(LangManager.get("neko_wander_fail", "error", e.getMessage()));
            }
            // The next step is scheduled even when setting the target failed; the chain ends only
            // through the checks at the start of a step or through stopHumanWander.
            scheduleNextWander();
        }, delay);
    }

    public void stopHumanWander() {
        if (humanWanderTask != null) {
            humanWanderTask.cancel();
            humanWanderTask = null;
        }
    }

    /**
     * A request for the human form without a usable Citizens leaves the form as cat, saves and
     * returns without reloading. Every other request sets the form and then asks Main to save and
     * reload; the bound entity is not touched directly here.
     */
    public void turnNeko(boolean newForm) {
        stopHumanWander();
        if (newForm && !CitizensHook.isAvailable()) {
            plugin.getLogger().warning(LangManager.get("neko_turn_fail"));
            this.form = false;
            Main.saveNeko();
            return;
        }
        this.form = newForm;
        Main.saveNeko();
        Main.loadNeko();
    }

}

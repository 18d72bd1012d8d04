/*
 * Runs a Bukkit plugin around a single companion cat held in the static field neko, together with
 * settings held in other static fields that the modules and the command handler share. onEnable
 * calls loadNeko, which reads the configuration into those fields, builds the Neko and spawns its
 * entity. It then creates the AI client when the ai settings are complete, registers the /neko
 * command, starts Memory and the modules, and schedules an hourly save and memory cleanup.
 * saveNeko writes the fields back under the same keys that loadNeko reads. NekoChoice sends a
 * yes/no question, built from the player's affinity and recent memory, to the AI; the tpa, tpahere
 * and form subcommands act on its answer.
 */
package com.LorsaTec;

import com.LorsaTec.Memory.Memory;
import com.LorsaTec.Memory.SaveItem;
import com.LorsaTec.hook.CitizensHook;
import com.LorsaTec.module.ChatModule;
import com.LorsaTec.module.FeedModule;
import com.LorsaTec.module.MoveModule;
import com.LorsaTec.module.NekoModule;
import com.LorsaTec.module.PickupModule;
import com.LorsaTec.module.WelcomeModule;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * The plugin object is also the executor for the neko command, set in registerCommandSafely, so
 * onCommand and onTabComplete below receive its calls.
 */
public class Main extends JavaPlugin {

    /**
     * Set as the first step of onEnable; the static saveNeko and loadNeko read it through
     * getInstance, so they need onEnable to have started.
     */
    private static Main instance;

    /**
     * Filled in onEnable in a fixed order; onDisable walks the same list in the same order.
     */
    private final List<NekoModule> modules = new ArrayList<>();

    /**
     * Stays null when the ai settings are incomplete or the key is shorter than 4 characters;
     * NekoChoice then answers false without contacting anything.
     */
    public static AI ai;//AI
    public static Neko neko;//神经猫
    /**
     * API_, URL_ and MODEL_ are filled by loadNeko from ai.AI_api, ai.AI_url and ai.AI_model, and
     * are read again by the show subcommand.
     */
    public static String API_;
    public static String URL_;
    public static String MODEL_;
    public static boolean pack = false;//是否启用物品功能
    public static boolean welcome = false;//是否启用入服功能
    /**
     * Passed to Memory.init at startup and to Memory.setMemoryConfig when the name changes, and
     * written back by saveNeko.
     */
    public static String memory = "";//配置书的记忆
    /**
     * Besides being shown and saved, it gates the memory dump printed to the console in
     * NekoChoice.
     */
    public static boolean thinking = false;//是否开启debug模式

    /**
     * The order matters: loadNeko fills API_, URL_ and MODEL_ before the AI check reads them, and
     * creates neko before Memory.init and the name logging dereference it.
     */
    @Override
    public void onEnable() {

        // Must come before loadNeko, because loadNeko fetches the plugin through getInstance.
        instance = this;

        // Writes the bundled config.yml only when no file exists yet, so an existing configuration
        // is left as it is.
        saveDefaultConfig();

        // Printed line by line to the console after all modules are enabled.
        String[] art = {
                "     _---_           _---_",
                "    /     \\         /     \\",
                "   /       \\_______/       \\",
                "  |                         |",
                "  |             |           |",
                "  |          ---|---        |",
                "  |             |           |",
                "  |                         |",
                "   -_______________________-",
                "            N E K O"
        };

        // 1. 先把猫咪（神经猫）的数据载入进内存里
        loadNeko();

        // 2. 初始化钩子，有 Citizens 时延迟清理一遍遗留的假人
        CitizensHook.init();
        // The Citizens cleanup is deferred by 20 ticks and runs on the main thread; any Throwable
        // is caught, so a failure there only logs a warning.
        if (CitizensHook.isAvailable()) {
            Bukkit.getScheduler().runTaskLater(this, () -> {
                try {
                    int n = CitizensHook.removeNekoNpcs();
                    if (n > 0) getLogger().info(LangManager.get("log_citizens_removed_on_start", "count", String.valueOf(n)));
                } catch (Throwable t) {
                    getLogger().warning(LangManager.get("log_citizens_clean_fail", "error", t.getMessage()));
                }
            }, 20L);
        }

        // 3. 然后检查配置中认为它是人形，但实际没有 Citizens
        loadNeko(); // 再次加载
        // The human form is only switched off on the live object; the config keeps form true until
        // the next saveNeko writes the new value.
        if (!CitizensHook.isAvailable() && neko != null && neko.form) {
            neko.form = false;
            getLogger().warning(LangManager.get("log_citizens_not_installed"));
        }

        // 4. 检查AI是否有效
        if (API_ == null || API_.isBlank() || URL_ == null || URL_.isBlank() || MODEL_ == null || MODEL_.isBlank() || API_.length() < 4) {
            // A key shorter than 4 characters counts as not configured, the same as a blank one;
            // for example a key of "abc" leaves ai null.
            getLogger().warning(LangManager.get("log_ai_not_configured"));
            ai = null;
        } else {
            // The client is built only here; the load subcommand refreshes API_, URL_ and MODEL_
            // but does not rebuild ai, so new values reach the client on the next enable.
            ai = new AI(API_, URL_, MODEL_);
            getLogger().info(LangManager.get("log_ai_loaded"));
        }

        //5. 指令注册
        registerCommandSafely("neko");

        // loadNeko assigns neko unconditionally when it returns normally, so it is non-null here.
        getLogger().info(LangManager.get("log_memory_loading", "name", neko.name));
        // Receives the cat's name and the configured memory text; later name changes go through
        // Memory.updateNekoName.
        Memory.init(this,neko.name,memory);

        getLogger().info(LangManager.get("log_modules_loading", "name", neko.name));
        // Each module is constructed here but does nothing until its onEnable runs in the loop
        // below.
        modules.add(new WelcomeModule());
        modules.add(new ChatModule());
        modules.add(new FeedModule());
        modules.add(new PickupModule());
        modules.add(new MoveModule());

        // Modules are enabled only after Memory.init, so their onEnable runs with the memory store
        // already set up.
        for (NekoModule module : modules) {
            module.onEnable(this);
        }

        getLogger().info(LangManager.get("log_plugin_enabled"));

        // §b is the legacy aqua colour code, prefixed to every line so the console prints the art
        // in one colour.
        Bukkit.getConsoleSender().sendMessage("§b");
        for (String line : art) {
            Bukkit.getConsoleSender().sendMessage("§b" + line);
        }

        // 启动时清理一次旧记忆
        Memory.cleanup();

        //自动定时保存猫（每小时一次）
        this.getServer().getScheduler().runTaskTimer(this,() -> {
            // Runs on the main thread every 72000 ticks (20 * 60 * 60, one hour at 20 ticks per
            // second), with the first run also one hour in. Exceptions are caught and logged so
            // the repeating task keeps running.
            try {

                // A failure inside saveNeko jumps to the catch, so the cleanup is skipped for that
                // hour.
                saveNeko();

                // 定时清理模糊记忆
                Memory.cleanup();

            } catch (Exception e) {
                // Only the message is logged through the language table; the full trace follows on
                // standard error.
                getLogger().warning(LangManager.get("log_memory_clean_error", "error", e.getMessage()));
                e.printStackTrace();
            }
        },20L * 60L * 60L,20L * 60L * 60L);
    }

    /**
     * Saves first, while neko still holds its current location and items, then releases the ticket
     * and entity, and disables the modules last.
     */
    @Override
    public void onDisable() {
        // saveNeko itself logs a warning and returns when neko is null, so this call needs no
        // guard.
        saveNeko();
        Memory.saveToFile();

        // 释放 chunk ticket + 清理 NPC + KILLER
        if (neko != null) {
            neko.releaseChunkTicket(this);   // 释放强加载
            neko.removeNeko();               // 清理 NPC + KILLER
        }

        // Modules are disabled after the cat entity has been removed.
        for (NekoModule module : modules) {
            module.onDisable(this);
        }

        getLogger().info(LangManager.get("log_plugin_disabled"));
    }

    /**
     * Returns null until onEnable has run.
     */
    public static Main getInstance() {
        return instance;
    }

    /**
     * getCommand returns null when plugin.yml does not declare the command; the plugin then keeps
     * running without /neko and only logs a warning.
     */
    private void registerCommandSafely(String commandName) {

        PluginCommand command = this.getCommand(commandName);
        // 在注册前添加诊断信息
        getLogger().info(LangManager.get("log_registering_cmd", "cmd", commandName));
        // String.valueOf prints "null" when the lookup failed, which makes the missing declaration
        // visible in the log.
        getLogger().info(LangManager.get("log_register_get_command", "cmd", String.valueOf(command)));

        if (command != null) {
            command.setExecutor(this);
            getLogger().info(LangManager.get("log_register_ok", "cmd", commandName));
        } else {
            getLogger().warning(LangManager.get("log_register_undefined", "cmd", commandName));
        }
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage text. neko.use gates every
     * subcommand; save, load and cleanup also need neko.load, while tp, alter and direct form
     * switching need neko.alter. show, help, affinity, tpa and tpahere need nothing more.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, Command cmd, @NotNull String label, String @NotNull [] args) {
        if (cmd.getName().equalsIgnoreCase("neko")) {
            if(sender.hasPermission("neko.use")){
                if (args.length >= 1) {
                    // Subcommand matching is case-sensitive, unlike the command name check above,
                    // so "SHOW" reaches the default branch.
                    switch (args[0]) {
                        case "show":
                            // ========== 展示设置 ==========
                            sender.sendMessage(Component.text(LangManager.get("show_name", "value", String.valueOf(neko.name))));
                            sender.sendMessage(Component.text(LangManager.get("show_color", "value", String.valueOf(neko.color))));
                            sender.sendMessage(Component.text(LangManager.get("show_form", "value", String.valueOf(neko.form))));
                            sender.sendMessage(Component.text(LangManager.get("show_skin", "value", String.valueOf(neko.skin))));
                            sender.sendMessage(Component.text(LangManager.get("show_welcome", "value", String.valueOf(welcome))));
                            sender.sendMessage(Component.text(LangManager.get("show_thinking", "value", String.valueOf(thinking))));
                            sender.sendMessage(Component.text(LangManager.get("show_pack", "value", String.valueOf(pack))));
                            sender.sendMessage(Component.text(LangManager.get("show_memory", "value", String.valueOf(memory))));
                            sender.sendMessage(Component.text(LangManager.get("show_memory_save", "value", String.valueOf(Memory.memory_save))));
                            sender.sendMessage(Component.text(LangManager.get("show_memory_vague", "value", String.valueOf(Memory.memory_vague))));
                            sender.sendMessage(Component.text(LangManager.get("show_item", "value", NekoUtil.getItemList())));
                            sender.sendMessage(Component.text(LangManager.get("show_ticket", "value", String.valueOf(NekoUtil.getPluginChunkTicketCount(this)))));
                            // Shows at most the first 7 characters followed by dots; for example a
                            // key "abcdefghij" appears as "abcdefg......", and a key of 7
                            // characters or fewer is shown whole before the dots.
                            String keyPreview = (API_ == null || API_.isBlank()) ? LangManager.get("not_configured") : API_.substring(0, Math.min(7, API_.length())) + "......";
                            sender.sendMessage(Component.text(LangManager.get("show_ai_api", "value", keyPreview)));
                            // URL and model are shown in full, with the not_configured text when
                            // they are null or blank.
                            sender.sendMessage(Component.text(LangManager.get("show_ai_url", "value", (URL_ == null || URL_.isBlank()) ? LangManager.get("not_configured") : URL_)));
                            sender.sendMessage(Component.text(LangManager.get("show_ai_model", "value", (MODEL_ == null || MODEL_.isBlank()) ? LangManager.get("not_configured") : MODEL_)));
                            break;

                        case "save":
                            // Saving needs the same neko.load permission as load and cleanup.
                            if(sender.hasPermission("neko.load")){
                                saveNeko();
                                sender.sendMessage(Component.text(LangManager.get("save_done")));
                            }else{
                                sender.sendMessage(Component.text(LangManager.get("no_permission")));
                            }
                            return true;

                        case "load":
                            if(sender.hasPermission("neko.load")){
                                // loadNeko rebuilds the cat from the plugin's in-memory
                                // configuration (getConfig, not reloadConfig) and reloads the
                                // language file; it does not re-run Memory.init or rebuild ai.
                                loadNeko();
                                sender.sendMessage(Component.text(LangManager.get("load_done")));
                            }else{
                                sender.sendMessage(Component.text(LangManager.get("no_permission")));
                            }
                            return true;

                        case "cleanup":
                            if(sender.hasPermission("neko.load")){
                                // Runs the same memory cleanup that the hourly timer triggers.
                                Memory.cleanup();
                                sender.sendMessage(Component.text(LangManager.get("cleanup_done")));
                            }else{
                                sender.sendMessage(Component.text(LangManager.get("no_permission")));
                            }
                            return true;

                        case "tp":
                            if(sender.hasPermission("neko.alter")) {
                                // The cat's current position; it is null, or has no world, when
                                // the stored world is not loaded.
                                Location locCat = neko.getRealLocation();
                                if (locCat == null || locCat.getWorld() == null) {
                                    sender.sendMessage(Component.text(LangManager.get("no_location")));
                                    return true;
                                }

                                // A player can only teleport themselves; the console must name an
                                // online target as args[1].
                                if (sender instanceof Player player) {
                                    player.teleport(locCat);
                                    player.sendMessage(Component.text(LangManager.get("teleport_success")));
                                } else {
                                    if (args.length >= 2) {
                                        // Looks up an online player by name and yields null when
                                        // no player matches.
                                        Player target = Bukkit.getPlayer(args[1]);
                                        if (target != null && target.isOnline()) {
                                            target.teleport(locCat);
                                            target.sendMessage(Component.text(LangManager.get("teleport_success")));
                                            sender.sendMessage(Component.text(LangManager.get("teleport_other", "player", target.getName())));
                                        } else {
                                            sender.sendMessage(Component.text(LangManager.get("player_not_found")));
                                        }
                                    } else {
                                        sender.sendMessage(Component.text(LangManager.get("tp_usage")));
                                    }
                                }
                            } else {
                                sender.sendMessage(Component.text(LangManager.get("no_permission")));
                            }
                            return true;

                        case "tpahere":
                            // Only players can ask. The AI future completes off the main thread,
                            // so the callback is pushed back onto it with runTask before touching
                            // entities or locations.
                            if (sender instanceof Player player) {
                                player.sendMessage(Component.text(LangManager.get("form_asking")));

                                // agree is false whenever NekoChoice could not ask, got a blank
                                // reply or failed, so those cases show the refusal message.
                                NekoChoice(player, LangManager.get("choice_q_tpahere")).thenAccept(agree -> Bukkit.getScheduler().runTask(this, () -> {
                                    if (agree) {
                                        player.sendMessage(Component.text(LangManager.get("form_agree", "neko", neko.name)));
                                        // The cat is placed 0.2 blocks off on each axis; a player
                                        // at (10, 64, 10) sends it to (10.2, 64.2, 10.2). clone
                                        // keeps the player's own location object unchanged.
                                        Location target = player.getLocation().clone().add(0.2,0.2,0.2);
                                        if (target.getWorld() != null) {
                                            neko.entity.teleport(target);
                                            // The stored location is updated along with the
                                            // entity, so the next save records the new spot.
                                            neko.location = target;
                                            player.sendMessage(Component.text(LangManager.get("teleport_neko_success")));
                                        } else {
                                            player.sendMessage(Component.text(LangManager.get("neko_missing")));
                                        }
                                    } else {
                                        player.sendMessage(Component.text(LangManager.get("form_refuse", "neko", neko.name)));
                                    }
                                }));
                            } else {
                                sender.sendMessage(Component.text(LangManager.get("tpa_not_player")));
                            }
                            return true;

                        case "tpa":
                            if (sender instanceof Player player) {
                                player.sendMessage(Component.text(LangManager.get("form_asking")));

                                // Mirror of tpahere: the player goes to the cat instead, and the
                                // cat's location is read only when the answer arrives.
                                NekoChoice(player, LangManager.get("choice_q_tpa")).thenAccept(agree -> Bukkit.getScheduler().runTask(this, () -> {
                                    if (agree) {
                                        player.sendMessage(Component.text(LangManager.get("form_agree", "neko", neko.name)));
                                        // Read at answer time, so a cat that moved during the AI
                                        // call is still found at its latest position.
                                        Location target = neko.getRealLocation();
                                        if (target != null && target.getWorld() != null) {
                                            player.teleport(target);
                                            player.sendMessage(Component.text(LangManager.get("teleport_success")));
                                        } else {
                                            player.sendMessage(Component.text(LangManager.get("neko_missing")));
                                        }
                                    } else {
                                        player.sendMessage(Component.text(LangManager.get("form_refuse", "neko", neko.name)));
                                    }
                                }));
                            } else {
                                sender.sendMessage(Component.text(LangManager.get("tpa_not_player")));
                            }
                            return true;

                        case "affinity":
                            if (sender instanceof Player player) {
                                // The entry is keyed by the sender's name; a player's first query
                                // only creates it with 0, and a later query shows that 0.
                                if (neko.AffinityMAP.containsKey(sender.getName())) {
                                    player.sendMessage(Component.text(LangManager.get("affinity_result", "player", player.getName(), "value", String.valueOf(neko.AffinityMAP.get(player.getName())))));
                                } else {
                                    player.sendMessage(Component.text(LangManager.get("affinity_no_data")));
                                    player.sendMessage(Component.text(LangManager.get("affinity_creating")));
                                    // The new entry reaches the config only on the next saveNeko.
                                    neko.AffinityMAP.put(sender.getName(), 0);
                                }
                            } else {
                                sender.sendMessage(Component.text(LangManager.get("only_player")));
                            }
                            break;

                        // Needs exactly two arguments, with args[1] literally "true" or "false".
                        // Holders of neko.alter switch immediately; anyone else has the AI decide,
                        // and a console without neko.alter gets only the asking message.
                        case "form":
                            // 玩家可用的“拟人化开关”。
                            if (args.length == 2) {
                                boolean f;
                                if (args[1].equals("true")) {
                                    f = true;
                                } else if (args[1].equals("false")) {
                                    f = false;
                                }else {
                                    // break leaves the subcommand switch and ends at the final
                                    // return true without changing the form.
                                    sender.sendMessage(Component.text(LangManager.get("input_boolean")));
                                    break;
                                }
                                if(sender.hasPermission("neko.alter")){
                                    sender.sendMessage(Component.text(LangManager.get("form_permission_switch")));
                                    neko.turnNeko(f);
                                    sender.sendMessage(Component.text(LangManager.get("form_success")));
                                }else {
                                    sender.sendMessage(Component.text(LangManager.get("form_asking")));
                                    if (sender instanceof Player player) {
                                        NekoChoice(player, LangManager.get("choice_q_form")).thenAccept(agree -> Bukkit.getScheduler().runTask(this, () -> {
                                            if (agree) {
                                                // f is assigned once on every path above, so the
                                                // lambda can capture it.
                                                neko.turnNeko(f);
                                                player.sendMessage(Component.text(LangManager.get("form_success")));
                                            } else {
                                                player.sendMessage(Component.text(LangManager.get("form_refuse", "neko", neko.name)));
                                            }
                                        }));
                                    }
                                }
                            } else {
                                sender.sendMessage(Component.text(LangManager.get("form_usage")));
                            }
                            break;

                        case "alter":
                                // Every recognised or unknown key below ends in saveNeko and a
                                // wander restart 10 ticks later, including when the value was
                                // rejected. With fewer than 3 arguments, wandering is neither
                                // stopped nor restarted.
                                if(sender.hasPermission("neko.alter")){
                                    if (args.length >= 3) {
                                        // 修改前先停止移动
                                        neko.stopHumanWander();
                                        switch (args[1]) {
                                            case "name":
                                                // A new name is pushed to Memory and the memory
                                                // config is re-applied before the entity is rebuilt
                                                // with the new name.
                                                neko.name = args[2];
                                                Memory.updateNekoName(args[2]);
                                                Memory.setMemoryConfig(memory);
                                                neko.refreshEntity();
                                                break;
                                            case "info":
                                                neko.info = args[2];
                                                // Only the stored text changes; no entity refresh is
                                                // needed for info.
                                                sender.sendMessage(LangManager.get("alter_success"));
                                                break;
                                            case "skin":
                                                neko.skin = args[2];
                                                // The entity is rebuilt only in human form, since
                                                // the skin takes effect only there.
                                                if(neko.form)neko.refreshEntity();
                                                sender.sendMessage(Component.text(LangManager.get("alter_skin_set", "skin", args[2])));
                                                break;
                                            case "welcome":
                                                if(args[2].equals("true")) {
                                                    welcome = true;
                                                    sender.sendMessage(LangManager.get("alter_success"));
                                                }else if (args[2].equals("false")){
                                                    welcome = false;
                                                    sender.sendMessage(LangManager.get("alter_success"));
                                                }else{
                                                    sender.sendMessage(Component.text(LangManager.get("input_boolean")));
                                                }
                                                break;
                                            case "thinking":
                                                if(args[2].equals("true")) {
                                                    thinking = true;
                                                    sender.sendMessage(LangManager.get("alter_success"));
                                                }else if (args[2].equals("false")){
                                                    thinking = false;
                                                    sender.sendMessage(LangManager.get("alter_success"));
                                                }else{
                                                    sender.sendMessage(Component.text(LangManager.get("input_boolean")));
                                                }
                                                break;
                                            case "color":
                                                neko.color = args[2];
                                                // Unlike skin, a colour change always rebuilds the
                                                // entity, whatever the form.
                                                neko.refreshEntity();
                                                break;

                                            case "pack":
                                                // Only the flag changes here; loadNeko reads the
                                                // item slots from the config only while pack is
                                                // true, so the slots follow the flag from the next
                                                // load.
                                                if(args[2].equals("true")){
                                                    pack = true;
                                                    sender.sendMessage(LangManager.get("alter_success"));
                                                }else if(args[2].equals("false")){
                                                    pack = false;
                                                    sender.sendMessage(LangManager.get("alter_success"));
                                                }else {
                                                    sender.sendMessage(Component.text(LangManager.get("input_boolean")));
                                                }
                                                break;

                                            case "item":
                                                // The pattern variable binds player for the rest of
                                                // this case, which reads the main hand.
                                                if (!(sender instanceof Player player)) {
                                                    sender.sendMessage(Component.text(LangManager.get("only_player")));
                                                    break;
                                                }

                                                int slot;
                                                try {
                                                    // Non-numeric input and numbers outside 0 to 2 both
                                                    // produce the slot_invalid message and change
                                                    // nothing.
                                                    slot = Integer.parseInt(args[2]);
                                                } catch (NumberFormatException e) {
                                                    sender.sendMessage(Component.text(LangManager.get("slot_invalid")));
                                                    break;
                                                }

                                                if (slot < 0 || slot > 2) {
                                                    sender.sendMessage(Component.text(LangManager.get("slot_invalid")));
                                                    break;
                                                }

                                                // 允许玩家手里拿空气：把槽位设为 null
                                                ItemStack hand = player.getInventory().getItemInMainHand();
                                                // An empty hand clears the slot; otherwise a copy is
                                                // stored, so the player's own stack is not shared
                                                // with the cat.
                                                ItemStack value = (hand == null || hand.getType() == Material.AIR) ? null : hand.clone();

                                                // slot0 的数量恒定为 1
                                                if (value != null && slot == 0) value.setAmount(1);

                                                switch (slot) {
                                                    case 0 -> neko.item0 = value;
                                                    case 1 -> neko.item1 = value;
                                                    case 2 -> neko.item2 = value;
                                                }

                                                // The held item is refreshed and saved at once; the
                                                // save after the switch writes the same data again.
                                                neko.updateMouthItem();
                                                saveNeko();

                                                if (value == null) {
                                                    sender.sendMessage(Component.text(LangManager.get("slot_cleared", "slot", String.valueOf(slot))));
                                                } else {
                                                    sender.sendMessage(Component.text(LangManager.get("slot_set", "slot", String.valueOf(slot), "item", value.getType().name())));
                                                }
                                                break;

                                            case "affinity":
                                                // Only players that already have an entry can be
                                                // changed; "+5" adds 5, "-5" subtracts 5, and a bare
                                                // "5" sets the value. From 10, "+5" gives 15 and
                                                // "-3" gives 7.
                                                if(args.length >= 4) {
                                                    if (neko.AffinityMAP.containsKey(args[2])) {
                                                        if (args[3].charAt(0) == '+') {
                                                            try {
                                                                int i = Integer.parseInt(args[3].substring(1));
                                                                // containsKey was checked above, so v is never null
                                                                // inside compute.
                                                                neko.AffinityMAP.compute(args[2], (k, v) -> v + i);
                                                            } catch (NumberFormatException e) {
                                                                sender.sendMessage(LangManager.get("input_number"));
                                                            }
                                                        }else if (args[3].charAt(0) == '-') {
                                                            try {
                                                                int i = Integer.parseInt(args[3].substring(1));
                                                                neko.AffinityMAP.compute(args[2], (k, v) -> v - i);
                                                            } catch (NumberFormatException e) {
                                                                sender.sendMessage(LangManager.get("input_number"));
                                                            }
                                                        }else{
                                                            try {
                                                                int i = Integer.parseInt(args[3]);
                                                                neko.AffinityMAP.put(args[2],i);
                                                            } catch (NumberFormatException e) {
                                                                sender.sendMessage(LangManager.get("input_number"));
                                                            }
                                                        }
                                                        // The current value is echoed even after a parse
                                                        // error, showing the unchanged number.
                                                        sender.sendMessage(args[2] + ": "+ neko.AffinityMAP.get(args[2]));
                                                    }else {
                                                        sender.sendMessage(LangManager.get("no_such_player"));
                                                    }
                                                }else{
                                                    sender.sendMessage(LangManager.get("alter_affinity_usage"));
                                                }
                                                break;

                                            // An unknown key still falls through to the save and
                                            // the wander restart below.
                                            default:
                                                sender.sendMessage(Component.text(LangManager.get("unknown_key")));
                                        }
                                        // Persists whichever field changed; this runs for every
                                        // key, including ones that only reported an error.
                                        saveNeko();
                                        // 修改提交后 10tick（0.5s）再继续移动
                                        Bukkit.getScheduler().runTaskLater(this, () -> neko.startHumanWander(), 10L);
                                        return true;
                                    } else {
                                        // Reached when alter has fewer than 3 arguments.
                                        sender.sendMessage(Component.text(LangManager.get("alter_usage")));
                                    }
                                }else {
                                    sender.sendMessage(Component.text(LangManager.get("no_permission")));
                                }
                                break;

                        case "help":
                            sender.sendMessage(Component.text(LangManager.get("help_chat_hint")));
                            sender.sendMessage(Component.text(LangManager.get("help_affinity")));
                            sender.sendMessage(Component.text(LangManager.get("help_show")));
                            sender.sendMessage(Component.text(LangManager.get("help_form")));
                            sender.sendMessage(Component.text(LangManager.get("help_alter")));
                            sender.sendMessage(Component.text(LangManager.get("help_tpa")));
                            sender.sendMessage(Component.text(LangManager.get("help_tpahere")));
                            sender.sendMessage(Component.text(LangManager.get("help_tp")));
                            sender.sendMessage(Component.text(LangManager.get("help_cleanup")));
                            sender.sendMessage(Component.text(LangManager.get("help_save")));
                            sender.sendMessage(Component.text(LangManager.get("help_load")));
                            break;

                        // Returns at once, like the other early returns; the outcome matches the
                        // final return true.
                        default:
                            sender.sendMessage(Component.text(LangManager.get("unknown_command")));
                            return true;
                    }
                } else{
                    // /neko with no arguments only gets this reply.
                    sender.sendMessage(Component.text(LangManager.get("question_meow")));
                }
            }else{
                sender.sendMessage(Component.text(LangManager.get("no_permission")));
            }
        }

        // Also reached when the command name does not match, so the handler never reports a usage
        // failure.
        return true;
    }

    /**
     * Offers the subcommand names for the first argument and the alter keys for the second, both
     * as fixed lists that ignore what has been typed; every other position gets an empty list.
     */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, Command cmd, @NotNull String alias, String @NotNull [] args) {
        List<String> completions = new ArrayList<>();

        if (cmd.getName().equalsIgnoreCase("neko")) {
            if (args.length == 1) {
                completions.add("affinity");
                completions.add("alter");
                completions.add("show");
                completions.add("form");
                completions.add("tpa");
                completions.add("tpahere");
                completions.add("save");
                completions.add("load");
                completions.add("cleanup");
                completions.add("game");
                completions.add("help");
            } else if (args.length == 2 && args[0].equalsIgnoreCase("alter")) {
                completions.add("name");
                completions.add("color");
                completions.add("info");
                completions.add("skin");
                completions.add("welcome");
                completions.add("thinking");
                completions.add("pack");
                completions.add("memory");
                completions.add("memory_save");
                completions.add("memory_vague");
                completions.add("item");
                completions.add("affinity");
            }
        }
        return completions;
    }

    /**
     * Static and reached through getInstance(). It runs on the main thread, from commands and from
     * the hourly timer. Writes every setting back under the keys that loadNeko reads.
     */
    public static void saveNeko(){
        // Needs onEnable to have run; before that getInstance returns null.
        Main plugin = Main.getInstance();

        // Without a cat nothing is written and the config file is left untouched.
        if(neko == null) {
            plugin.getLogger().warning(LangManager.get("log_neko_missing"));
            return;
        }

        // Every key here matches one that loadNeko reads, so a save followed by a load restores
        // the same settings.
        plugin.getConfig().set("name", neko.name);
        plugin.getConfig().set("color", neko.color);
        plugin.getConfig().set("info", neko.info);
        plugin.getConfig().set("form", neko.form);
        plugin.getConfig().set("skin", neko.skin);
        plugin.getConfig().set("welcome", welcome);
        plugin.getConfig().set("thinking", thinking);
        plugin.getConfig().set("pack", pack);
        plugin.getConfig().set("memory", memory);//配置书上的memory
        plugin.getConfig().set("memory_save", Memory.memory_save);//保存多少天的记忆
        plugin.getConfig().set("memory_vague", Memory.memory_vague);//多少天前的记忆会模糊
        // Stored as a serialised Bukkit Location, which loadNeko reads back with getLocation.
        plugin.getConfig().set("location", neko.getRealLocation());//位置
        // An empty slot holds null, and setting a config path to null removes that key, so cleared
        // slots disappear from the file. With pack off the slots start empty, and this writes
        // those empty slots back.
        plugin.getConfig().set("item.item0", neko.item0);
        plugin.getConfig().set("item.item1", neko.item1);
        plugin.getConfig().set("item.item2", neko.item2);

        // 清空旧的好感度数据
        plugin.getConfig().set("affinity", null);

        // 保存新的好感度
        for (Map.Entry<String, Integer> entry : neko.AffinityMAP.entrySet()) {
            // The affinity section is rebuilt from the map after being cleared, so players removed
            // from the map also leave the config.
            plugin.getConfig().set("affinity." + entry.getKey(), entry.getValue());
        }

        plugin.getLogger().info(LangManager.get("log_save_affinity", "count", String.valueOf(neko.AffinityMAP.size())));
        // The cat's memory is saved before the config file is written.
        neko.saveMemory();
        // The only step in this method that writes config.yml to disk; the earlier set calls
        // change only the in-memory copy.
        plugin.saveConfig();
    }

    /**
     * Used at startup and by the load subcommand. It reloads the language table, tears down any
     * existing cat, reads every setting from the in-memory configuration, builds a new Neko,
     * removes leftover cat entities and Citizens NPCs, then claims the chunk ticket and spawns the
     * entity.
     */
    public static void loadNeko() {
        Main plugin = Main.getInstance();

        // Loaded first so that every log line below uses the current language file.
        LangManager.load(plugin);

        // 清理旧的 NPC
        if (neko != null) {
            // The old cat's chunk ticket and entity are released before the reference is cleared,
            // so a reload leaves neither behind.
            neko.releaseChunkTicket(plugin);
            neko.removeNeko();
            neko = null;  // 清空旧引用
        }

        // 读取配置
        String name = plugin.getConfig().getString("name");
        String color = plugin.getConfig().getString("color");
        String info = plugin.getConfig().getString("info");
        // Bukkit returns false for a missing boolean key and 0 for a missing int key, so a config
        // without memory_save or memory_vague sets both to 0.
        boolean form = plugin.getConfig().getBoolean("form");
        String skin = plugin.getConfig().getString("skin");
        welcome = plugin.getConfig().getBoolean("welcome");
        thinking = plugin.getConfig().getBoolean("thinking");
        pack = plugin.getConfig().getBoolean("pack");
        memory = plugin.getConfig().getString("memory");
        int memory_save = plugin.getConfig().getInt("memory_save");
        int memory_vague = plugin.getConfig().getInt("memory_vague");
        // The three AI settings live under the ai section; a missing key leaves the field null,
        // which onEnable treats as not configured.
        API_ = plugin.getConfig().getString("ai.AI_api");
        URL_ = plugin.getConfig().getString("ai.AI_url");
        MODEL_ = plugin.getConfig().getString("ai.AI_model");

        // getLocation returns null for a missing key, and a location whose world is not loaded has
        // a null world.
        Location location = plugin.getConfig().getLocation("location");
        // Either case falls back to the spawn point of the first loaded world.
        if(location == null || location.getWorld() == null)location = Bukkit.getWorlds().get(0).getSpawnLocation();

        // A concurrent map, because affinity is read and written from commands and AI callbacks.
        Map<String, Integer> aff = new ConcurrentHashMap<>();
        // Only direct children of affinity are read, and getInt yields 0 for a value that is not a
        // number.
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("affinity");
        if (section == null) {
            plugin.getLogger().info(LangManager.get("log_affinity_no_data"));
        } else {
            for (String key : section.getKeys(false)) {
                aff.put(key, section.getInt(key));
            }
        }

        // The retention settings are pushed into Memory's static fields here, so a reload takes
        // effect for later cleanups.
        Memory.memory_vague = memory_vague;
        Memory.memory_save = memory_save;

        // The values are logged exactly as read, with null shown as "null".
        plugin.getLogger().info(LangManager.get("log_load_config_header"));
        plugin.getLogger().info(LangManager.get("log_load_name", "value", String.valueOf(name)));
        plugin.getLogger().info(LangManager.get("log_load_color", "value", String.valueOf(color)));
        plugin.getLogger().info(LangManager.get("log_load_info", "value", String.valueOf(info)));
        plugin.getLogger().info(LangManager.get("log_load_form", "value", String.valueOf(form)));
        plugin.getLogger().info(LangManager.get("log_load_skin", "value", String.valueOf(skin)));
        plugin.getLogger().info(LangManager.get("log_load_welcome", "value", String.valueOf(welcome)));
        plugin.getLogger().info(LangManager.get("log_load_thinking", "value", String.valueOf(thinking)));
        plugin.getLogger().info(LangManager.get("log_load_memory", "value", String.valueOf(memory)));
        plugin.getLogger().info(LangManager.get("log_load_pack", "value", String.valueOf(pack)));
        plugin.getLogger().info(LangManager.get("log_load_memory_save", "value", String.valueOf(memory_save)));
        plugin.getLogger().info(LangManager.get("log_load_memory_vague", "value", String.valueOf(memory_vague)));

        // Item slots are read only while pack is true; otherwise the cat starts with all three
        // slots empty.
        if(pack){
            ItemStack item0 = plugin.getConfig().getItemStack("item.item0");
            ItemStack item1 = plugin.getConfig().getItemStack("item.item1");
            ItemStack item2 = plugin.getConfig().getItemStack("item.item2");
            neko = new Neko(plugin, name, color, info, form, skin, aff, location, item0, item1, item2);
        }else{
            neko = new Neko(plugin, name, color, info, form, skin, aff, location, null, null, null);
        }

        // Logs the number of affinity entries the new cat started with.
        plugin.getLogger().info(LangManager.get("log_load_affinity", "count", String.valueOf(neko.AffinityMAP.size())));
        // The cat's memory is saved right after construction.
        neko.saveMemory();

        // Cat entities are removed before the new one spawns, so a reload does not leave
        // duplicates.
        neko.killAllNekoEntities();

        // 再 Citizens 兜底一次
        if (CitizensHook.isAvailable()) {
            // Any Throwable from the Citizens cleanup is caught, so a failure there does not stop
            // the spawn below.
            try {
                int n = CitizensHook.removeNekoNpcs();
                if (n > 0) plugin.getLogger().info(LangManager.get("log_clean_citizens_load", "count", String.valueOf(n)));
            } catch (Throwable t) {
                plugin.getLogger().warning(LangManager.get("log_clean_citizens_load_fail", "error", t.getMessage()));
            }
        }

        neko.updateChunkTicket(plugin); // 先确保目标位置所在区块已 ticket

        // 再生成实体
        neko.spawnEntity();
    }

    /**
     * Completes with false when the cat, the AI client or local memory is not ready, when the
     * reply is blank, or when anything throws; otherwise with whether the trimmed reply,
     * upper-cased, starts with Y. For example " yes." becomes "YES." and gives true, while "No"
     * gives false.
     */
    public CompletableFuture<Boolean> NekoChoice(Player player, String q) {
        // A completed future keeps the callers' thenAccept path working, so they report a refusal
        // instead of waiting.
        if (neko == null || ai == null) {
            getLogger().warning(LangManager.get("log_choice_not_ready"));
            return CompletableFuture.completedFuture(false);
        }
        // 只有非远程模式下，才要求memoryYML已初始化
        if (!Memory.isRemote() && Memory.memoryYML == null) {
            getLogger().warning(LangManager.get("log_choice_memory_not_ready"));
            return CompletableFuture.completedFuture(false);
        }

        final String playerName = player.getName();
        // Read before the entry is created; a player without one gets 0 in both the prompt and the
        // map.
        final int aff = neko.AffinityMAP.getOrDefault(playerName, 0);
        if (!neko.AffinityMAP.containsKey(playerName)) {
            neko.AffinityMAP.put(playerName, 0);
        }

        // === 构建 memory（仅取最近8分钟） ===
        StringBuilder saveText = new StringBuilder();
        saveText.append(LangManager.get("mem_affinity_current", "player", playerName, "aff", String.valueOf(aff))).append("\n");
        // 写入今天+近期的记忆
        final String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/M/d"));
        final List<SaveItem> todayItems = Memory.query(today);
        List<SaveItem> recentItems = new ArrayList<>();
        final LocalDateTime now = LocalDateTime.now();
        for (SaveItem item : todayItems) {
            try {
                // Each time is expected as year/month/day/hour/minute; fewer than five parts or a
                // non-number throws and the item is skipped by the catch below.
                String[] parts = item.time().split("/");
                int y = Integer.parseInt(parts[0]);
                int mo = Integer.parseInt(parts[1]);
                int d = Integer.parseInt(parts[2]);
                int h = Integer.parseInt(parts[3]);
                int mi = Integer.parseInt(parts[4]);

                LocalDateTime itemTime = LocalDateTime.of(y, mo, d, h, mi);
                // Only whole minutes count. An item stamped at minute 3 of an hour and read at
                // minute 11 of the same hour differs by 8 and is kept; one stamped at minute 2
                // differs by 9 and is dropped. A time in the future gives a negative difference
                // and is kept.
                long minutesDiff = ChronoUnit.MINUTES.between(itemTime, now);

                // 只取今天最近8分钟的记忆
                if (minutesDiff <= 8) {
                    recentItems.add(item);
                }
            } catch (Exception e) {
                // 时间格式错误，跳过
            }
        }
        // Sorted by the raw time string, which is text order rather than numeric order.
        recentItems.sort(Comparator.comparing(SaveItem::time));
        // At most the latest 30 entries of the sorted list go into the prompt.
        if (recentItems.size() > 30) {
            // subList is a view over the sorted list and is only read afterwards.
            recentItems = recentItems.subList(recentItems.size() - 30, recentItems.size());
        }
        // An explicit "no recent memory" line is added so the prompt never has an empty memory
        // section.
        if (recentItems.isEmpty()) saveText.append(LangManager.get("mem_recent_none")).append("\n");
        for (SaveItem item : recentItems) {
            // Each line carries the time, the player's message, the cat's name and the stored
            // reply.
            saveText.append(LangManager.get("mem_line", "time", item.time(), "player", item.player(), "msg", item.message(), "neko", neko.name, "reply", item.reply())).append("\n");
        }

        // The full memory text goes to the console only while thinking is on.
        if(thinking) Bukkit.getConsoleSender().sendMessage(LangManager.get("debug_memory", "content", saveText.toString()));

        // === 进入异步流：调用 AI，再回主线程写记忆 ===
        return ai.chatAsync(
                LangManager.get("prompt_choice", "player", playerName, "q", q, "save", saveText.toString())
        ).thenApply(reply -> {
            // Runs on the thread that completes the AI future, not the main thread; a null or
            // blank reply counts as no.
            if (reply == null || reply.isBlank()) return false;

            // Upper-cased so that a reply starting with a lower-case y also counts as yes.
            final String cleaned = reply.trim().toUpperCase();

            // The raw reply is printed on every call, whether or not thinking is on.
            Bukkit.getConsoleSender().sendMessage(LangManager.get("debug_reply", "content", reply));

            // 回到主线程写记忆，避免并发/线程安全问题
            Bukkit.getScheduler().runTask(Main.getInstance(),
                    () -> Memory.add(
                            playerName,
                            LangManager.get("mem_choice_request", "player", playerName, "q", q),
                            reply,
                            0
                    ));

            // The memory entry above is queued for the main thread before this returns, so it is
            // written even when the answer is no.
            return cleaned.startsWith("Y");
        }).exceptionally(ex -> {
            // Any exception from the AI call or from the mapping above ends here; its trace is
            // printed and the future completes with false.
            ex.printStackTrace();
            return false;
        });
    }

}

/*
 * Reacts to chat messages that begin with "@" plus the cat's name. NekoAsk builds a memory text
 * from today's saved records and runs two chained AI requests, one for a memory summary and one
 * for the reply. It then broadcasts the reply and starts two further independent AI requests: an
 * affinity score and an item gift. Every fifth mention queues orderItem, which asks the AI whether
 * to move one item from slot 1 or 2 into the mouth slot item0. AI callbacks hop back to the main
 * thread with runTask before they touch Bukkit, Main.neko's item slots or its affinity map. Item
 * changes end with Main.saveNeko.
 */
package com.LorsaTec.module;

import com.LorsaTec.LangManager;
import com.LorsaTec.Main;
import com.LorsaTec.Memory.Memory;
import com.LorsaTec.Memory.SaveItem;
import com.LorsaTec.NekoUtil;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

/**
 * onEnable registers this instance as the chat listener, which is the only path into onPlayerChat
 * and therefore into NekoAsk and orderItem from chat.
 */
public class ChatModule implements NekoModule, Listener {

    @Override
    public void onEnable(Main plugin) {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info(LangManager.get("log_module_chat_started"));
    }

    @Override
    public void onDisable(Main plugin) {
        plugin.getLogger().info(LangManager.get("log_module_chat_stopped"));
    }
    // 统计 @猫娘 的消息次数，满 ORDER_NUM 次触发一次整理函数
    private final AtomicInteger COUNT = new AtomicInteger(0);
    /**
     * Each module instance keeps its own counter, which cycles through 0 to ORDER_NUM-1.
     */
    private static final int ORDER_NUM = 5;

    @EventHandler
    public void onPlayerChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // Serializing to plain text drops formatting, so the prefix test below compares only the
        // visible text.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        if (Main.neko == null) return;
        // The prefix test is case-sensitive and has no trimming. With a name of Mimi, "@Mimi hi"
        // matches and "@mimi hi" does not. The whole message, prefix included, is passed to
        // NekoAsk.
        if (message.startsWith("@" + Main.neko.name)) {
            NekoAsk(player, message);
            // Every fifth mention resets the counter and queues orderItem on the main thread.
            // Mentions 1 to 4 only count, and the 5th triggers the reorder.
            // Counting and the reset are one atomic step, so of two mentions at once only one
            // triggers it.
            if (COUNT.updateAndGet(c -> c + 1 >= ORDER_NUM ? 0 : c + 1) == 0) {
                Bukkit.getScheduler().runTask(Main.getInstance(), ChatModule::orderItem);
            }
            // Printed on every mention and shows the value after the update, so the mention that
            // triggers a reorder prints 0.
            Bukkit.getConsoleSender().sendMessage("§a[COUNT] " + COUNT);
        }
    }

    /**
     * Can be reached from the async chat thread. In that case it reschedules itself onto the main
     * thread and returns, so the body below only ever runs on the main thread.
     */
    public void NekoAsk(Player player, String message) {
        if (Main.neko == null || Main.ai == null) {
            Main.getInstance().getLogger().warning(LangManager.get("log_nekoask_not_ready"));
            return;
        }

        // 如果不在主线程，切换到主线程
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(Main.getInstance(), () -> NekoAsk(player, message));
            return;
        }

        // A loaded memory file is required only for local storage; remote memory skips this check.
        if (!Memory.isRemote() && Memory.memoryYML == null) {
            Main.getInstance().getLogger().warning(LangManager.get("log_nekoask_memory_not_ready"));
            return;
        }

        String playerName = player.getName();
        StringBuilder saveText = new StringBuilder();

        // 只获取今天的对话用于记忆注入
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/M/d"));
        List<SaveItem> todayItems = Memory.query(today);
        // Uses at most 20 of today's records for this player, and below at most 15 vague notes.
        List<SaveItem> playerItems = NekoUtil.getSaveItems(todayItems, playerName, 20);
        for (SaveItem item : playerItems) {
            saveText.append(LangManager.get(
                "mem_line",
                "time", item.time(),
                "player", item.player(),
                "msg", item.message(),
                "neko", Main.neko.name,
                "reply", item.reply()
            )).append("\n");
        }

        StringBuilder vagueText = new StringBuilder();
        List<String> playerVague = NekoUtil.getVagueItems(playerName, 15);
        for (String v : playerVague) {
            vagueText.append(v).append("\n");
        }

        // 使用 mem_recent_header 和 mem_vague_header
        String memory_text = LangManager.get("mem_recent_header") + "\n" + saveText + LangManager.get("mem_vague_header") + "\n" + vagueText;

        if (Main.thinking) {
            Bukkit.getConsoleSender().sendMessage(LangManager.get("debug_memory", "content", memory_text));
        }

        // 第一条消息：提取记忆
        Main.ai.chatAsync(LangManager.get(
                "prompt_memory_extract",
                "player", playerName, "msg", message, "memory", memory_text
        )).thenAccept(memoryReply -> {
            // A null or blank summary is replaced by mem_no_special, so the reply prompt always
            // carries some memory text. The debug line below still shows the raw reply.
            String memorySummary = (memoryReply != null && !memoryReply.isBlank()) ? memoryReply : LangManager.get("mem_no_special");
            if (Main.thinking) {
                Bukkit.getConsoleSender().sendMessage(LangManager.get("debug_memory_system", "content", memoryReply));
            }

            // 第二条消息：生成回复
            Main.ai.chatAsync(LangManager.get(
                    "prompt_reply",
                    "player", playerName, "msg", message, "name", Main.neko.name, "info", Main.neko.info,"items", NekoUtil.getItemList(), "memory", memorySummary
            )).thenAccept(reply -> Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
                if (reply != null && !reply.isBlank()) {
                    Bukkit.getServer().broadcast(Component.text(LangManager.get("chat_prefix", "neko", Main.neko.name) + reply));
                    // Both calls start their own AI requests, and neither waits for the other.
                    // giveItem reads the affinity map now, before if_affinity's update, which only
                    // lands in a later main-thread task.
                    if_affinity(player, message, reply);
                    giveItem(player, message, reply);
                } else {
                    Bukkit.getConsoleSender().sendMessage(LangManager.get("chat_ai_empty", "neko", Main.neko.name));
                }
            })).exceptionally(ex -> {
                ex.printStackTrace();
                Bukkit.getScheduler().runTask(Main.getInstance(), () ->
                        Main.getInstance().getLogger().warning(LangManager.get("chat_ai_failed", "neko", Main.neko.name)));
                return null;
            });

        }).exceptionally(ex -> {
            ex.printStackTrace();
            Bukkit.getScheduler().runTask(Main.getInstance(), () ->
                    Bukkit.getServer().broadcast(Component.text(LangManager.get("chat_memory_failed", "neko", Main.neko.name))));
            return null;
        });
    }
    /**
     * Asks the AI to rate one exchange as 1, 0 or -1, adds that to the player's affinity and
     * records the exchange in memory.
     */
    void if_affinity(Player player,String msg,String rep){
        Main.ai.chatAsync(LangManager.get(
                "prompt_affinity",
                "msg", msg, "rep", rep
        )).thenAccept(reply -> Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
            int aff=0;
            // Only the exact trimmed texts "1", "0" and "-1" are recognised; anything else, such
            // as "+1" or "1.", counts as 0. Only a score of 1 makes the cat look at the player.
            if(reply != null && !reply.isEmpty()) {
                if (reply.trim().equals("1")) {
                    aff = 1;
                    Main.neko.lookAtPlayer(player);
                } else if (reply.trim().equals("0")) {
                    aff = 0;
                } else if (reply.trim().equals("-1")) {
                    aff = -1;
                }
            }
            // On a player's first exchange, both the stored score and the memory entry are 0
            // whatever the AI said. Later, a stored 3 plus a -1 gives 2. A null value in the map
            // counts as 0.
            if(Main.neko.AffinityMAP.containsKey(player.getName())){
                Integer currentObj = Main.neko.AffinityMAP.get(player.getName());
                int current = (currentObj == null) ? 0 : currentObj;
                Main.neko.AffinityMAP.put(player.getName(), current + aff);
                Memory.add(player.getName(), msg, rep, aff);
            }
            else{
                Main.neko.AffinityMAP.put(player.getName(),0);
                Memory.add(player.getName(), msg, rep, 0);
            }
            // Written to the console regardless of the thinking flag.
            Bukkit.getConsoleSender().sendMessage(LangManager.get("debug_affinity", "content", "[" + player.getName() + "]" + reply));

        })).exceptionally(ex -> {
            Bukkit.getScheduler().runTask(Main.getInstance(), () ->
                    Bukkit.getServer().broadcast(Component.text(LangManager.get("affinity_failed"))));
            return null;
        });
    }

    /**
     * Asks the AI which slot, 0, 1 or 2, to gift one unit from, or N for none. The unit is dropped
     * for the player.
     */
    void giveItem(Player player, String msg, String rep) {
        if (Main.neko == null) return;

        Main.ai.chatAsync(LangManager.get(
                "prompt_item",
                "msg", msg, "rep", rep,"items",NekoUtil.getItemList(), "aff", String.valueOf(Main.neko.AffinityMAP.get(player.getName()))
        )).thenAccept(reply -> Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
            if (reply == null || reply.isBlank()) return;
            // Any reply starting with N after trimming and upper-casing, such as "no", means no
            // gift. Other non-numbers are logged and ignored.
            if (reply.trim().toUpperCase().startsWith("N")) return;

            int num;
            try {
                num = Integer.parseInt(reply.trim());
            } catch (NumberFormatException e) {
                Main.getInstance().getLogger().info(LangManager.get("log_ai_invalid_reply", "reply", reply));
                return;
            }

            if (Main.thinking) {
                Bukkit.getConsoleSender().sendMessage(LangManager.get("debug_item", "content", "[" + player.getName() + "]" + reply));
            }

            ItemStack item = null;
            // 支持 item0(0), item1(1), item2(2)
            if (num == 0) {
                if(Main.neko.item0 != null && Main.neko.item0.getType() != Material.AIR) {
                    // The clone keeps the stack's type and metadata. The slot then shrinks by one
                    // and is cleared at zero, so a slot of 3 is left with 2 and the player gets 1.
                    item = Main.neko.item0.clone();
                    Main.neko.item0.setAmount(Main.neko.item0.getAmount() - 1);
                    if(Main.neko.item0.getAmount()<=0){
                        Main.neko.item0 = null;
                    }
                }
            } else if (num == 1) {
                if(Main.neko.item1 != null && Main.neko.item1.getType() != Material.AIR) {
                    item = Main.neko.item1.clone();
                    Main.neko.item1.setAmount(Main.neko.item1.getAmount() - 1);
                    if(Main.neko.item1.getAmount()<=0){
                        Main.neko.item1 = null;
                    }
                }
            } else if (num == 2) {
                if(Main.neko.item2 != null && Main.neko.item2.getType() != Material.AIR) {
                    item = Main.neko.item2.clone();
                    Main.neko.item2.setAmount(Main.neko.item2.getAmount() - 1);
                    if(Main.neko.item2.getAmount()<=0){
                        Main.neko.item2 = null;
                    }
                }
            } else {
                // Numbers outside 0 to 2, such as 3, are logged and change nothing.
                Main.getInstance().getLogger().info(LangManager.get("log_ai_invalid_reply", "reply", reply));
                return;
            }

            // If the chosen slot was empty or air, nothing is dropped, recorded or saved.
            if(item==null) return;
            item.setAmount(1);
            Main.neko.updateMouthItem(); // 给出物品后更新嘴部
            Main.neko.followPlayer(player, 7000);
            
            // 记录到记忆
            Memory.add(player.getName(), LangManager.get("mem_item_identified"), LangManager.get("mem_item_given", "item", item.getType().name()), 0);

            // Drop the item
            NekoUtil.dropItem(item,player);
            // Saving comes after the drop, so the reduced slot is persisted.
            Main.saveNeko();

        })).exceptionally(ex -> {
            ex.printStackTrace();
            return null;
        });
    }

    /**
     * 根据 AI 的选择，把 item1 或 item2 中的一个物品放入 item0（猫嘴里）。
     * 原嘴中物品尽量堆回另一格，放不下的部分掉落；回复 N 时掉落嘴中物品。
     */
    public static void orderItem() {
        if (Main.neko == null || Main.ai == null) return;

        StringBuilder saveText = new StringBuilder();

        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/M/d"));
        List<SaveItem> todayItems = Memory.query(today);
        List<SaveItem> playerItems = NekoUtil.getSaveItems(todayItems, null, 5);
        for (SaveItem item : playerItems) {
            saveText.append(LangManager.get(
                    "mem_line",
                    "time", item.time(),
                    "player", item.player(),
                    "msg", item.message(),
                    "neko", Main.neko.name,
                    "reply", item.reply()
            )).append("\n");
        }

        StringBuilder vagueText = new StringBuilder();
        List<String> playerVague = NekoUtil.getVagueItems(null, 5);
        for (String v : playerVague) {
            vagueText.append(v).append("\n");
        }

        // 使用 mem_recent_header 和 mem_vague_header
        String memory_text = LangManager.get("mem_recent_header") + "\n" + saveText + LangManager.get("mem_vague_header") + "\n" + vagueText;

        if (Main.thinking) {
            Bukkit.getConsoleSender().sendMessage(LangManager.get("debug_memory", "content", memory_text));
        }


        Main.ai.chatAsync(LangManager.get("prompt_order","save", memory_text,"items",NekoUtil.getItemList())
        ).thenAccept(reply -> {
            // The reply handling moves to the main thread before it reads or changes the item
            // slots.
            Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
                if (reply == null || reply.isBlank()) return;

                String cleaned = reply.trim().toUpperCase();
                if (Main.thinking) {
                    Bukkit.getConsoleSender().sendMessage(LangManager.get("debug_item_order", "content", reply));
                }

                // N：丢掉嘴里的物品
                if (cleaned.equals("N")) {
                    // On exactly "N", the whole mouth stack is dropped with no target player. The
                    // mouth state is then updated and saved, even if the mouth was already empty.
                    if (Main.neko.item0 != null && Main.neko.item0.getType() != Material.AIR) {
                        NekoUtil.dropItem(Main.neko.item0, null);
                        Main.neko.item0 = null;
                    }
                    Main.neko.updateMouthItem();
                    Main.saveNeko();
                    return;
                }

                int num;
                try {
                    num = Integer.parseInt(cleaned);
                } catch (NumberFormatException e) {
                    Main.getInstance().getLogger().info(LangManager.get("log_ai_invalid_reply", "reply", reply));
                    return;
                }

                // On 0, the method returns before updateMouthItem and saveNeko, so nothing is
                // updated or saved.
                if (num == 0) {
                    // 0 表示不进食，保持原样
                    return;
                } else if (num == 1) {
                    // 选择从 item1 进食
                    // 检查：item1 不能为空，且不能与 item0 类型/数据一致
                    if (Main.neko.item1 == null || Main.neko.item1.getType() == Material.AIR) {
                        return;
                    }
                    // If the mouth already holds an item similar to slot 1, nothing happens, since
                    // the move would only trade one unit of the same kind.
                    if (Main.neko.item0 != null && Main.neko.item0.getType() != Material.AIR
                            && Main.neko.item0.isSimilar(Main.neko.item1)) {
                        return;
                    }

                    // 新 MItem：item1，数量设为 1
                    ItemStack MItem = Main.neko.item1.clone();
                    MItem.setAmount(1);


                    // The old mouth stack goes into item2. If item2 is similar, it stacks up to
                    // the maximum and the rest drops: with item2 at 60 of 64 and a mouth of 10,
                    // the space is 4, item2 becomes 64 and 6 drop. If item2 holds something else,
                    // the whole old stack drops. If item2 is empty, the old stack becomes item2.
                    ItemStack oldMouth = null;
                    if (Main.neko.item0 != null && Main.neko.item0.getType() != Material.AIR) {
                        oldMouth = Main.neko.item0.clone();
                        if (Main.neko.item2 != null && Main.neko.item2.getType() != Material.AIR) {
                            // 尝试堆叠到 item2
                            if (Main.neko.item2.isSimilar(oldMouth)) {
                                int Mnum = oldMouth.getAmount();
                                int item2Space = Main.neko.item2.getMaxStackSize() - Main.neko.item2.getAmount();
                                if (item2Space >= Mnum) {
                                    Main.neko.item2.setAmount(Main.neko.item2.getAmount() + Mnum);
                                } else {
                                    Main.neko.item2.setAmount(Main.neko.item2.getMaxStackSize());
                                    oldMouth.setAmount(Mnum - item2Space);
                                    NekoUtil.dropItem(oldMouth, null);
                                }
                            } else {
                                NekoUtil.dropItem(oldMouth, null);
                            }
                        } else {
                            // 存入 item2
                            Main.neko.item2 = oldMouth;
                        }
                    }

                    // 替换 MItem
                    Main.neko.item0 = MItem;
                    // item1 is known to be non-null here from the guard above, and the old mouth
                    // went to item2, so only the one unit moved leaves item1.
                    Main.neko.item1.setAmount(Main.neko.item1.getAmount() - 1);
                    if (Main.neko.item1.getAmount() <= 0) Main.neko.item1 = null;

                } else if (num == 2) {
                    // 选择从 item2 进食
                    if (Main.neko.item2 == null || Main.neko.item2.getType() == Material.AIR) {
                        return;
                    }
                    if (Main.neko.item0 != null && Main.neko.item0.getType() != Material.AIR
                            && Main.neko.item0.isSimilar(Main.neko.item2)) {
                        return;
                    }

                    // 新 MItem：item2，数量设为 1
                    ItemStack MItem = Main.neko.item2.clone();
                    MItem.setAmount(1);

                    // This branch mirrors the slot 1 case with item1 and item2 swapped: the old
                    // mouth stacks into, replaces or drops beside item1.
                    ItemStack oldMouth = null;
                    if (Main.neko.item0 != null && Main.neko.item0.getType() != Material.AIR) {
                        oldMouth = Main.neko.item0.clone();
                        if (Main.neko.item1 != null && Main.neko.item1.getType() != Material.AIR) {
                            if (Main.neko.item1.isSimilar(oldMouth)) {
                                int Mnum = oldMouth.getAmount();
                                int item1Space = Main.neko.item1.getMaxStackSize() - Main.neko.item1.getAmount();
                                if (item1Space >= Mnum) {
                                    Main.neko.item1.setAmount(Main.neko.item1.getAmount() + Mnum);
                                } else {
                                    Main.neko.item1.setAmount(Main.neko.item1.getMaxStackSize());
                                    oldMouth.setAmount(Mnum - item1Space);
                                    NekoUtil.dropItem(oldMouth, null);
                                }
                            } else {
                                NekoUtil.dropItem(oldMouth, null);
                            }
                        } else {
                            // 存入 item1
                            Main.neko.item1 = oldMouth;
                        }
                    }
                    Main.neko.item0 = MItem;
                    Main.neko.item2.setAmount(Main.neko.item2.getAmount() - 1);
                    if (Main.neko.item2.getAmount() <= 0) Main.neko.item2 = null;
                } else {
                    // Unlike 0, an out-of-range number does not return here, so it still reaches
                    // the update and save below.
                    Main.getInstance().getLogger().info(LangManager.get("log_ai_invalid_number", "num", String.valueOf(num)));
                }
                // Reached after a slot 1 move, a slot 2 move, an early-free pass through a branch,
                // or an unrecognised number.
                Main.neko.updateMouthItem(); // 触发一次状态更新
                Main.saveNeko();
            });
        }).exceptionally(ex -> {
            // A failed order request is only printed to the console; players see nothing and the
            // slots stay as they were.
            ex.printStackTrace();
            return null;
        });

    }

}

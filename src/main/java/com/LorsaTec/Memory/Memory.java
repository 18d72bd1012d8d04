/*
 * Stores conversation records (player, message, reply, affinity) and shorter vague entries either
 * in a local YAML file or at a remote HTTP endpoint, with the mode chosen by setMemoryConfig and
 * marked by whether apiUrl is set. Each public operation checks apiUrl first: in remote mode it
 * posts a JSON action through sendRequest and returns, otherwise it edits memoryYML and writes it
 * back through saveToFile. Full records live under save.<date>.<hour>.<minute>.<index>, and vague
 * entries live under vague.<key>.<player> as string lists. cleanup expires old records and turns
 * them into vague entries through Main.ai.chatAsync or a raw fallback, then expires old vague
 * entries and prunes empty nodes. init must run before the other calls, since setMemoryConfig and
 * the logging read plugin.
 */
package com.LorsaTec.Memory;

import com.LorsaTec.LangManager;
import com.LorsaTec.Main;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 记忆管理类
 * 支持本地 YML 存储和通过 REST API 远程存储
 */
public class Memory {
    /**
     * Retention for full records in hours: cleanupSaveLocal drops a record once it is more than
     * memory_save * 60 minutes old, and zero or less turns that expiry off; in remote mode the
     * value is only forwarded with the cleanup action.
     */
    public static int memory_save;
    /**
     * Retention for vague entries in days, compared as memory_vague * 24 hours in
     * cleanupVagueLocal; zero or less turns local expiry off, and remote cleanup only forwards it.
     */
    public static int memory_vague;

    /**
     * Set by init and read for the data folder and every log line, so a call made before init
     * throws on it.
     */
    private static JavaPlugin plugin;
    private static File file;
    /**
     * Loaded YAML tree in local mode and null in remote mode; local changes reach disk only when
     * saveToFile runs.
     */
    public static YamlConfiguration memoryYML;
    /**
     * Non-null exactly when remote mode is on; every public operation branches on this field
     * first.
     */
    private static String apiUrl = null;
    /**
     * Sent as the neko field of every request and, when local mode is chosen, used as the YAML
     * file name, with Neko when empty.
     */
    private static String nekoName = "Neko";

    private static final String AUTH_TOKEN = "<AUTH_TOKEN>";
    /**
     * One client shared by all requests, with a 10 second connect limit; each request adds its own
     * 30 second overall limit.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    private static final com.google.gson.Gson gson = new com.google.gson.Gson();
    /**
     * No zero padding, so month and day take one or two digits; the date has slashes but no dots,
     * so it stays one YAML key.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy/M/d");

    /**
     * Stores the plugin before setMemoryConfig runs, since that method reads its data folder and
     * logger.
     */
    public static void init(JavaPlugin plugin, String nekoName, String memoryConfig) {
        Memory.plugin = plugin;
        Memory.nekoName = nekoName;
        setMemoryConfig(memoryConfig);
    }

    /**
     * Clears all three mode fields first so a switch between remote and local leaves no stale
     * state; only a value beginning with http selects remote mode, and anything else, null
     * included, falls back to a local file.
     */
    public static void setMemoryConfig(String memoryConfig) {
        apiUrl = null; file = null; memoryYML = null;
        if (memoryConfig != null && !memoryConfig.equals("0") && memoryConfig.startsWith("http")) {
            apiUrl = memoryConfig;
            plugin.getLogger().info(LangManager.get("memory_remote_mode", "url", apiUrl));
        } else {
            File memoryDir = new File(plugin.getDataFolder(), "Memory");
            if (!memoryDir.exists()) memoryDir.mkdirs();
            String neko = (nekoName == null || nekoName.isEmpty()) ? "Neko" : nekoName;
            // The file is fixed here, so a later updateNekoName does not move local storage until
            // setMemoryConfig runs again.
            file = new File(memoryDir, neko + ".yml");
            if (!file.exists()) {
                try { file.createNewFile(); plugin.getLogger().info(LangManager.get("memory_created_file", "file", file.getName())); }
                catch (IOException e) { plugin.getLogger().warning(LangManager.get("memory_create_file_fail", "file", neko + ".yml", "error", e.getMessage())); }
            }
            memoryYML = YamlConfiguration.loadConfiguration(file);
            plugin.getLogger().info(LangManager.get("memory_local_mode", "path", file.getPath()));
        }
    }

    /**
     * Only changes the neko field sent with remote requests; the local file chosen in
     * setMemoryConfig stays as it is.
     */
    public static void updateNekoName(String newName) {
        nekoName = newName;
        plugin.getLogger().info(LangManager.get("memory_name_updated", "name", newName));
    }

    /**
     * Posts one JSON object with the action, the neko name and the extra entries, and blocks the
     * calling thread until the reply or a timeout. Returns the parsed reply on status 200 and null
     * on any other status or exception, which each caller treats as no data.
     */
    private static com.google.gson.JsonObject sendRequest(String action, Map<String, Object> extra) {
        try {
            com.google.gson.JsonObject body = new com.google.gson.JsonObject();
            body.addProperty("action", action);
            body.addProperty("neko", nekoName);
            if (extra != null) {
                for (var e : extra.entrySet()) {
                    Object val = e.getValue();
                    // Numbers and booleans keep their JSON type; anything else becomes a string,
                    // so a null value is sent as the text null.
                    if (val instanceof Number) body.addProperty(e.getKey(), (Number) val);
                    else if (val instanceof Boolean) body.addProperty(e.getKey(), (Boolean) val);
                    else body.addProperty(e.getKey(), String.valueOf(val));
                }
            }
            HttpRequest request = HttpRequest.newBuilder().uri(URI.create(apiUrl))
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("X-Auth-Token", AUTH_TOKEN)
                    .timeout(Duration.ofSeconds(30))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                plugin.getLogger().warning(LangManager.get("memory_request_fail", "status", String.valueOf(response.statusCode()), "body", response.body()));
                return null;
            }
            return gson.fromJson(response.body(), com.google.gson.JsonObject.class);
        } catch (Exception e) {
            plugin.getLogger().warning(LangManager.get("memory_request_error", "error", e.getMessage()));
            return null;
        }
    }

    /**
     * In remote mode the outcome of the request is not checked. Locally the record goes under the
     * current date, hour and minute.
     */
    public static void add(String playerName, String message, String reply, int affinity) {
        if (apiUrl != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("player", playerName); extra.put("message", message); extra.put("reply", reply); extra.put("affinity", affinity);
            sendRequest("add", extra);
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        String date = now.format(DATE_FMT);
        String hour = String.valueOf(now.getHour());
        String minute = String.valueOf(now.getMinute());
        String basePath = "save." + date + "." + hour + "." + minute;
        ConfigurationSection minuteSection = memoryYML.getConfigurationSection(basePath);
        // The index is one more than the records already in that minute: with two records at
        // 14:05, the next becomes index 3 under save.<date>.14.5.
        int index = (minuteSection == null) ? 1 : minuteSection.getKeys(false).size() + 1;
        String path = basePath + "." + index;
        memoryYML.set(path + ".player", playerName);
        memoryYML.set(path + ".message", message);
        memoryYML.set(path + ".reply", reply);
        // Affinity is stored as a signed string: 3 becomes +3, 0 becomes +0 and -2 stays -2.
        memoryYML.set(path + ".affinity", (affinity >= 0 ? "+" : "") + affinity);
        // Each add writes the whole file at once.
        saveToFile();
    }

    /**
     * The path is the slash form returned in SaveItem.time, and its slash count picks the depth:
     * two slashes mean a whole date, three an hour, four a minute and five a single record; any
     * other count, or an empty path, gives an empty list.
     */
    public static List<SaveItem> query(String path) {
        List<SaveItem> result = new ArrayList<>();
        if (apiUrl != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("path", path);
            com.google.gson.JsonObject b = sendRequest("query", extra);
            if (b != null && b.has("items")) {
                com.google.gson.JsonArray items = b.getAsJsonArray("items");
                for (int i = 0; i < items.size(); i++) {
                    com.google.gson.JsonObject item = items.get(i).getAsJsonObject();
                    // Remote items are read field by field as strings, with no defaults as
                    // toSaveItem gives local ones.
                    result.add(new SaveItem(item.get("time").getAsString(), item.get("player").getAsString(),
                            item.get("message").getAsString(), item.get("reply").getAsString(),
                            item.get("affinity").getAsString()));
                }
            }
            return result;
        }
        if (path == null || path.isEmpty()) return result;
        // For y/M/d/14/5 the count is 4, so the minute branch runs and lists each index under that
        // minute.
        long slashCount = path.chars().filter(c -> c == '/').count();
        if (slashCount == 2) {
            // The date key itself holds the slashes, so a bare date is appended to save.
            // unchanged.
            ConfigurationSection dateSection = memoryYML.getConfigurationSection("save." + path);
            if (dateSection == null) return result;
            for (String hour : dateSection.getKeys(false)) {
                ConfigurationSection hourSection = dateSection.getConfigurationSection(hour);
                if (hourSection == null) continue;
                for (String minute : hourSection.getKeys(false)) {
                    ConfigurationSection minuteSection = hourSection.getConfigurationSection(minute);
                    if (minuteSection == null) continue;
                    for (String index : minuteSection.getKeys(false)) {
                        ConfigurationSection item = minuteSection.getConfigurationSection(index);
                        // The time built here is the full five-slash path of the record, which
                        // removeByPath and a later query accept.
                        if (item != null) result.add(toSaveItem(item, path + "/" + hour + "/" + minute + "/" + index));
                    }
                }
            }
        } else if (slashCount == 3) {
            ConfigurationSection hourSection = memoryYML.getConfigurationSection(savePath(path));
            if (hourSection == null) return result;
            for (String minute : hourSection.getKeys(false)) {
                ConfigurationSection minuteSection = hourSection.getConfigurationSection(minute);
                if (minuteSection == null) continue;
                for (String index : minuteSection.getKeys(false)) {
                    ConfigurationSection item = minuteSection.getConfigurationSection(index);
                    if (item != null) result.add(toSaveItem(item, path + "/" + minute + "/" + index));
                }
            }
        } else if (slashCount == 4) {
            ConfigurationSection minuteSection = memoryYML.getConfigurationSection(savePath(path));
            if (minuteSection == null) return result;
            for (String index : minuteSection.getKeys(false)) {
                ConfigurationSection item = minuteSection.getConfigurationSection(index);
                if (item != null) result.add(toSaveItem(item, path + "/" + index));
            }
        } else if (slashCount == 5) {
            ConfigurationSection item = memoryYML.getConfigurationSection(savePath(path));
            if (item != null) result.add(toSaveItem(item, path));
        }
        return result;
    }

    /**
     * Removes whatever node the path names, so a date, hour or minute path deletes every record
     * under it; emptied parents stay until removeEmptyNodes runs.
     */
    public static void removeByPath(String path) {
        if (apiUrl != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("path", path);
            sendRequest("remove", extra);
            return;
        }
        if (path == null || path.isEmpty()) return;
        memoryYML.set(savePath(path), null);
        saveToFile();
    }

    /**
     * A time path such as "y/M/d/h/m/i" as add stores it: the date stays one key under "save", and
     * hour, minute and index become nested levels.
     */
    private static String savePath(String path) {
        // Limit 4 keeps the date's own slashes together: y/M/d/14/5/2 splits into y, M, d and
        // 14/5/2 and becomes save.y/M/d.14.5.2, while a bare date of three parts is used as given.
        String[] parts = path.split("/", 4);
        return "save." + (parts.length < 4 ? path : parts[0] + "/" + parts[1] + "/" + parts[2] + "." + parts[3].replace('/', '.'));
    }

    /**
     * Missing fields fall back to ?, empty text or 0, so a partial local record still yields an
     * item.
     */
    private static SaveItem toSaveItem(ConfigurationSection item, String time) {
        return new SaveItem(time, item.getString("player", "?"), item.getString("message", ""),
                item.getString("reply", ""), item.getString("affinity", "0"));
    }

    /**
     * Appends content to the list under vague.<key>.<player>; the same content can be added more
     * than once.
     */
    public static void addVague(String key, String playerName, String content) {
        if (apiUrl != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("key", key); extra.put("player", playerName); extra.put("content", content);
            sendRequest("addVague", extra);
            return;
        }
        String path = "vague." + key + "." + playerName;
        // A fresh list is seeded only when the path holds neither a section nor a list; the list
        // is written back with set after the append, so the change reaches memoryYML.
        if (memoryYML.getConfigurationSection(path) == null && !memoryYML.isList(path)) {
            memoryYML.set(path, new ArrayList<String>());
        }
        List<String> list = memoryYML.getStringList(path);
        list.add(content);
        memoryYML.set(path, list);
        saveToFile();
    }

    /**
     * Returns key, then player, then content list, in the order the keys are stored; the result is
     * empty when the remote call fails or no vague section exists.
     */
    public static Map<String, Map<String, List<String>>> getVague() {
        Map<String, Map<String, List<String>>> result = new LinkedHashMap<>();
        if (apiUrl != null) {
            com.google.gson.JsonObject b = sendRequest("getVague", null);
            if (b != null && b.has("vague")) {
                com.google.gson.JsonObject vagueObj = b.getAsJsonObject("vague");
                for (String timeKey : vagueObj.keySet()) {
                    com.google.gson.JsonObject playersObj = vagueObj.getAsJsonObject(timeKey);
                    Map<String, List<String>> playerMap = new LinkedHashMap<>();
                    for (String playerName : playersObj.keySet()) {
                        com.google.gson.JsonArray arr = playersObj.getAsJsonArray(playerName);
                        List<String> list = new ArrayList<>();
                        for (int i = 0; i < arr.size(); i++) list.add(arr.get(i).getAsString());
                        playerMap.put(playerName, list);
                    }
                    result.put(timeKey, playerMap);
                }
            }
            return result;
        }
        ConfigurationSection vagueSection = memoryYML.getConfigurationSection("vague");
        if (vagueSection == null) return result;
        for (String timeKey : vagueSection.getKeys(false)) {
            ConfigurationSection timeSection = vagueSection.getConfigurationSection(timeKey);
            if (timeSection == null) continue;
            Map<String, List<String>> playerMap = new LinkedHashMap<>();
            for (String playerName : timeSection.getKeys(false)) {
                playerMap.put(playerName, timeSection.getStringList(playerName));
            }
            result.put(timeKey, playerMap);
        }
        return result;
    }

    /**
     * List.remove drops only the first equal entry. When the player's list becomes empty the
     * player node is removed, and then the key node too if no player remains under it.
     */
    public static void removeVague(String key, String playerName, String content) {
        if (apiUrl != null) {
            Map<String, Object> extra = new HashMap<>();
            // A null content is sent as an empty string rather than the text null.
            extra.put("key", key); extra.put("player", playerName); extra.put("content", content == null ? "" : content);
            sendRequest("removeVague", extra);
            return;
        }
        String path = "vague." + key + "." + playerName;
        List<String> list = memoryYML.getStringList(path);
        list.remove(content);
        if (list.isEmpty()) {
            memoryYML.set(path, null);
            ConfigurationSection timeSection = memoryYML.getConfigurationSection("vague." + key);
            if (timeSection != null && timeSection.getKeys(false).isEmpty()) memoryYML.set("vague." + key, null);
        } else {
            memoryYML.set(path, list);
        }
        saveToFile();
    }

    /**
     * Does nothing in remote mode or before a local file is loaded; a failed write is only logged,
     * so memoryYML can hold changes that are not on disk.
     */
    public static void saveToFile() {
        if (apiUrl != null) return;
        if (memoryYML == null) return;
        try { memoryYML.save(file); } catch (IOException e) { plugin.getLogger().warning(LangManager.get("memory_save_fail", "error", e.getMessage())); }
    }

    public static boolean isRemote() { return apiUrl != null; }

    /**
     * Remote mode passes both retention values to the endpoint and logs the counts it reports.
     * Local mode runs record expiry, vague expiry and the prune in that order; entries from
     * chatAsync may be added after this method returns.
     */
    public static void cleanup() {
        if (apiUrl != null) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("memory_save", memory_save);
            extra.put("memory_vague", memory_vague);
            com.google.gson.JsonObject b = sendRequest("cleanup", extra);
            if (b != null && b.has("deletedSave")) {
                int deletedSave = b.get("deletedSave").getAsInt();
                int deletedVague = b.get("deletedVague").getAsInt();
                if (deletedSave > 0 || deletedVague > 0)
                    plugin.getLogger().info(LangManager.get("memory_remote_cleaned", "save", String.valueOf(deletedSave), "vague", String.valueOf(deletedVague)));
            }
            return;
        }
        cleanupSaveLocal();
        cleanupVagueLocal();
        removeEmptyNodes();
    }

    /**
     * Walks every record, drops those older than memory_save hours and groups the dropped ones by
     * a date/hour key, which becomes their vague key; that four-part key is the form
     * cleanupVagueLocal parses.
     */
    private static void cleanupSaveLocal() {
        if (memory_save <= 0) return;
        ConfigurationSection saveSection = memoryYML.getConfigurationSection("save");
        if (saveSection == null) return;
        LocalDateTime now = LocalDateTime.now();
        Map<String, List<Map<String, String>>> expiredGroups = new LinkedHashMap<>();
        List<String> pathsToDelete = new ArrayList<>();
        for (String date : saveSection.getKeys(false)) {
            ConfigurationSection dateSection = saveSection.getConfigurationSection(date);
            if (dateSection == null) continue;
            for (String hour : dateSection.getKeys(false)) {
                ConfigurationSection hourSection = dateSection.getConfigurationSection(hour);
                if (hourSection == null) continue;
                for (String minute : hourSection.getKeys(false)) {
                    ConfigurationSection minuteSection = hourSection.getConfigurationSection(minute);
                    if (minuteSection == null) continue;
                    for (String index : minuteSection.getKeys(false)) {
                        ConfigurationSection item = minuteSection.getConfigurationSection(index);
                        if (item == null) continue;
                        // A key that does not parse as numbers, or gives no valid time, throws
                        // here and the record is kept.
                        try {
                            String[] parts = date.split("/");
                            LocalDateTime itemTime = LocalDateTime.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(hour), Integer.parseInt(minute));
                            long minutesDiff = ChronoUnit.MINUTES.between(itemTime, now);
                            // With memory_save 24 the limit is 1440 minutes, so a record 1441
                            // minutes old is removed and one 1440 minutes old stays.
                            if (minutesDiff > memory_save * 60L) {
                                String path = "save." + date + "." + hour + "." + minute + "." + index;
                                pathsToDelete.add(path);
                                Map<String, String> record = new HashMap<>();
                                record.put("player", item.getString("player", "?"));
                                record.put("msg", item.getString("message", ""));
                                record.put("rep", item.getString("reply", ""));
                                record.put("date", date); record.put("hour", hour);
                                expiredGroups.computeIfAbsent(date + "/" + hour, k -> new ArrayList<>()).add(record);
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
        }
        // With nothing expired there is no save, log or vague entry.
        if (pathsToDelete.isEmpty()) return;
        for (String path : pathsToDelete) memoryYML.set(path, null);
        // Prunes minute, hour and date nodes left empty by the deletions, innermost first, so a
        // date goes only once all its hours are gone.
        for (String date : saveSection.getKeys(false)) {
            ConfigurationSection dateSec = saveSection.getConfigurationSection(date);
            if (dateSec == null) continue;
            for (String hour : dateSec.getKeys(false)) {
                ConfigurationSection hourSec = dateSec.getConfigurationSection(hour);
                if (hourSec == null) continue;
                for (String minute : hourSec.getKeys(false)) {
                    ConfigurationSection minSec = hourSec.getConfigurationSection(minute);
                    if (minSec != null && minSec.getKeys(false).isEmpty()) hourSec.set(minute, null);
                }
                if (hourSec.getKeys(false).isEmpty()) dateSec.set(hour, null);
            }
            if (dateSec.getKeys(false).isEmpty()) saveSection.set(date, null);
        }
        saveToFile();
        plugin.getLogger().info(LangManager.get("memory_cleaned_records", "count", String.valueOf(pathsToDelete.size())));
        // When Main.ai is null each expired record becomes its own vague line through
        // fallbackToVague.
        if (Main.ai == null) { fallbackToVague(expiredGroups); return; }
        // One prompt per date/hour group, with each record added as a player line and a reply
        // line.
        for (var entry : expiredGroups.entrySet()) {
            String timeKey = entry.getKey();
            List<Map<String, String>> records = entry.getValue();
            StringBuilder prompt = new StringBuilder(LangManager.get("prompt_memory_summary"));
            for (Map<String, String> r : records) {
                prompt.append(LangManager.get("prompt_memory_summary_player", "player", r.get("player"), "msg", r.get("msg"))).append("\n");
                prompt.append(LangManager.get("prompt_memory_summary_reply", "neko", Main.neko.name, "reply", r.get("rep"))).append("\n");
            }
            Main.ai.chatAsync(prompt.toString())
                .thenAccept(summary -> {
                    // A null or blank result is replaced by a fixed fallback text.
                    String finalSummary = (summary == null || summary.isBlank()) ? LangManager.get("mem_summary_fallback") : summary;
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // The same text is stored once per distinct player in the group, under the
                        // group's date/hour key.
                        Set<String> players = new HashSet<>();
                        for (Map<String, String> r : records) players.add(r.get("player"));
                        for (String pName : players) addVague(timeKey, pName, finalSummary);
                        plugin.getLogger().info(LangManager.get("memory_summary_done"));
                    });
                })
                .exceptionally(ex -> {
                    plugin.getLogger().warning(LangManager.get("memory_summary_fail", "error", ex.getMessage()));
                    // Like the summary, the fallback changes memoryYML, so it runs on the server thread.
                    Bukkit.getScheduler().runTask(plugin, () -> fallbackToVague(Map.of(timeKey, records)));
                    return null;
                });
        }
    }

    /**
     * Same bottom-up prune as in cleanupSaveLocal but over the whole save tree; it writes the file
     * even when nothing was removed.
     */
    public static void removeEmptyNodes() {
        if (memoryYML == null) return;
        ConfigurationSection saveSection = memoryYML.getConfigurationSection("save");
        if (saveSection == null) return;
        for (String date : saveSection.getKeys(false)) {
            ConfigurationSection dateSec = saveSection.getConfigurationSection(date);
            if (dateSec == null) continue;
            for (String hour : dateSec.getKeys(false)) {
                ConfigurationSection hourSec = dateSec.getConfigurationSection(hour);
                if (hourSec == null) continue;
                for (String minute : hourSec.getKeys(false)) {
                    ConfigurationSection minSec = hourSec.getConfigurationSection(minute);
                    if (minSec != null && minSec.getKeys(false).isEmpty()) hourSec.set(minute, null);
                }
                if (hourSec.getKeys(false).isEmpty()) dateSec.set(hour, null);
            }
            if (dateSec.getKeys(false).isEmpty()) saveSection.set(date, null);
        }
        saveToFile();
    }

    /**
     * Stores each record as one formatted conversation line under its date/hour key and player, so
     * a group of three records gives three entries.
     */
    private static void fallbackToVague(Map<String, List<Map<String, String>>> expiredGroups) {
        for (var entry : expiredGroups.entrySet()) {
            String timeKey = entry.getKey();
            for (Map<String, String> r : entry.getValue()) {
                String pName = r.get("player");
                String content = LangManager.get("mem_conversation_line", "player", pName, "msg", r.get("msg"), "neko", Main.neko.name, "reply", r.get("rep"));
                addVague(timeKey, pName, content);
            }
        }
    }

    /**
     * Only keys of four numeric parts, year, month, day and hour, are dated; keys with another
     * part count are left in place.
     */
    private static void cleanupVagueLocal() {
        if (memory_vague <= 0) return;
        ConfigurationSection vagueSection = memoryYML.getConfigurationSection("vague");
        if (vagueSection == null) return;
        LocalDateTime now = LocalDateTime.now();
        List<String> toDelete = new ArrayList<>();
        for (String timeKey : vagueSection.getKeys(false)) {
            String[] parts = timeKey.split("/");
            if (parts.length != 4) continue;
            try {
                LocalDateTime itemTime = LocalDateTime.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), 0);
                long hoursDiff = ChronoUnit.HOURS.between(itemTime, now);
                // With memory_vague 3 the limit is 72 hours, so a key 73 hours old is removed as a
                // whole, for every player under it.
                if (hoursDiff > memory_vague * 24L) toDelete.add("vague." + timeKey);
            } catch (NumberFormatException ignored) {}
        }
        for (String path : toDelete) memoryYML.set(path, null);
        // The file is written and the count logged only when something was removed.
        if (!toDelete.isEmpty()) { saveToFile(); plugin.getLogger().info(LangManager.get("memory_cleaned_vague", "count", String.valueOf(toDelete.size()))); }
    }
}

package com.LorsaTec;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Every message text comes from lang.yml in the plugin folder. The bundled file is copied there
 * when absent, so a server owner can edit it and reload it with /neko load.
 */
public class LangManager {

    private static YamlConfiguration lang = new YamlConfiguration();

    public static void load(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "lang.yml");
        if (!file.exists()) plugin.saveResource("lang.yml", false);
        lang = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * The text of key with each {name} filled from the ("name", value) pairs. A key missing from
     * lang.yml comes back as the key itself.
     */
    public static String get(String key, String... pairs) {
        String text = lang.getString(key, key);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace("{" + pairs[i] + "}", String.valueOf(pairs[i + 1]));
        }
        return text;
    }
}

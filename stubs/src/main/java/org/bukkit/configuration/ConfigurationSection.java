// Stand-in of the Paper API for Neko: a section of a configuration, reached by dotted paths. Keys keep their
// insertion order and are always strings.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) section.getKeys(true).forEach(child -> keys.add(key + "." + child));
        });
        return keys;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection section ? section.get(path.substring(dot + 1)) : null;
    }

    /** A null value removes the path; missing sections on the way are made. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        if (!(map.get(head) instanceof ConfigurationSection)) {
            if (value == null) return;
            map.put(head, new ConfigurationSection());
        }
        ((ConfigurationSection) map.get(head)).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean bool && bool;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** A new list of the entries as strings; empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            // Every non-null entry is kept as its toString() in this stub, unlike Bukkit, which
            // keeps only strings and primitive wrappers.
            for (Object value : values) if (value != null) list.add(value.toString());
        }
        return list;
    }

    public Location getLocation(String path) {
        return get(path) instanceof Location location ? location : null;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack stack ? stack : null;
    }

    /** Takes in the maps SnakeYAML read; a map tagged "==" becomes the Location or ItemStack it holds. */
    protected void fill(Map<?, ?> values) {
        values.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child && child.containsKey("==")) {
                // Any tagged map that is not a Location is read as an ItemStack in this stub,
                // unlike Bukkit, which looks up the class named under "==" among its registered
                // serializable classes.
                map.put(String.valueOf(key), "org.bukkit.Location".equals(child.get("==")) ? Location.deserialize(child) : ItemStack.deserialize(child));
            } else if (value instanceof Map<?, ?> child) {
                ConfigurationSection section = new ConfigurationSection();
                section.fill(child);
                map.put(String.valueOf(key), section);
            } else {
                map.put(String.valueOf(key), value);
            }
        });
    }

    /** The maps and lists SnakeYAML writes. */
    protected Map<String, Object> plain() {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, value) -> {
            if (value instanceof ConfigurationSection section) {
                values.put(key, section.plain());
            } else if (value instanceof ConfigurationSerializable serializable) {
                Map<String, Object> tagged = new LinkedHashMap<>();
                tagged.put("==", value.getClass().getName());
                tagged.putAll(serializable.serialize());
                values.put(key, tagged);
            } else {
                values.put(key, value);
            }
        });
        return values;
    }
}

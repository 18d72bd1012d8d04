// Stand-in of the Paper API for Neko: the key of a registry, holding that registry's entries.
package io.papermc.paper.registry;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Cat;

public final class RegistryKey<T> {
    public static final RegistryKey<Cat.Type> CAT_VARIANT = new RegistryKey<>();

    final Map<NamespacedKey, T> entries = new HashMap<>();

    static {
        for (Cat.Type type : Cat.Type.values()) CAT_VARIANT.entries.put(type.getKey(), type);
    }

    private RegistryKey() {
    }
}

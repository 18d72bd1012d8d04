// Stand-in of the Paper API for Neko: a registry looked up by key (only the cat variants are served).
package org.bukkit;

public interface Registry<T> {
    /** The entry under the key, or null when there is none. */
    T get(NamespacedKey key);
}

// Stand-in of the Paper API for Neko: a plug-in the server knows by name.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}

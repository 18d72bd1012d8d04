// Stand-in of the Paper API for Neko: an object whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}

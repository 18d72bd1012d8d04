// Stand-in of the Paper API for Neko: an event a listener may cancel, so the server does not carry it out.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}

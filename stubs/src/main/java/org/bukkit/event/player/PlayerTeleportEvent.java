// Stand-in of the Paper API for Neko: the causes a teleport is given (the event itself is not fired here).
package org.bukkit.event.player;

public class PlayerTeleportEvent {
    public enum TeleportCause {
        PLUGIN
    }
}

// Stand-in of the Paper API for Neko: something that happened on the server, handed to the listeners.
package org.bukkit.event;

public abstract class Event {
}

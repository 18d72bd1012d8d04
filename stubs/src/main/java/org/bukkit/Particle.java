// Stand-in of the Paper API for Neko: the particles the plug-in shows.
package org.bukkit;

public enum Particle {
    HEART
}

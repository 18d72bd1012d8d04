// Stand-in of the Paper API for Neko: the sounds the plug-in plays.
package org.bukkit;

public enum Sound {
    ENTITY_CAT_PURR
}

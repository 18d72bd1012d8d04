// Stand-in of the Paper API for Neko: the dye colours the plug-in uses.
package org.bukkit;

public enum DyeColor {
    PINK
}

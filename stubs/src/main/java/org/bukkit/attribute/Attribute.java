// Stand-in of the Paper API for Neko: the entity attributes the plug-in sets.
package org.bukkit.attribute;

public enum Attribute {
    MOVEMENT_SPEED
}

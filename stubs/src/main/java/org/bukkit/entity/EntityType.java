// Stand-in of the Paper API for Neko: the entity types the plug-in asks for.
package org.bukkit.entity;

public enum EntityType {
    CAT, PLAYER
}

// Stand-in of the Paper API for Neko: a display entity with its transformation and billboard.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Transformation;

public class Display extends Entity {
    private Transformation transformation;
    private Billboard billboard = Billboard.FIXED;
    private int teleportDuration;

    public Display(Location location) {
        super(location);
    }

    public enum Billboard {
        FIXED
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    public void setTeleportDuration(int ticks) {
        teleportDuration = ticks;
    }
}

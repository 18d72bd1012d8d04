// Stand-in of the Paper API for Neko: a player's profile, reduced to whether it carries skin textures.
package com.destroystokyo.paper.profile;

public interface PlayerProfile {
    boolean hasTextures();
}

// Stand-in of the Citizens API for Neko: an NPC's skin by player name. There is no skin server here, so a
// spawned NPC with a skin name has a texture made from that name.
package net.citizensnpcs.trait;

import net.citizensnpcs.api.npc.NPC;

public class SkinTrait {
    private final NPC npc;
    private String skinName;

    public SkinTrait(NPC npc) {
        this.npc = npc;
    }

    public void setSkinName(String name) {
        skinName = name;
    }

    public String getSkinName() {
        return skinName;
    }

    /** Null until the NPC is spawned with a skin name. */
    public String getTexture() {
        return npc.isSpawned() && skinName != null ? "stand-in texture of " + skinName : null;
    }
}

// Stand-in of the Paper API for Neko: a living entity with attributes that may pick up items.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private boolean removeWhenFarAway = true;
    private boolean ai = true;
    private boolean canPickupItems;

    public LivingEntity(Location location) {
        super(location);
    }

    protected LivingEntity(Location location, UUID uniqueId) {
        super(location, uniqueId);
    }

    /** Null when this kind of entity has no such attribute. */
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    protected void addAttribute(Attribute attribute, double baseValue) {
        attributes.put(attribute, new AttributeInstance(baseValue));
    }

    public void setRemoveWhenFarAway(boolean remove) {
        removeWhenFarAway = remove;
    }

    public void setAI(boolean ai) {
        this.ai = ai;
    }

    public boolean hasAI() {
        return ai;
    }

    public void setCanPickupItems(boolean pickup) {
        canPickupItems = pickup;
    }

    public boolean getCanPickupItems() {
        return canPickupItems;
    }
}

// Stand-in for Paper's API: the entity types the plug-in and the example server use.
package org.bukkit.entity;

public enum EntityType {
    CREEPER, PHANTOM, PLAYER
}

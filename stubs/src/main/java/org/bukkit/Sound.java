// Stand-in for Paper's API: the sounds the plug-in plays (no client hears them here).
package org.bukkit;

public enum Sound {
    ENTITY_PHANTOM_AMBIENT, ENTITY_PHANTOM_FLAP, ENTITY_CREEPER_PRIMED
}

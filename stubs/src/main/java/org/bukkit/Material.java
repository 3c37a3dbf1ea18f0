// Stand-in for Paper's API: the item types the plug-in drops.
package org.bukkit;

public enum Material {
    PHANTOM_MEMBRANE, GUNPOWDER
}

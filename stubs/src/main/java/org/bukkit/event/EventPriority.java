// Stand-in for Paper's API: handler order, first to last.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, NORMAL, HIGHEST, MONITOR
}

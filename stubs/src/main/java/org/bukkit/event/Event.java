// Stand-in for Paper's API: the base of all events; dispatch goes by the event's type, so no HandlerList is needed.
package org.bukkit.event;

public abstract class Event {
}

// Stand-in for Paper's API: an entity would catch fire (nothing in this block-less world sets one alight).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityCombustEvent extends EntityEvent implements Cancellable {
    public EntityCombustEvent(Entity entity) {
        super(entity);
    }
}

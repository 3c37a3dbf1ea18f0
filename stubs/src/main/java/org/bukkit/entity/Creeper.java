// Stand-in for Paper's API: a creeper (no vanilla AI here; target and ignition are plain state).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class Creeper extends LivingEntity {
    private LivingEntity target;
    private boolean ignited;

    public Creeper(Location location) {
        super(location, EntityType.CREEPER, UUID.randomUUID(), 20, 1.445);
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public boolean isIgnited() {
        return ignited;
    }

    public void setIgnited(boolean ignited) {
        this.ignited = ignited;
    }
}

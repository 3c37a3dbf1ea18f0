// Stand-in for Paper's API: a vanilla phantom (no AI here), summoned by the example server.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class Phantom extends LivingEntity {
    public Phantom(Location location) {
        super(location, EntityType.PHANTOM, UUID.randomUUID(), 20, 0.175);
    }
}

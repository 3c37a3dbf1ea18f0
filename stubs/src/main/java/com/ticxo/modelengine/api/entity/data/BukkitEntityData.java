// Stand-in for ModelEngine's API: the hitboxes of a base entity.
package com.ticxo.modelengine.api.entity.data;

import com.ticxo.modelengine.api.entity.Hitbox;

public class BukkitEntityData {

    private Hitbox hitbox;
    private Hitbox cullHitbox;

    public void setHitbox(Hitbox hitbox) {
        this.hitbox = hitbox;
    }

    public void setCullHitbox(Hitbox cullHitbox) {
        this.cullHitbox = cullHitbox;
    }
}

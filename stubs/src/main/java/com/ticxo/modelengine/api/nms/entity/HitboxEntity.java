// Stand-in for ModelEngine's API: the hitbox of a model that a player hits.
package com.ticxo.modelengine.api.nms.entity;

import com.ticxo.modelengine.api.model.ActiveModel;

public record HitboxEntity(ActiveModel model) {
}

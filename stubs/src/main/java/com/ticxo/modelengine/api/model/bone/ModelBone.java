// Stand-in for ModelEngine's API: a bone of an active model, made from a blueprint bone.
package com.ticxo.modelengine.api.model.bone;

import com.ticxo.modelengine.api.generator.blueprint.BlueprintBone;

public final class ModelBone {

    private final BlueprintBone blueprintBone;

    public ModelBone(BlueprintBone blueprintBone) {
        this.blueprintBone = blueprintBone;
    }

    public BlueprintBone getBlueprintBone() {
        return blueprintBone;
    }
}

// Stand-in for ModelEngine's API: a bone of a blueprint, with its local rotation in degrees.
package com.ticxo.modelengine.api.generator.blueprint;

import org.joml.Vector3f;

public final class BlueprintBone {

    private final Vector3f localRotation;

    public BlueprintBone(Vector3f localRotation) {
        this.localRotation = localRotation;
    }

    public Vector3f getLocalRotation() {
        return localRotation;
    }
}

// Stand-in for ModelEngine's API: an animation of a blueprint, its loop mode and length in seconds.
package com.ticxo.modelengine.api.generator.blueprint;

public final class BlueprintAnimation {

    private final String name;
    private final String loopMode;
    private final double length;

    public BlueprintAnimation(String name, String loopMode, double length) {
        this.name = name;
        this.loopMode = loopMode;
        this.length = length;
    }

    public String getName() {
        return name;
    }

    public String getLoopMode() {
        return loopMode;
    }

    public double getLength() {
        return length;
    }
}

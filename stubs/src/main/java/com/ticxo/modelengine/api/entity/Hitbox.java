// Stand-in for ModelEngine's API: the size of a hitbox in blocks.
package com.ticxo.modelengine.api.entity;

public final class Hitbox {

    private final double width;
    private final double height;
    private final double depth;
    private final double eyeHeight;

    public Hitbox(double width, double height, double depth, double eyeHeight) {
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.eyeHeight = eyeHeight;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getDepth() {
        return depth;
    }

    public double getEyeHeight() {
        return eyeHeight;
    }
}

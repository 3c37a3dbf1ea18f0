// Stand-in for ModelEngine's API: an animation playing on a model.
package com.ticxo.modelengine.api.animation.property;

public interface IAnimationProperty {

    String getName();
}

// Stand-in for BetterModel's API: how an animation plays; play-once overrides the animation's loop mode.
package kr.toxicity.model.api.animation;

public record AnimationModifier(boolean playOnce) {
    public static final AnimationModifier DEFAULT = new AnimationModifier(false);
    public static final AnimationModifier DEFAULT_WITH_PLAY_ONCE = new AnimationModifier(true);
}

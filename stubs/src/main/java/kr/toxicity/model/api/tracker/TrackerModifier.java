// Stand-in for BetterModel's API: what a tracker does beside showing the model.
package kr.toxicity.model.api.tracker;

public record TrackerModifier(boolean sightTrace, boolean damageAnimation, boolean damageTint) {
    public static final TrackerModifier DEFAULT = builder().build();

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean sightTrace = true;
        private boolean damageAnimation = true;
        private boolean damageTint = true;

        public Builder sightTrace(boolean sightTrace) {
            this.sightTrace = sightTrace;
            return this;
        }

        public Builder damageAnimation(boolean damageAnimation) {
            this.damageAnimation = damageAnimation;
            return this;
        }

        public Builder damageTint(boolean damageTint) {
            this.damageTint = damageTint;
            return this;
        }

        public TrackerModifier build() {
            return new TrackerModifier(sightTrace, damageAnimation, damageTint);
        }
    }
}

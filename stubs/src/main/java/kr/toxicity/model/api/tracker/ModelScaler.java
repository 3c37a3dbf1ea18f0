// Stand-in for BetterModel's API: a model's scale.
package kr.toxicity.model.api.tracker;

public record ModelScaler(float scale) {
    public static ModelScaler value(float scale) {
        return new ModelScaler(scale);
    }
}

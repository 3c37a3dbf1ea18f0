// Stand-in for BetterModel's API: a named .bbmodel source, opened when the models are read.
package kr.toxicity.model.api.data;

import java.io.InputStream;
import java.util.function.Supplier;

public record ModelAsset(String name, Supplier<InputStream> stream) {
    public static ModelAsset of(String name, Supplier<InputStream> stream) {
        return new ModelAsset(name, stream);
    }
}

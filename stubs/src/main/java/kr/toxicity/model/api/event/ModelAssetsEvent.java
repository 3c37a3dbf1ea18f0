// Stand-in for BetterModel's API: collects the model assets other plug-ins add before an import.
package kr.toxicity.model.api.event;

import java.util.Map;

import kr.toxicity.model.api.data.ModelAsset;
import kr.toxicity.model.api.data.renderer.ModelRenderer;

public record ModelAssetsEvent(ModelRenderer.Type type, Map<String, ModelAsset> assets) {
    public void addAsset(ModelAsset asset) {
        if (assets.putIfAbsent(asset.name(), asset) != null) {
            throw new IllegalArgumentException("Duplicate model asset: " + asset.name());
        }
    }
}

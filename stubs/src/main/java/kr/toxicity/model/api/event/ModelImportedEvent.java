// Stand-in for BetterModel's API: fired once a model has been imported.
package kr.toxicity.model.api.event;

import kr.toxicity.model.api.data.renderer.ModelRenderer;

public record ModelImportedEvent(ModelRenderer renderer) {
}

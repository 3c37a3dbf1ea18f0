// Stand-in for BetterModel's API: looks up an imported model by name.
package kr.toxicity.model.api;

import kr.toxicity.model.api.bukkit.BetterModelBukkit;
import kr.toxicity.model.api.data.renderer.ModelRenderer;

public final class BetterModel {
    public static ModelRenderer modelOrNull(String name) {
        return BetterModelBukkit.platform().models().get(name);
    }
}

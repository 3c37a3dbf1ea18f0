// Stand-in for ModelEngine's API: the entry point to blueprints, models and the generator.
package com.ticxo.modelengine.api;

import com.ticxo.modelengine.api.entity.Dummy;
import com.ticxo.modelengine.api.generator.ModelGenerator;
import com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint;
import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModeledEntity;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;

import standin.modelengine.ModelEnginePlugin;

public final class ModelEngineAPI {

    private static final ModelEngineAPI API = new ModelEngineAPI();

    public static ModelEngineAPI getAPI() {
        return API;
    }

    public ModelGenerator getModelGenerator() {
        return ModelEnginePlugin.get().generator;
    }

    public static ModelBlueprint getBlueprint(String name) {
        return ModelEnginePlugin.get().blueprints.get(name);
    }

    public static ModeledEntity createModeledEntity(Dummy<?> base) {
        var modeled = new ModeledEntity(base);
        ModelEnginePlugin.get().modeledEntities.add(modeled);
        return modeled;
    }

    public static ActiveModel createActiveModel(ModelBlueprint blueprint) {
        return new ActiveModel(blueprint);
    }

    public static void callEvent(Event event) {
        Bukkit.getPluginManager().callEvent(event);
    }
}

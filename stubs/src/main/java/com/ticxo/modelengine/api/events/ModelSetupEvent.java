// Stand-in for ModelEngine's API: fired when a model has been set up on a modeled entity.
package com.ticxo.modelengine.api.events;

import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModeledEntity;

import org.bukkit.event.Event;

public class ModelSetupEvent extends Event {

    public ModelSetupEvent(ModeledEntity modeled, ActiveModel model) {
    }
}

// Stand-in for ModelEngine's API: fired for each phase of a blueprint import.
package com.ticxo.modelengine.api.events;

import com.ticxo.modelengine.api.generator.ModelGenerator;

import org.bukkit.event.Event;

public class ModelRegistrationEvent extends Event {

    private final ModelGenerator.Phase phase;

    public ModelRegistrationEvent(ModelGenerator.Phase phase) {
        this.phase = phase;
    }

    public ModelGenerator.Phase getPhase() {
        return phase;
    }
}

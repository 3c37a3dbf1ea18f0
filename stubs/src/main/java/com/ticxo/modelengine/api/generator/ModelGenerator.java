// Stand-in for ModelEngine's API: imports plugins/ModelEngine/blueprints/*.bbmodel into blueprints.
package com.ticxo.modelengine.api.generator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ticxo.modelengine.api.ModelEngineAPI;
import com.ticxo.modelengine.api.entity.Hitbox;
import com.ticxo.modelengine.api.events.ModelRegistrationEvent;
import com.ticxo.modelengine.api.generator.blueprint.BlueprintAnimation;
import com.ticxo.modelengine.api.generator.blueprint.BlueprintBone;
import com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.joml.Vector3f;

import standin.modelengine.ModelEnginePlugin;

public final class ModelGenerator {

    public enum Phase { PRE_IMPORT, FINISHED }

    private final ModelEnginePlugin plugin;

    public ModelGenerator(ModelEnginePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads only the JSON into blueprints; unlike the real generator, it builds no resource pack,
     * so the initial flag changes only the log wording.
     */
    public void importModels(boolean initial) {
        ModelEngineAPI.callEvent(new ModelRegistrationEvent(Phase.PRE_IMPORT));
        Map<String, ModelBlueprint> read = new HashMap<>();
        File[] files = new File(plugin.getDataFolder(), "blueprints").listFiles((dir, name) -> name.endsWith(".bbmodel"));
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName().substring(0, file.getName().length() - ".bbmodel".length());
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                read.put(name, blueprint(name, JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (IOException | RuntimeException exception) {
                plugin.getLogger().warning("Could not read blueprint " + file.getName() + ": " + exception.getMessage());
            }
        }
        plugin.blueprints.clear();
        plugin.blueprints.putAll(read);
        plugin.getLogger().info((initial ? "Imported " : "Re-imported ") + read.size() + " blueprint(s): " + read.keySet());
        ModelEngineAPI.callEvent(new ModelRegistrationEvent(Phase.FINISHED));
    }

    private static ModelBlueprint blueprint(String name, JsonObject json) {
        Map<String, BlueprintBone> bones = new HashMap<>();
        if (json.has("outliner")) {
            addBones(json.getAsJsonArray("outliner"), bones);
        }
        Map<String, BlueprintAnimation> animations = new HashMap<>();
        if (json.has("animations")) {
            for (JsonElement element : json.getAsJsonArray("animations")) {
                JsonObject animation = element.getAsJsonObject();
                String animationName = animation.get("name").getAsString();
                animations.put(animationName, new BlueprintAnimation(animationName,
                        animation.has("loop") ? animation.get("loop").getAsString() : "once",
                        animation.has("length") ? animation.get("length").getAsDouble() : 0D));
            }
        }
        // The main hitbox is the box around all elements (Blockbench units of 1/16 block).
        Vector3f min = new Vector3f(Float.MAX_VALUE);
        Vector3f max = new Vector3f(-Float.MAX_VALUE);
        if (json.has("elements")) {
            for (JsonElement element : json.getAsJsonArray("elements")) {
                min.min(vector(element.getAsJsonObject().getAsJsonArray("from")));
                max.max(vector(element.getAsJsonObject().getAsJsonArray("to")));
            }
        }
        // With no elements, min stays above max and the hitbox is null; otherwise, for example,
        // from 0,0,0 to 16,32,8 gives 1 by 2 by 0.5 blocks and an eye height of 1.7. The real
        // generator takes the hitbox from a bone named hitbox instead.
        Hitbox hitbox = min.x > max.x ? null : new Hitbox((max.x - min.x) / 16D, (max.y - min.y) / 16D,
                (max.z - min.z) / 16D, (max.y - min.y) / 16D * 0.85D);
        return new ModelBlueprint(name, bones, animations, hitbox);
    }

    private static void addBones(JsonArray outliner, Map<String, BlueprintBone> bones) {
        for (JsonElement child : outliner) {
            if (child.isJsonObject()) {
                JsonObject group = child.getAsJsonObject();
                bones.put(group.get("name").getAsString(), new BlueprintBone(
                        group.has("rotation") ? vector(group.getAsJsonArray("rotation")) : new Vector3f()));
                if (group.has("children")) {
                    addBones(group.getAsJsonArray("children"), bones);
                }
            }
        }
    }

    private static Vector3f vector(JsonArray array) {
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }
}

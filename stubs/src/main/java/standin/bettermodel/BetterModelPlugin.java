// Stand-in for BetterModel's API: the plug-in; on the first tick after each enable it imports the models other plug-ins add.
package standin.bettermodel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.toxicity.model.api.bukkit.BetterModelBukkit;
import kr.toxicity.model.api.data.ModelAsset;
import kr.toxicity.model.api.data.renderer.ModelRenderer;
import kr.toxicity.model.api.event.ModelAssetsEvent;
import kr.toxicity.model.api.event.ModelImportedEvent;
import kr.toxicity.model.api.event.PluginStartReloadEvent;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Each enable schedules one reload for the next tick. The reload fires a start-reload event and
 * collects the model assets that listeners add. It parses each asset's JSON into depth-first
 * outliner group names and named animations, then stores the model by name and fires an imported
 * event. A model that fails to read is logged and skipped.
 */
public class BetterModelPlugin extends JavaPlugin {
    private final BetterModelBukkit platform = BetterModelBukkit.install();

    @Override
    public void onEnable() {
        Bukkit.getScheduler().runTask(this, this::reload);
    }

    @Override
    public void onDisable() {
        platform.models().clear();
    }

    private void reload() {
        PluginStartReloadEvent start = new PluginStartReloadEvent(new PluginStartReloadEvent.Zipper());
        platform.eventBus().call(start);
        getLogger().info("Resource pack description: " + start.zipper().metaBuilder().description());
        ModelAssetsEvent assets = new ModelAssetsEvent(ModelRenderer.Type.GENERAL, new LinkedHashMap<>());
        platform.eventBus().call(assets);
        for (ModelAsset asset : assets.assets().values()) {
            ModelRenderer renderer;
            try (Reader reader = new InputStreamReader(asset.stream().get(), StandardCharsets.UTF_8)) {
                renderer = read(asset.name(), JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException | RuntimeException exception) {
                getLogger().warning("Could not import model " + asset.name() + ": " + exception.getMessage());
                continue;
            }
            platform.models().put(renderer.name(), renderer);
            getLogger().info("Imported model " + renderer.name() + ": bones " + renderer.bones()
                    + ", animations " + renderer.animations());
            platform.eventBus().call(new ModelImportedEvent(renderer));
        }
    }

    private ModelRenderer read(String name, JsonObject model) {
        List<String> bones = new ArrayList<>();
        groups(model.getAsJsonArray("outliner"), bones);
        Map<String, ModelRenderer.Animation> animations = new LinkedHashMap<>();
        if (model.has("animations")) {
            for (JsonElement element : model.getAsJsonArray("animations")) {
                JsonObject animation = element.getAsJsonObject();
                animations.put(animation.get("name").getAsString(), new ModelRenderer.Animation(
                        animation.get("length").getAsDouble(), animation.get("loop").getAsString()));
            }
        }
        return new ModelRenderer(this, name, bones, animations);
    }

    private static void groups(JsonArray outliner, List<String> bones) {
        for (JsonElement node : outliner) {
            if (node.isJsonObject()) {
                bones.add(node.getAsJsonObject().get("name").getAsString());
                groups(node.getAsJsonObject().getAsJsonArray("children"), bones);
            }
        }
    }
}

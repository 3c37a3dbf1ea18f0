// Stand-in for ModelEngine's API: the ModelEngine plug-in; holds blueprints and modeled entities, imports on the first tick, sends hits to the dummy.
package standin.modelengine;

import com.ticxo.modelengine.api.generator.ModelGenerator;
import com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint;
import com.ticxo.modelengine.api.model.ModeledEntity;
import com.ticxo.modelengine.api.nms.entity.HitboxEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class ModelEnginePlugin extends JavaPlugin implements Listener {

    public final Map<String, ModelBlueprint> blueprints = new HashMap<>();
    public final List<ModeledEntity> modeledEntities = new CopyOnWriteArrayList<>();
    public final ModelGenerator generator = new ModelGenerator(this);
    private boolean hurting;

    public static ModelEnginePlugin get() {
        return (ModelEnginePlugin) Bukkit.getPluginManager().getPlugin("ModelEngine");
    }

    @Override
    public void onEnable() {
        Bukkit.getPluginManager().registerEvents(this, this);
        Bukkit.getScheduler().runTask(this, () -> generator.importModels(true));
        // A model whose base entity is gone is removed, as the renderer would.
        Bukkit.getScheduler().runTaskTimer(this, () -> modeledEntities.forEach(modeled -> {
            if (modeled.getBase().isRemoved()) {
                modeled.markRemoved();
                modeled.destroy();
            }
        }), 1L, 1L);
    }

    // A player's hit on an entity whose model has a hitbox lands on that hitbox and goes to the dummy.
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (hurting || !(event.getDamager() instanceof Player player)) {
            return;
        }
        for (ModeledEntity modeled : modeledEntities) {
            var model = modeled.getLastHitboxOverride();
            if (model != null && event.getEntity().equals(modeled.getBase().getOriginal()) && modeled.getBase().isAlive()) {
                event.setCancelled(true);
                hurting = true;
                try {
                    modeled.getBase().hurt(new HitboxEntity(model), player, null, (float) event.getDamage());
                } finally {
                    hurting = false;
                }
                return;
            }
        }
    }
}

// Stand-in for BetterModel's API: the Bukkit platform with its event bus and the models it imported.
package kr.toxicity.model.api.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kr.toxicity.model.api.data.renderer.ModelRenderer;
import kr.toxicity.model.api.event.ModelEventListener;

import org.bukkit.plugin.Plugin;

public final class BetterModelBukkit {
    private static BetterModelBukkit platform;
    private final EventBus eventBus = new EventBus();
    private final Map<String, ModelRenderer> models = new ConcurrentHashMap<>();

    public static BetterModelBukkit platform() {
        return platform;
    }

    public static BetterModelBukkit install() {
        return platform = new BetterModelBukkit();
    }

    public EventBus eventBus() {
        return eventBus;
    }

    public Map<String, ModelRenderer> models() {
        return models;
    }

    public static final class EventBus {
        private final List<Consumer<Object>> handlers = new CopyOnWriteArrayList<>();

        public <T> ModelEventListener subscribe(Plugin plugin, Class<T> type, Consumer<T> handler) {
            Consumer<Object> typed = event -> {
                if (type.isInstance(event)) {
                    handler.accept(type.cast(event));
                }
            };
            handlers.add(typed);
            return () -> handlers.remove(typed);
        }

        public void call(Object event) {
            handlers.forEach(handler -> handler.accept(event));
        }
    }
}

// Stand-in for Paper's API: the plug-in list and the event bus (dispatch by event type and priority).
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Listener listener, Plugin plugin, Method method, EventHandler settings) {
    }

    public void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    public List<Plugin> getPlugins() {
        return List.copyOf(plugins);
    }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        Bukkit.getServer().print("[Server] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (RuntimeException | LinkageError exception) {
            Bukkit.getServer().print("[Server] Error while enabling " + plugin.getName() + ": " + exception);
            exception.printStackTrace(System.out);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        Bukkit.getServer().print("[Server] Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (RuntimeException | LinkageError exception) {
            Bukkit.getServer().print("[Server] Error while disabling " + plugin.getName() + ": " + exception);
            exception.printStackTrace(System.out);
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        unregister(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Scans only the listener class's declared methods and never checks that the plug-in is
        // enabled; Bukkit also picks up inherited public handlers and refuses a disabled plug-in.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, plugin, method, settings));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.settings().priority()));
    }

    public void unregister(Object listenerOrPlugin) {
        handlers.removeIf(handler -> handler.listener() == listenerOrPlugin || handler.plugin() == listenerOrPlugin);
    }

    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                Bukkit.getServer().print("[Server] Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName() + ": " + exception.getCause());
                exception.getCause().printStackTrace(System.out);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}

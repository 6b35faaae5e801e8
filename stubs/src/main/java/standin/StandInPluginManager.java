/* Stand-in server (not Minecraft): the host's part that the plug-in relies on, for the API stand-in. */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** The loaded plug-ins by name, and the @EventHandler methods of their listeners. */
public class StandInPluginManager implements PluginManager {
    final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final StandInServer server;

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    private record Handler(Listener listener, Method method, int priority) {
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                // The ignoreCancelled flag and the plugin argument are never read, so these
                // handlers run even on an event that is already cancelled. Bukkit skips
                // ignoreCancelled handlers in that case, and it refuses to register listeners for
                // a plug-in that is not enabled.
                handlers.add(new Handler(listener, method, handler.priority().ordinal()));
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** The handlers for exactly this event class, from LOWEST to MONITOR, each in the order registered. */
    void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0] == event.getClass()) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparingInt(Handler::priority));
        for (Handler handler : matching) {
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                server.print("could not pass " + event.getClass().getSimpleName() + ": " + cause);
                cause.printStackTrace(server.out);
            }
        }
    }
}

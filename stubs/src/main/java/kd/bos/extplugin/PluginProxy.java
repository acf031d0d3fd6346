// Stand-in for the platform class kd.bos.extplugin.PluginProxy: extensions found through java.util.ServiceLoader.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * The registered implementations of an extension point (META-INF/services); none unless registered.
 */
public class PluginProxy<T> {

    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint) {
        return new PluginProxy<>(type);
    }

    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        for (T plugin : ServiceLoader.load(type)) {
            plugins.add(plugin);
        }
        return plugins;
    }
}

/* Stand-in for the platform's plugin proxy: the plugins of the type are those ServiceLoader finds. */
package kd.bos.extplugin;

import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

public final class PluginProxy<T> {

    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extensionPoint) {
        return new PluginProxy<>(type);
    }

    public List<T> getPlugins() {
        return ServiceLoader.load(type).stream().map(ServiceLoader.Provider::get).collect(Collectors.toList());
    }
}

// Stand-in for the Bukkit/Spigot server API (see stubs/pom.xml): only the members that LightAuth and bStats call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Loads one plugin from its jar (or classes folder) through the plugin.yml inside it.
 */
public final class PluginClassLoader extends URLClassLoader {
    private final JavaPlugin plugin;

    public PluginClassLoader(Server server, File file, File pluginsFolder) throws IOException, ReflectiveOperationException {
        super(new URL[] {file.toURI().toURL()}, PluginClassLoader.class.getClassLoader());
        URL yml = findResource("plugin.yml");
        if (yml == null) {
            throw new IOException("No plugin.yml in " + file);
        }
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        // A main class that is no JavaPlugin fails the cast here, where Bukkit throws
        // InvalidPluginException.
        plugin = (JavaPlugin) loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getName()), this);
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public Map<String, PluginCommand> getCommands() {
        return plugin.getCommands();
    }

    public void setEnabled(boolean enabled) {
        plugin.setEnabled(enabled);
    }
}

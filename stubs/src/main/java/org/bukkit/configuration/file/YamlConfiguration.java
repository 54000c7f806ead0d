// Stand-in for the Bukkit/Spigot server API (see stubs/pom.xml): only the members that LightAuth and bStats call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * YAML through SnakeYAML. A ConfigurationSerializable value is written as its map with the key "=="
 * naming its class, and read back through that class's static deserialize(Map).
 */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            Object root = new Yaml().load(file.exists() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "");
            if (root instanceof Map<?, ?> values) {
                values.forEach((key, value) -> config.map.put(String.valueOf(key), fromYaml(value)));
            }
        } catch (IOException | RuntimeException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    @Override
    public String saveToString() {
        // Unlike Bukkit, which only adds defaults to the saved output, this stub stores each unset
        // default into the configuration itself while saving.
        if (options.copyDefaults) {
            defaults.forEach((path, value) -> {
                if (!isSet(path)) {
                    set(path, value);
                }
            });
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String header = options.header == null ? "" : "# " + options.header.replace("\n", "\n# ") + "\n";
        return header + (map.isEmpty() ? "" : new Yaml(dumper).dump(toYaml(map)));
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("==", value.getClass().getName());
            data.putAll(serializable.serialize());
            return data;
        }
        if (value instanceof Map<?, ?> values) {
            Map<String, Object> data = new LinkedHashMap<>();
            values.forEach((key, child) -> data.put(String.valueOf(key), toYaml(child)));
            return data;
        }
        return value;
    }

    private static Object fromYaml(Object value) {
        if (!(value instanceof Map<?, ?> values)) {
            return value;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        values.forEach((key, child) -> data.put(String.valueOf(key), fromYaml(child)));
        if (!data.containsKey("==")) {
            return data;
        }
        try {
            // Only a static deserialize(Map) is tried here, while Bukkit also accepts
            // valueOf(Map), a Map constructor and registered aliases.
            return Class.forName((String) data.remove("=="), true, Thread.currentThread().getContextClassLoader())
                    .getMethod("deserialize", Map.class).invoke(null, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot deserialize " + data, e);
        }
    }
}

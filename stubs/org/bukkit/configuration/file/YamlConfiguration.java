// Stand-in for the Bukkit API's YamlConfiguration: reads a YAML file with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<String, Object> values) {
        super(values);
    }

    /** A missing or unreadable file gives an empty configuration, as on a server. */
    public static YamlConfiguration loadConfiguration(File file) {
        Map<String, Object> values = null;
        try (var in = new FileInputStream(file)) {
            // Malformed YAML throws here, while Bukkit logs it and returns an empty configuration.
            values = new Yaml().load(in);
        } catch (IOException ignored) {
            // Left empty.
        }
        return new YamlConfiguration(values == null ? new LinkedHashMap<>() : values);
    }
}

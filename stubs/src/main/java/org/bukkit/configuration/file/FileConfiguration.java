// Stand-in for Bukkit's FileConfiguration: a YAML file read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {

    private FileConfiguration(Map<?, ?> values) {
        super(values);
    }

    /** An empty configuration when the file is missing or empty. */
    public static FileConfiguration load(File file) {
        if (!file.exists()) {
            return new FileConfiguration(new LinkedHashMap<>());
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            Map<?, ?> values = new Yaml().load(in);
            return new FileConfiguration(values == null ? new LinkedHashMap<>() : values);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

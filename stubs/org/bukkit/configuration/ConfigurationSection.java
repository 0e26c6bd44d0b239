package org.bukkit.configuration;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the server API's configuration: a YAML file read with snakeyaml, its keys as
 * strings in file order, and values found by dotted paths such as "Vault.Bother".
 */
public class ConfigurationSection {

    private final Map<String, Object> values;

    private ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public static ConfigurationSection load(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object yaml = new Yaml().load(reader);
            return new ConfigurationSection(yaml == null ? new LinkedHashMap<String, Object>() : (Map<String, Object>) keysAsStrings(yaml));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object keysAsStrings(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            map.put(String.valueOf(entry.getKey()), keysAsStrings(entry.getValue()));
        }
        return map;
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    public boolean isSet(String path) {
        return get(path) != null;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : String.valueOf(value);
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public long getLong(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<String>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                // Every item is turned to text here, null and nested lists or maps too, whereas
                // Bukkit keeps only strings and primitive wrapper values.
                list.add(String.valueOf(item));
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value) : null;
    }

    /**
     * The direct children only, as the plug-in asks for with deep false.
     */
    public Map<String, Object> getValues(boolean deep) {
        // The deep flag is ignored and the backing map itself is returned, whereas Bukkit with
        // deep true also lists nested paths, and always in a new map.
        return values;
    }

}

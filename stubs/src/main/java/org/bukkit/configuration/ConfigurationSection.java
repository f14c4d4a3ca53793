/* Stand-in for Paper's ConfigurationSection: nested maps read and written by dotted paths. */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value;
    }

    public void set(String path, Object value) {
        Map<String, Object> map = values;
        String[] keys = path.split("\\.");
        for (int index = 0; index < keys.length - 1; index++) {
            if (!(map.get(keys[index]) instanceof Map) && value != null) {
                map.put(keys[index], new LinkedHashMap<>());
            }
            if (!(map.get(keys[index]) instanceof Map)) {
                return;
            }
            map = (Map<String, Object>) map.get(keys[index]);
        }
        if (value == null) {
            map.remove(keys[keys.length - 1]);
        } else {
            map.put(keys[keys.length - 1], value);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    public ConfigurationSection getConfigurationSection(String path) {
        var section = new ConfigurationSection();
        section.values = get(path) instanceof Map<?, ?> map ? (Map<String, Object>) map : null;
        return section.values == null ? null : section;
    }

    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored and only the top-level keys come back, unlike Bukkit, where
        // true also lists the nested paths.
        return values.keySet();
    }
}

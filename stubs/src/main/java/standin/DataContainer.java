/* Stand-in server (not Minecraft): the host's part that the plug-in relies on, for the API stand-in. */
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Persistent data of a chest block or an item: values by key, read back only as the type they were set as. */
public class DataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        // A key set with a different type reads back as null here, whereas Bukkit's container
        // throws IllegalArgumentException.
        return has(key, type) ? type.getComplexType().cast(values.get(key)) : null;
    }

    boolean isEmpty() {
        return values.isEmpty();
    }

    DataContainer copy() {
        DataContainer copy = new DataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /** key: [Byte|String, value], so that a byte survives YAML, which reads every number back as an int. */
    Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key.toString(),
                List.of(value.getClass().getSimpleName(), value instanceof Byte b ? (int) b : value)));
        return out;
    }

    static DataContainer deserialize(Map<?, ?> map) {
        DataContainer data = new DataContainer();
        map.forEach((key, entry) -> {
            List<?> typed = (List<?>) entry;
            Object value = "Byte".equals(typed.get(0)) ? (Object) ((Number) typed.get(1)).byteValue() : String.valueOf(typed.get(1));
            data.values.put(NamespacedKey.fromString(String.valueOf(key)), value);
        });
        return data;
    }
}

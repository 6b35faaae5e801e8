/* Stand-in server (not Minecraft): the host's part that the plug-in relies on, for the API stand-in. */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** An item's meta: display name, lore and persistent data; a compass's also points somewhere. */
public class StandInMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private DataContainer data = new DataContainer();

    /** A COMPASS gets compass meta, as on a real server; every other type plain meta. */
    public static ItemMeta forType(Material type) {
        return type == Material.COMPASS ? new Compass() : new StandInMeta();
    }

    public static ItemMeta deserialize(Material type, Map<?, ?> map) {
        StandInMeta meta = (StandInMeta) forType(type);
        meta.displayName = (String) map.get("display-name");
        if (map.get("lore") instanceof List<?> lines) {
            meta.setLore(lines.stream().map(String::valueOf).toList());
        }
        if (map.get("data") instanceof Map<?, ?> values) {
            meta.data = DataContainer.deserialize(values);
        }
        return meta;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public List<String> getLore() {
        return lore != null ? new ArrayList<>(lore) : null;
    }

    @Override
    public void setLore(List<String> lines) {
        lore = lines != null ? new ArrayList<>(lines) : null;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("display-name", displayName);
        }
        if (lore != null) {
            map.put("lore", new ArrayList<>(lore));
        }
        if (!data.isEmpty()) {
            map.put("data", data.serialize());
        }
        return map;
    }

    @Override
    public StandInMeta clone() {
        try {
            StandInMeta copy = (StandInMeta) super.clone();
            copy.setLore(lore);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Compass meta: the lodestone the needle points at. */
    static class Compass extends StandInMeta implements CompassMeta {
        /**
         * serialize() leaves out the lodestone, so ItemStack.serialize and deserialize lose it and
         * isSimilar ignores it, whereas real compass meta saves and compares it.
         */
        private Location lodestone;

        @Override
        public Location getLodestone() {
            return lodestone != null ? lodestone.clone() : null;
        }

        @Override
        public void setLodestone(Location location) {
            lodestone = location != null ? location.clone() : null;
        }

        @Override
        public void setLodestoneTracked(boolean tracked) {
            // Nothing here checks for a lodestone block, so tracking changes nothing.
        }
    }
}

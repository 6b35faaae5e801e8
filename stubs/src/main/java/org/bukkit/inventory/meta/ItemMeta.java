/* Stand-in for the Bukkit server API (no registry here serves it): only the members the plug-in calls. */
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    String getDisplayName();

    void setDisplayName(String name);

    List<String> getLore();

    void setLore(List<String> lore);

    ItemMeta clone();

    /** Plain values that ItemStack.serialize stores and StandInMeta.deserialize reads back. */
    Map<String, Object> serialize();
}

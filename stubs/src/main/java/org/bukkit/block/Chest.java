/* Stand-in for the Bukkit server API (no registry here serves it): only the members the plug-in calls. */
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface Chest extends BlockState, PersistentDataHolder {
    void setCustomName(String name);
}

/* Stand-in for the Bukkit server API (no registry here serves it): only the members the plug-in calls. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open screen: the inventory shown above the player's own. */
public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();
}

/* Stand-in for the Bukkit server API (no registry here serves it): only the members the plug-in calls. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A stack lying in the world. */
public interface Item extends Entity {
    ItemStack getItemStack();
}

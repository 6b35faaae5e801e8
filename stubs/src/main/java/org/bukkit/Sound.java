/* Stand-in for the Bukkit server API (no registry here serves it): only the members the plug-in calls. */
package org.bukkit;

public enum Sound {
    BLOCK_CHEST_OPEN, ENTITY_ITEM_BREAK, ENTITY_PLAYER_LEVELUP
}

/* Stand-in for the Bukkit server API (no registry here serves it): only the members the plug-in calls. */
package org.bukkit.inventory.meta;

import org.bukkit.Location;

public interface CompassMeta extends ItemMeta {
    Location getLodestone();

    void setLodestone(Location location);

    void setLodestoneTracked(boolean tracked);
}

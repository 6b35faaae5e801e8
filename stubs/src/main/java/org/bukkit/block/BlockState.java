/* Stand-in for the Bukkit server API (no registry here serves it): only the members the plug-in calls. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A snapshot of a block; update() writes it back. */
public interface BlockState {
    Material getType();

    World getWorld();

    Location getLocation();

    int getX();

    int getY();

    int getZ();

    boolean update();
}

/* Stand-in for the Bukkit server API (no registry here serves it): only the members the plug-in calls. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}

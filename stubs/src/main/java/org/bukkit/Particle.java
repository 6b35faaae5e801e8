/* Stand-in for the Bukkit server API (no registry here serves it): only the members the plug-in calls. */
package org.bukkit;

public enum Particle {
    ENCHANT, HAPPY_VILLAGER, SMOKE, TOTEM_OF_UNDYING
}

/* Stand-in for the Bukkit server API (no registry here serves it): only the members the plug-in calls. */
package org.bukkit.entity;

public interface ArmorStand extends Entity {
    String getCustomName();

    void setCustomName(String name);

    void setCustomNameVisible(boolean visible);

    void setVisible(boolean visible);

    void setGravity(boolean gravity);

    void setMarker(boolean marker);

    void setInvulnerable(boolean invulnerable);

    void setSmall(boolean small);

    void setBasePlate(boolean basePlate);

    void setArms(boolean arms);

    void setPersistent(boolean persistent);
}

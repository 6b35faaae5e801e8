/* Stand-in for the Bukkit server API (no registry here serves it): only the members the plug-in calls. */
package org.bukkit;

/** The block and item types a player here would carry or place; AIR is the only air. */
public enum Material {
    AIR(true), STONE(true), DIRT(true), COBBLESTONE(true), OAK_LOG(true), OAK_PLANKS(true), GLASS(true),
    CHEST(true), TRAPPED_CHEST(true), COMPASS(false), DIAMOND(false), IRON_INGOT(false), GOLD_INGOT(false),
    BREAD(false), APPLE(false), ARROW(false), BOW(false), DIAMOND_SWORD(false), DIAMOND_PICKAXE(false),
    IRON_SWORD(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** The constant of that exact name, or null. */
    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }
}

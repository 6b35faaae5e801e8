package com.yourname.deathchest.managers;

/**
 * Immutable per-world settings. The lifetime is in seconds and the XP share is a percentage.
 */
public class WorldSettings {

    private final String worldName;
    private final boolean enabled;
    private final int chestLifetime;
    private final double economyCost;
    private final int xpPercentage;

    /**
     * Constructor for WorldSettings
     *
     * @param worldName      The name of the world
     * @param enabled        Whether death chests are enabled in this world
     * @param chestLifetime  The lifetime of death chests in this world (seconds)
     * @param economyCost    The economy cost in this world
     * @param xpPercentage   The percentage of XP to store in death chests (0-100)
     */
    public WorldSettings(String worldName, boolean enabled, int chestLifetime, double economyCost, int xpPercentage) {
        this.worldName = worldName;
        this.enabled = enabled;
        this.chestLifetime = chestLifetime;
        this.economyCost = economyCost;
        this.xpPercentage = xpPercentage;
    }

    /**
     * Get the name of the world this configuration is for
     *
     * @return The world name
     */
    public String getWorldName() {
        return worldName;
    }

    /**
     * Check if death chests are enabled in this world
     *
     * @return true if enabled, false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Get the lifetime of death chests in this world
     *
     * @return The lifetime in seconds
     */
    public int getChestLifetime() {
        return chestLifetime;
    }

    /**
     * Get the economy cost in this world
     *
     * @return The economy cost
     */
    public double getEconomyCost() {
        return economyCost;
    }

    /**
     * Get the percentage of XP to store in death chests
     *
     * @return The XP percentage (0-100)
     */
    public int getXpPercentage() {
        return xpPercentage;
    }

    /**
     * Calculate the amount of XP to store in a death chest
     *
     * @param totalXp The total XP points the player has
     * @return The amount of XP to store
     */
    public int calculateStoredXp(int totalXp) {
        // Values at or below 0 store nothing and values at or above 100 store everything, so
        // out-of-range percentages behave like 0 or 100.
        if (xpPercentage <= 0) {
            return 0;
        }

        if (xpPercentage >= 100) {
            return totalXp;
        }

        // For example, 1234 XP at 25% gives 308.5, which rounds to 309. The long from Math.round
        // always fits in an int, because the result never exceeds totalXp.
        return (int) Math.round(totalXp * (xpPercentage / 100.0));
    }

    @Override
    public String toString() {
        return "WorldSettings{" +
                "worldName='" + worldName + '\'' +
                ", enabled=" + enabled +
                ", chestLifetime=" + chestLifetime +
                ", economyCost=" + economyCost +
                ", xpPercentage=" + xpPercentage +
                '}';
    }
}

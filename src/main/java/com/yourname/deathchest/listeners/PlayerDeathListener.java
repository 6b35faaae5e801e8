/*
 * Turns a player's death into a death chest. A death passes through three checks first: the use
 * permission, keepInventory, and whether the world is enabled. The handler then copies the
 * inventory, clears the normal drops, and optionally converts the player's experience into stored
 * XP. Items, a location, a paid flag and the XP go to the chest manager. The location is the
 * configured bank location when the bank is enabled, otherwise where the player died. When enabled
 * and permitted, a compass is given one tick later.
 */
package com.yourname.deathchest.listeners;

import com.yourname.deathchest.DeathChest;
import com.yourname.deathchest.managers.WorldSettings;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Listener for player death events
 */
public class PlayerDeathListener implements Listener {

    private final DeathChest plugin;

    public PlayerDeathListener(DeathChest plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority runs after lower-priority handlers, so the keepInventory flag and drop list
     * seen here already include their changes.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        String worldName = player.getWorld().getName();
        
        // Check permission
        if (!player.hasPermission("deathchest.use")) return;

        // Respect keepInventory
        if (event.getKeepInventory()) {
            plugin.getLogger().info("Skipping death chest for " + player.getName() + " because keepInventory is enabled.");
            return;
        }

        // Check if world is enabled for death chests
        plugin.getLogger().info("Player " + player.getName() + " died in world: '" + worldName + "'");
        WorldSettings worldSettings = plugin.getWorldSettings(player.getWorld());
        plugin.getLogger().info("World settings for '" + worldName + "': enabled=" + worldSettings.isEnabled() + ", lifetime=" + worldSettings.getChestLifetime());
        
        if (!worldSettings.isEnabled()) {
            plugin.getLogger().info("Death chest DISABLED for world '" + worldName + "' - not creating chest");
            plugin.getMessageManager().sendMessage(player, "chest-world-disabled");
            return;
        }
        plugin.getLogger().info("Death chest ENABLED for world '" + worldName + "' - proceeding to create chest");

        // Collect player inventory items
        List<ItemStack> items = new ArrayList<>();
        // Null and AIR slots are skipped, and each stack is cloned so the copies stay independent
        // of the player's inventory, which the server empties after this event.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                items.add(item.clone());
            }
        }

        // Clear drops
        event.getDrops().clear();

        // Calculate stored XP
        int storedXp = 0;
        if (plugin.isXpStorageEnabled()) {
            int totalExp = calculateTotalExperience(player);
            storedXp = worldSettings.calculateStoredXp(totalExp);
            // Dropped experience is zeroed so the same XP is not both spilled as orbs and stored
            // in the chest.
            event.setDroppedExp(0);
        }

        // Determine spawn location
        Location spawnLocation;
        if (plugin.isBankEnabled()) {
            spawnLocation = plugin.getBankLocation();
        } else {
            spawnLocation = player.getLocation();
        }

        // Check if economy cost is enabled
        boolean isPaid = plugin.isEconomyEnabled();

        // Create death chest
        plugin.getChestManager().createDeathChest(player, items, spawnLocation, isPaid, storedXp);

        // Send help messages
        plugin.getMessageManager().sendMessageNoPrefix(player, "help-list");
        plugin.getMessageManager().sendMessageNoPrefix(player, "help-back");

        // Give compass if enabled. It waits a tick: the server clears the inventory after this
        // event, and the chest the compass points at is only placed on the next tick.
        if (plugin.isCompassEnabled() && plugin.isGiveCompassOnDeath() && player.hasPermission("deathchest.compass")) {
            plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getCompassManager().giveCompass(player));
        }
    }

    /**
     * Adds the cost of every completed level from 0 to level-1, then the rounded fraction of the
     * current level. For example, level 2 with progress 0.5 gives 7 + 9 = 16, plus round(0.5 * 11)
     * = 6, for 22.
     */
    private int calculateTotalExperience(Player player) {
        int level = player.getLevel();
        float expProgress = player.getExp();

        int totalExp = 0;
        for (int i = 0; i < level; i++) {
            totalExp += getExpToLevel(i);
        }

        totalExp += Math.round(expProgress * getExpToLevel(level));
        return totalExp;
    }

    /**
     * Cost to go from this level to the next, in three linear bands: 2L+7 up to 15, 5L-38 up to
     * 30, 9L-158 above. For example, level 15 costs 37, 16 costs 42 and 31 costs 121.
     */
    private int getExpToLevel(int level) {
        if (level <= 15) {
            return (2 * level) + 7;
        } else if (level <= 30) {
            return (5 * level) - 38;
        } else {
            return (9 * level) - 158;
        }
    }
}

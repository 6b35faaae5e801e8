/*
 * Builds and maintains compass items that point a player toward one of their own death chests, as
 * recorded in the plugin's chests configuration. A compass is marked by storing its owner's UUID
 * as a string under a plugin-scoped key in the item's persistent data, and isDeathChestCompass and
 * getCompassOwner read that mark back. updateCompassTarget asks findNearestDeathChest for a chest
 * location, stores it as the compass's lodestone and rewrites the lore with world, coordinates and
 * distance. A repeating scheduler task started by startCompassUpdater runs updateAllCompasses over
 * every online player's inventory, and updateTaskId records whether that task is live.
 */
package com.yourname.deathchest.managers;

import com.yourname.deathchest.DeathChest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class CompassManager {

    private final DeathChest plugin;
    private final NamespacedKey compassKey;
    /**
     * Holds -1 whenever no updater task is scheduled; startCompassUpdater and stopCompassUpdater
     * keep it matched to the scheduler.
     */
    private int updateTaskId = -1;

    /**
     * Constructor for CompassManager
     *
     * @param plugin The main plugin instance
     */
    public CompassManager(DeathChest plugin) {
        this.plugin = plugin;
        this.compassKey = new NamespacedKey(plugin, "death_chest_compass");
    }

    /**
     * Start the compass updater task
     */
    public void startCompassUpdater() {
        // Cancels an earlier timer first, so calling start twice leaves only one task running.
        if (updateTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(updateTaskId);
        }

        int updateInterval = plugin.getCompassUpdateInterval();
        // Bukkit's runTaskTimer runs on the main server thread: the first run comes after 20
        // ticks, then one every updateInterval ticks.
        updateTaskId = plugin.getServer().getScheduler().runTaskTimer(plugin, this::updateAllCompasses, 20L, updateInterval).getTaskId();
    }

    /**
     * Stop the compass updater task
     */
    public void stopCompassUpdater() {
        if (updateTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(updateTaskId);
            // Resetting lets a later stop skip the cancel and lets start schedule afresh.
            updateTaskId = -1;
        }
    }

    /**
     * Create a Death Chest Compass for a player
     *
     * @param player The player to create the compass for
     * @return The Death Chest Compass item
     */
    public ItemStack createDeathChestCompass(Player player) {
        ItemStack compass = new ItemStack(Material.COMPASS);
        ItemMeta meta = compass.getItemMeta();

        // Without meta the compass carries no mark, so isDeathChestCompass will later reject this
        // item.
        if (meta == null) {
            return compass;
        }

        String name = plugin.getConfig().getString("compass.name", "&c&lDeath Chest Compass");
        meta.setDisplayName(MessageManager.colorize(name));

        meta.setLore(getConfiguredBaseLore());

        // The stored UUID string is the only thing that tells this item apart from an ordinary
        // compass.
        meta.getPersistentDataContainer().set(compassKey, PersistentDataType.STRING, player.getUniqueId().toString());

        // The meta must be written back before updateCompassTarget, because that method reads the
        // meta from the item again and checks the mark.
        compass.setItemMeta(meta);
        updateCompassTarget(compass, player);

        return compass;
    }

    /**
     * Check if an item is a Death Chest Compass
     *
     * @param item The item to check
     * @return true if the item is a Death Chest Compass, false otherwise
     */
    public boolean isDeathChestCompass(ItemStack item) {
        if (item == null || item.getType() != Material.COMPASS) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        // Only the presence of a string value counts here; whether it parses as a UUID is checked
        // in getCompassOwner.
        return meta.getPersistentDataContainer().has(compassKey, PersistentDataType.STRING);
    }

    /**
     * Get the owner UUID of a Death Chest Compass
     *
     * @param item The compass item
     * @return The owner UUID, or null if not a valid compass
     */
    public UUID getCompassOwner(ItemStack item) {
        if (!isDeathChestCompass(item)) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }

        String ownerString = meta.getPersistentDataContainer().get(compassKey, PersistentDataType.STRING);
        if (ownerString == null) {
            return null;
        }

        // A malformed stored string gives null instead of an exception, so callers treat it as a
        // compass with no owner.
        try {
            return UUID.fromString(ownerString);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Update the compass target to the nearest death chest
     *
     * @param compass The compass item
     * @param player  The player
     */
    public void updateCompassTarget(ItemStack compass, Player player) {
        if (!isDeathChestCompass(compass)) {
            return;
        }

        // The search runs before the meta is read, since the lore depends on its result.
        Location nearestChest = findNearestDeathChest(player);

        ItemMeta meta = compass.getItemMeta();
        if (meta == null) {
            return;
        }

        // Only CompassMeta can hold a lodestone; when no chest is found the old lodestone stays
        // and only the lore switches to the "not found" text.
        if (nearestChest != null && meta instanceof CompassMeta compassMeta) {
            compassMeta.setLodestone(nearestChest);
            // Untracked means the compass points at the stored position even though no lodestone
            // block stands there.
            compassMeta.setLodestoneTracked(false);

            compassMeta.setLore(buildDynamicLore(player, nearestChest));
            compass.setItemMeta(compassMeta);
        } else {
            meta.setLore(buildDynamicLore(player, null));
            compass.setItemMeta(meta);
        }
    }

    /**
     * Find the nearest death chest for a player
     *
     * @param player The player
     * @return The location of the nearest death chest, or null if none found
     */
    public Location findNearestDeathChest(Player player) {
        // Each child key of "chests" is a chest id whose section holds owner, world and x, y, z.
        ConfigurationSection chests = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chests == null) {
            return null;
        }

        Location playerLocation = player.getLocation();
        Location nearestLocation = null;
        double nearestDistance = Double.MAX_VALUE;

        for (String chestId : chests.getKeys(false)) {
            ConfigurationSection chestSection = chests.getConfigurationSection(chestId);
            if (chestSection == null) {
                continue;
            }

            String ownerString = chestSection.getString("owner");
            if (ownerString == null) {
                continue;
            }

            UUID owner;
            try {
                owner = UUID.fromString(ownerString);
            } catch (IllegalArgumentException e) {
                continue;
            }

            // Chests owned by other players are ignored, as are entries above with no owner or an
            // unparsable owner.
            if (!player.getUniqueId().equals(owner)) {
                continue;
            }

            String worldName = chestSection.getString("world");
            if (worldName == null) {
                continue;
            }

            // A world that is not loaded returns null here, and that chest is skipped.
            World world = plugin.getServer().getWorld(worldName);
            if (world == null) {
                continue;
            }

            int x = chestSection.getInt("x");
            int y = chestSection.getInt("y");
            int z = chestSection.getInt("z");
            // Adding 0.5 to x and z aims at the block's centre, not its corner.
            Location chestLocation = new Location(world, x + 0.5, y, z + 0.5);

            // Same-world chests compete by squared distance, which keeps the same order as real
            // distance without a square root. A chest in another world is only a fallback: if it
            // is seen first it is stored, but nearestDistance stays at MAX_VALUE, so any
            // same-world chest still replaces it. For example, a nether chest seen first, then an
            // overworld chest 10 blocks away (100 squared) from an overworld player, ends with the
            // overworld chest. Among other-world chests, the first one seen wins.
            if (player.getWorld().equals(world)) {
                double distance = playerLocation.distanceSquared(chestLocation);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestLocation = chestLocation;
                }
            } else {
                if (nearestLocation == null) {
                    nearestLocation = chestLocation;
                }
            }
        }

        return nearestLocation;
    }

    /**
     * Update all compasses for all online players
     */
    public void updateAllCompasses() {
        // Empty inventory slots come back as null, which isDeathChestCompass rejects.
        for (Player player : Bukkit.getOnlinePlayers()) {
            for (ItemStack item : player.getInventory().getContents()) {
                if (isDeathChestCompass(item)) {
                    UUID owner = getCompassOwner(item);
                    // A compass carried by someone other than its owner is left untouched.
                    if (owner != null && owner.equals(player.getUniqueId())) {
                        updateCompassTarget(item, player);
                    }
                }
            }
        }
    }

    /**
     * Give a Death Chest Compass to a player
     * If the player already has one, update its target
     *
     * @param player The player to give the compass to
     */
    public void giveCompass(Player player) {
        if (!plugin.isCompassEnabled()) {
            plugin.getMessageManager().sendMessage(player, "compass-disabled");
            return;
        }

        // An owned compass already in the inventory is refreshed, and the method returns without
        // creating a second copy.
        for (ItemStack item : player.getInventory().getContents()) {
            if (isDeathChestCompass(item)) {
                UUID owner = getCompassOwner(item);
                if (owner != null && owner.equals(player.getUniqueId())) {
                    updateCompassTarget(item, player);
                    plugin.getMessageManager().sendMessage(player, "compass-updated");
                    return;
                }
            }
        }

        ItemStack compass = createDeathChestCompass(player);

        // firstEmpty returns -1 when no slot is free, so the compass is dropped at the player's
        // feet instead.
        if (player.getInventory().firstEmpty() == -1) {
            player.getWorld().dropItemNaturally(player.getLocation(), compass);
            plugin.getMessageManager().sendMessage(player, "compass-dropped");
        } else {
            player.getInventory().addItem(compass);
            plugin.getMessageManager().sendMessage(player, "compass-given");
        }
    }

    /**
     * Get the compass NamespacedKey
     *
     * @return The compass NamespacedKey
     */
    public NamespacedKey getCompassKey() {
        return compassKey;
    }

    /**
     * The config is read on every call, so lore edits apply on the next update. A missing or empty
     * list gives the two default lines.
     */
    private List<String> getConfiguredBaseLore() {
        List<String> loreConfig = plugin.getConfig().getStringList("compass.lore");
        List<String> lore = new ArrayList<>();
        if (loreConfig == null || loreConfig.isEmpty()) {
            lore.add(MessageManager.colorize("&7Points to your nearest death chest"));
            lore.add(MessageManager.colorize("&7Right-click to update location"));
            return lore;
        }

        for (String line : loreConfig) {
            lore.add(MessageManager.colorize(line));
        }
        return lore;
    }

    private List<String> buildDynamicLore(Player player, Location nearestChest) {
        // Layout: the configured base lines, then a blank separator, then either the target
        // details or the not-found line.
        List<String> lore = new ArrayList<>(getConfiguredBaseLore());
        lore.add(MessageManager.colorize(""));

        if (nearestChest == null || nearestChest.getWorld() == null) {
            lore.add(MessageManager.colorize("&cNo death chest found!"));
            return lore;
        }

        lore.add(MessageManager.colorize("&eTarget: &f" + nearestChest.getWorld().getName()));
        lore.add(MessageManager.colorize("&eCoords: &f" + nearestChest.getBlockX() + ", " + nearestChest.getBlockY() + ", " + nearestChest.getBlockZ()));

        // -1 marks a chest in another world. Otherwise this is the true distance: a player at (0,
        // 64, 0) and a chest at (3.5, 64, 4.5) give the square root of 32.5, shown as "5.7
        // blocks", with coordinates shown as block values 3, 64, 4.
        double distance = player.getWorld().equals(nearestChest.getWorld()) ? player.getLocation().distance(nearestChest) : -1;

        if (distance >= 0) {
            lore.add(MessageManager.colorize("&eDistance: &f" + String.format("%.1f", distance) + " blocks"));
        } else {
            lore.add(MessageManager.colorize("&eDistance: &cDifferent world"));
        }

        return lore;
    }
}

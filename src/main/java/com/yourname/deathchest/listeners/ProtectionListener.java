/*
 * Guards death chests against breaking and explosions. A death chest is recognised by a byte
 * marker in the chest block's persistent data. A break is cancelled unless protection is off, the
 * player has the admin break permission, the player owns the stored record at that spot, or the
 * chest has expired with looting after expiry allowed. An allowed break deletes the stored record
 * one tick later, and only if the marker is gone by then. Explosions lose marked chests from their
 * block lists. With near-explosion prevention on, they also lose every block within the configured
 * radius of any stored chest. Lookups scan the "chests" config section by world name and block
 * coordinates.
 */
package com.yourname.deathchest.listeners;

import com.yourname.deathchest.DeathChest;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Listener for protecting death chests from breaking and explosions.
 */
public class ProtectionListener implements Listener {

    private final DeathChest plugin;

    public ProtectionListener(DeathChest plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        // Check if the broken block is a death chest
        if (!isBlockProtected(event.getBlock())) return;

        // Find the chest id and check expiration
        String chestId = findChestIdByLocation(event.getBlock().getLocation());
        // A marked block with no matching record is not cancelled here, so the break goes ahead
        // and nothing is deleted.
        if (chestId == null) return;
        ConfigurationSection chestSection = getChestSection(chestId);
        // A missing section counts as not expired, because isChestExpired returns false for null.
        boolean expired = isChestExpired(chestSection);

        Player player = event.getPlayer();
        // All four conditions must fail to block the break, so any one of them allows it:
        // protection disabled, admin permission, ownership, or expiry with looting allowed.
        if (plugin.isChestProtectionEnabled() && !player.hasPermission("deathchest.admin.break") && !isOwnerOfDeathChest(event.getBlock().getLocation(), player) && !(expired && plugin.isAllowLootAfterExpire())) {
            event.setCancelled(true);
            plugin.getMessageManager().sendMessage(player, "chest-not-owner");
            return;
        }

        // Allow the chest to be broken
        // Delete the chest from our storage on the next tick, and only if it is gone by then, so a
        // break that another plug-in cancels, before or after this handler, keeps the chest.
        Block block = event.getBlock();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Re-reading the block on the next tick shows whether the break really happened. A
            // cancelled break leaves the marked chest in place, and the record is kept.
            if (!isBlockProtected(block)) {
                plugin.getChestManager().deleteChest(chestId);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Without near-explosion prevention, only the marked chest blocks themselves are spared.
        // The rest of the explosion proceeds unchanged.
        if (!plugin.isPreventExplosionsNear()) {
            // Remove only protected death chest blocks from explosion list
            // Collect first and remove after iterating
            List<Block> toRemove = new ArrayList<>();
            for (Block block : event.blockList()) {
                if (isBlockProtected(block)) {
                    toRemove.add(block);
                }
            }
            event.blockList().removeAll(toRemove);
            return;
        }

        // Prevent explosions near death chests - remove blocks within protection radius
        List<Block> toRemove = new ArrayList<>();
        // In radius mode a marked chest is always spared. Any other block is spared if it lies
        // within the radius of any chest stored in config, even one whose block has lost its
        // marker.
        for (Block block : event.blockList()) {
            if (isBlockProtected(block)) {
                toRemove.add(block);
                continue;
            }
            if (isInProtectionRadius(block.getLocation())) {
                toRemove.add(block);
            }
        }
        event.blockList().removeAll(toRemove);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Same filtering as onBlockExplode, applied to explosions caused by entities rather than
        // blocks.
        if (!plugin.isPreventExplosionsNear()) {
            // Remove only protected death chest blocks from explosion list
            List<Block> toRemove = new ArrayList<>();
            for (Block block : event.blockList()) {
                if (isBlockProtected(block)) {
                    toRemove.add(block);
                }
            }
            event.blockList().removeAll(toRemove);
            return;
        }

        // Prevent explosions near death chests - remove blocks within protection radius
        List<Block> toRemove = new ArrayList<>();
        for (Block block : event.blockList()) {
            if (isBlockProtected(block)) {
                toRemove.add(block);
                continue;
            }
            if (isInProtectionRadius(block.getLocation())) {
                toRemove.add(block);
            }
        }
        event.blockList().removeAll(toRemove);
    }

    /**
     * Check if a block is a protected death chest
     */
    private boolean isBlockProtected(Block block) {
        // Only the presence of the marker under the plugin's key is checked, not its byte value,
        // so any chest carrying that key counts as protected.
        if (block.getState() instanceof Chest) {
            Chest chest = (Chest) block.getState();
            return chest.getPersistentDataContainer().has(plugin.getDeathChestKey(), PersistentDataType.BYTE);
        }
        return false;
    }

    /**
     * Check if the player is the owner of the death chest at the given location
     */
    private boolean isOwnerOfDeathChest(Location location, Player player) {
        ConfigurationSection chestsSection = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chestsSection == null) return false;

        // Ownership holds if any record at these exact world name and block coordinates stores the
        // player's UUID string. A malformed owner string simply never matches.
        for (String key : chestsSection.getKeys(false)) {
            ConfigurationSection chestSection = chestsSection.getConfigurationSection(key);
            if (chestSection == null) continue;

            String world = chestSection.getString("world");
            int x = chestSection.getInt("x");
            int y = chestSection.getInt("y");
            int z = chestSection.getInt("z");
            String ownerStr = chestSection.getString("owner");

            if (world != null && world.equals(location.getWorld().getName()) &&
                x == location.getBlockX() && y == location.getBlockY() && z == location.getBlockZ() &&
                ownerStr != null && ownerStr.equals(player.getUniqueId().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find the chest ID by checking configuration for a chest at the given location
     */
    private String findChestIdByLocation(Location location) {
        ConfigurationSection chestsSection = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chestsSection == null) return null;

        // Returns the first record at this world and block position in key iteration order. Later
        // records at the same spot are not reached.
        for (String key : chestsSection.getKeys(false)) {
            ConfigurationSection chestSection = chestsSection.getConfigurationSection(key);
            if (chestSection == null) continue;

            String world = chestSection.getString("world");
            int x = chestSection.getInt("x");
            int y = chestSection.getInt("y");
            int z = chestSection.getInt("z");

            if (world != null && world.equals(location.getWorld().getName()) &&
                x == location.getBlockX() && y == location.getBlockY() && z == location.getBlockZ()) {
                return key;
            }
        }
        return null;
    }

    private ConfigurationSection getChestSection(String chestId) {
        ConfigurationSection chestsSection = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chestsSection == null) return null;
        return chestsSection.getConfigurationSection(chestId);
    }

    /**
     * The lifetime is in seconds, with customLifetime overriding the world default. For example,
     * createdAt 1,000,000 ms with lifetime 300 gives expiresAt 1,300,000, and the chest counts as
     * expired only after that instant, not at it.
     */
    private boolean isChestExpired(ConfigurationSection chestSection) {
        if (chestSection == null) return false;
        String worldName = chestSection.getString("world");
        int lifetime = chestSection.getInt("customLifetime", plugin.getWorldSettings(worldName).getChestLifetime());
        long createdAt = chestSection.getLong("createdAt");
        // Multiplying by 1000L makes the product a long, so large lifetimes in seconds do not
        // overflow int.
        long expiresAt = createdAt + (lifetime * 1000L);
        return System.currentTimeMillis() > expiresAt;
    }

    /**
     * Check whether a location is within protection radius of any death chest
     */
    private boolean isInProtectionRadius(Location location) {
        ConfigurationSection chestsSection = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chestsSection == null) return false;

        for (String key : chestsSection.getKeys(false)) {
            ConfigurationSection chestSection = chestsSection.getConfigurationSection(key);
            if (chestSection == null) continue;

            String worldName = chestSection.getString("world");
            int x = chestSection.getInt("x");
            int y = chestSection.getInt("y");
            int z = chestSection.getInt("z");

            // Records in other worlds are skipped before any distance is taken. The chest location
            // is then built in the block's own world.
            if (worldName == null || !worldName.equals(location.getWorld().getName())) continue;
            World world = location.getWorld();
            if (world == null) continue;

            // Both locations sit on integer block corners, so distance is measured corner to
            // corner. With radius 3, offsets (2,2,1) give 9 and are inside, while (3,1,0) give 10
            // and are outside.
            Location chestLocation = new Location(world, x, y, z);
            double distSq = location.distanceSquared(chestLocation);
            double radius = plugin.getChestProtectionRadius();
            if (distSq <= Math.pow(radius, 2)) {
                return true;
            }
        }
        return false;
    }
}

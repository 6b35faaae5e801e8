package com.yourname.deathchest.listeners;

import com.yourname.deathchest.DeathChest;
import com.yourname.deathchest.managers.MessageManager;
import com.yourname.deathchest.managers.WorldSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Listener for handling chest opening and closing events
 */
public class ChestProtectListener implements Listener {

    private final DeathChest plugin;
    private final MessageManager messageManager;
    /**
     * Maps a viewer's UUID to the chest id they have open, so the close handler knows which config
     * entry to overwrite. A second open by the same player replaces the earlier entry.
     */
    private final Map<UUID, String> openChestSessions = new HashMap<>();
    /**
     * The view of each open chest, by chest id, shared by all its viewers, so that no close writes
     * back a copy that misses another viewer's changes.
     */
    private final Map<String, Inventory> openViews = new HashMap<>();

    public ChestProtectListener(DeathChest plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only handle right-click on blocks
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getClickedBlock() == null) return;

        Block block = event.getClickedBlock();
        if (!(block.getState() instanceof Chest)) return;

        Chest chest = (Chest) block.getState();
        
        // Check if this is a death chest
        if (!chest.getPersistentDataContainer().has(plugin.getDeathChestKey(), PersistentDataType.BYTE)) {
            return;
        }

        // Cancelled before any access check, so the block's own chest screen never opens, even for
        // players who are then refused.
        event.setCancelled(true);

        Player player = event.getPlayer();
        plugin.getLogger().log(Level.INFO, "Player " + player.getName() + " interacted with a death chest.");

        // Find the chest in config
        ConfigurationSection chestsSection = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chestsSection == null) return;

        String chestId = null;
        ConfigurationSection chestSection = null;

        // Find matching chest
        for (String key : chestsSection.getKeys(false)) {
            ConfigurationSection section = chestsSection.getConfigurationSection(key);
            if (section == null) continue;

            String world = section.getString("world");
            if (world == null || !world.equals(chest.getWorld().getName())) continue;

            int x = section.getInt("x");
            int y = section.getInt("y");
            int z = section.getInt("z");

            if (x == chest.getX() && y == chest.getY() && z == chest.getZ()) {
                chestId = key;
                chestSection = section;
                break;
            }
        }

        if (chestId == null || chestSection == null) return;

        UUID ownerId = parseUuid(chestSection.getString("owner"));
        if (ownerId == null) {
            plugin.getLogger().warning("Invalid owner UUID for chest " + chestId + ", denying access.");
            return;
        }
        boolean isOwner = player.getUniqueId().equals(ownerId);
        boolean hasAdminOpen = player.hasPermission("deathchest.admin.open");

        boolean expired = isChestExpired(chestSection);
        // Access needs any one of these: protection disabled, owner, admin-open permission, or an
        // expired chest when looting after expiry is allowed.
        if (plugin.isChestProtectionEnabled() && !isOwner && !hasAdminOpen && !(expired && plugin.isAllowLootAfterExpire())) {
            messageManager.sendMessage(player, "chest-not-owner");
            return;
        }

        // Handle economy
        if (chestSection.getBoolean("isPaid")) {
            // Once expired, looting is free and the paid flag is cleared without charging.
            if (expired && plugin.isAllowLootAfterExpire()) {
                chestSection.set("isPaid", false);
                plugin.saveChestsConfig();
            } else {
                Economy economy = DeathChest.getEconomy();
                // With no economy provider the fee is dropped for good and the chest opens free.
                if (economy == null) {
                    chestSection.set("isPaid", false);
                    plugin.saveChestsConfig();
                    messageManager.sendMessage(player, "economy-not-available");
                } else {
                    // Check world-specific economy cost
                    WorldSettings worldSettings = plugin.getWorldSettings(chest.getWorld());
                    double cost = worldSettings.getEconomyCost();

                    // Check if player has money
                    double balance = economy.getBalance(player);
                    // A balance equal to the cost is enough. For example, balance 100 and cost 100
                    // is charged and leaves 0.
                    if (balance < cost) {
                        messageManager.sendMessage(player, "chest-no-money", "%cost%", String.valueOf(cost));
                        return;
                    }

                    // Withdraw money
                    economy.withdrawPlayer(player, cost);
                    // The flag is cleared after the withdrawal, so later opens are not charged
                    // again.
                    chestSection.set("isPaid", false);
                    plugin.saveChestsConfig();
                    messageManager.sendMessage(player, "chest-paid", "%cost%", String.valueOf(cost));
                }
            }
        }

        // Load inventory contents
        plugin.getLogger().log(Level.INFO, "Loading death chest contents for player: " + player.getName());
        String ownerName = getOwnerName(ownerId);
        // The view is a detached 54-slot inventory (six rows of nine) built from config, not the
        // block's own inventory. Changes reach storage only through the close handler, so a chest
        // that is open already shows its open view instead.
        Inventory inventory = plugin.getServer().createInventory(null, 54, ownerName + "'s Death Chest");

        List<Map<?, ?>> contentsList = chestSection.getMapList("contents");
        if (contentsList != null) {
            for (Map<?, ?> itemMap : contentsList) {
                try {
                    ItemStack item = ItemStack.deserialize((Map<String, Object>) itemMap);
                    inventory.addItem(item);
                    plugin.getLogger().log(Level.INFO, "  - Loaded " + item.getType() + " x" + item.getAmount());
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to deserialize item in chest");
                }
            }
        }

        // Return stored XP to player
        int storedXp = chestSection.getInt("storedXp", 0);
        // Only the owner receives the stored XP. For anyone else it stays stored and is zeroed
        // only when handed out.
        if (storedXp > 0 && isOwner) {
            player.giveExp(storedXp);
            chestSection.set("storedXp", 0);
            plugin.saveChestsConfig();
            messageManager.sendMessage(player, "chest-xp-returned", "%xp%", String.valueOf(storedXp));
        }

        // Play open effects
        plugin.getEffectsManager().playOpenEffects(chest.getLocation());
        
        // Track the open session
        openChestSessions.put(player.getUniqueId(), chestId);
        Inventory openView = openViews.putIfAbsent(chestId, inventory);
        if (openView != null) {
            inventory = openView;
        }
        
        // Open the inventory
        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();
        // Removed first, so any inventory close clears the session whether or not it was a death
        // chest.
        String chestId = openChestSessions.remove(player.getUniqueId());
        
        // Check if this player was viewing a death chest
        if (chestId == null) return;
        // The view ends with its last viewer, who alone may find it empty and delete the chest.
        boolean stillViewed = openChestSessions.containsValue(chestId);
        if (!stillViewed) {
            openViews.remove(chestId);
        }

        plugin.getLogger().log(Level.INFO, "Player " + player.getName() + " closed a death chest inventory.");

        // Find the chest in config
        ConfigurationSection chestsSection = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chestsSection == null) return;

        ConfigurationSection chestSection = chestsSection.getConfigurationSection(chestId);
        if (chestSection == null) return;

        // Save the inventory contents to config
        UUID ownerId = parseUuid(chestSection.getString("owner"));
        String ownerName = ownerId != null ? getOwnerName(ownerId) : "Unknown";
        plugin.getLogger().log(Level.INFO, "Saving death chest contents for player: " + ownerName);
        List<Map<String, Object>> itemsList = new ArrayList<>();
        int itemCount = 0;
        // Empty slots are skipped, so the stored list is compacted and the view replaces the old
        // contents that it could show.
        for (ItemStack item : event.getInventory().getContents()) {
            if (item != null) {
                itemsList.add(item.serialize());
                itemCount++;
                plugin.getLogger().log(Level.INFO, "  - Saved " + item.getType() + " x" + item.getAmount());
            }
        }
        // Stored entries that do not read as items were never in the view, so they are kept.
        for (Map<?, ?> itemMap : chestSection.getMapList("contents")) {
            try {
                ItemStack.deserialize((Map<String, Object>) itemMap);
            } catch (Exception e) {
                itemsList.add((Map<String, Object>) itemMap);
            }
        }
        chestSection.set("contents", itemsList);
        plugin.saveChestsConfig();

        // Update hologram to show new item count
        int storedXp = chestSection.getInt("storedXp", 0);

        // Get lifetime from world-specific settings or custom
        String worldName = chestSection.getString("world");
        WorldSettings worldSettings = plugin.getWorldSettings(worldName);
        long now = System.currentTimeMillis();
        long createdAt = chestSection.getLong("createdAt");
        int lifetime = chestSection.getInt("customLifetime", worldSettings.getChestLifetime());
        // Lifetime is in seconds and the timestamps are in milliseconds. For example, createdAt
        // 1,000,000 with lifetime 600 gives expiresAt 1,600,000.
        long expiresAt = createdAt + (lifetime * 1000L);
        long timeLeft = (expiresAt - now) / 1000;
        // A past expiry gives a negative value, which is clamped to 0 for the hologram.
        long remainingTime = Math.max(0, timeLeft);

        plugin.getHologramManager().updateHologram(
            chestId,
            ownerName,
            remainingTime,
            itemCount,
            storedXp
        );

        // If empty, delete chest
        if (itemsList.isEmpty() && !stillViewed) {
            plugin.getChestManager().deleteChest(chestId);
            plugin.getLogger().log(Level.INFO, "Death chest for " + ownerName + " was empty and has been removed.");
        }
    }

    /**
     * Returns null for null, empty or malformed text instead of throwing.
     */
    private UUID parseUuid(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private String getOwnerName(UUID ownerId) {
        String ownerName = null;
        try {
            ownerName = plugin.getServer().getOfflinePlayer(ownerId).getName();
        } catch (Exception ignored) {
            ownerName = null;
        }
        // Falls back to "Unknown" when the name lookup fails or yields null.
        return ownerName != null ? ownerName : "Unknown";
    }

    /**
     * Expired only strictly after expiresAt. A customLifetime entry overrides the world's
     * lifetime.
     */
    private boolean isChestExpired(ConfigurationSection chestSection) {
        String worldName = chestSection.getString("world");
        WorldSettings worldSettings = plugin.getWorldSettings(worldName);
        int lifetime = chestSection.getInt("customLifetime", worldSettings.getChestLifetime());
        long createdAt = chestSection.getLong("createdAt");
        long expiresAt = createdAt + (lifetime * 1000L);
        return System.currentTimeMillis() > expiresAt;
    }
}

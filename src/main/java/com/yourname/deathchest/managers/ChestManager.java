/*
 * Turns a player's death into a placed chest block and a persistent record, then expires,
 * archives, restores, deletes and reports on those records. createDeathChest checks world settings
 * and the per-player limit right away, then on the next tick places the block, tags it with the
 * plugin key and writes a record under "chests.<random id>" through saveChest. cleanupOldChests is
 * run repeatedly: it warns owners as expiry nears, and expired records are either flagged and kept
 * or copied to "expired.<id>" and deleted with their block and hologram. restoreExpiredChests
 * turns archived entries back into live chests. The query methods read the same "chests" section
 * held in the plugin's config objects.
 */
package com.yourname.deathchest.managers;

import com.yourname.deathchest.DeathChest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps no chest state of its own. Every method reads and writes the plugin's in-memory chests and
 * expired-chests configs, so a write by one method is seen at once by the others, even before it
 * is saved to disk.
 */
public class ChestManager {
    
    /**
     * Source of the configs, settings, key and the message, effects and hologram managers that
     * every method uses.
     */
    private final DeathChest plugin;
    
    public ChestManager(DeathChest plugin) {
        this.plugin = plugin;
    }
    
    /**
     * The world and limit checks run at once, and either one drops the items at the death location
     * and returns before anything is scheduled. The block is placed later in the scheduled task,
     * which drops the items instead if no air block is found.
     */
    public void createDeathChest(Player player, List<ItemStack> items, Location deathLocation, boolean isPaid, int storedXp) {
        plugin.getLogger().log(Level.INFO, "Creating death chest for player: " + player.getName());
        
        WorldSettings worldSettings = plugin.getWorldSettings(deathLocation.getWorld());
        if (!worldSettings.isEnabled()) {
            dropItems(deathLocation, items);
            plugin.getMessageManager().sendMessage(player, "chest-world-disabled");
            return;
        }
        
        // Check max chests limit
        int currentChestCount = countChestsForPlayer(player.getUniqueId());
        // The count includes every stored record, expired-but-kept ones too. With a maximum of 3
        // and three stored records, 3 >= 3 holds, so the items go on the ground.
        if (currentChestCount >= plugin.getMaxChestsPerPlayer()) {
            plugin.getMessageManager().sendMessage(player, "chest-max-reached", "%max%", String.valueOf(plugin.getMaxChestsPerPlayer()));
            dropItems(deathLocation, items);
            return;
        }
        
        // Schedule chest creation on the next tick
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Ensure chunk is loaded
            if (!deathLocation.getChunk().isLoaded()) {
                // Loads the chunk so that the downward block scan below reads real blocks.
                deathLocation.getChunk().load();
            }
            
            // Find suitable location for chest
            Block chestBlock = findSuitableBlock(deathLocation);
            // A null here means the scan found no air from the death height down to the world
            // floor.
            if (chestBlock == null) {
                dropItems(deathLocation, items);
                plugin.getMessageManager().sendMessage(player, "chest-no-location");
                return;
            }
            
            // Create the death chest using configured material
            Material chestMaterial = Material.getMaterial(plugin.getChestMaterial());
            // An unknown name or a material that cannot be placed falls back to a plain chest.
            if (chestMaterial == null || !chestMaterial.isBlock()) {
                chestMaterial = Material.CHEST;
            }
            chestBlock.setType(chestMaterial);
            // The state is a copy. The key and name set on it only reach the world when update()
            // is called.
            Chest chestState = (Chest) chestBlock.getState();
            
            // Mark as death chest
            chestState.getPersistentDataContainer().set(plugin.getDeathChestKey(), PersistentDataType.BYTE, (byte) 1);
            chestState.setCustomName(player.getName() + "'s Death Chest");
            chestState.update();
        
            // Add items to chest inventory
            Inventory chestInventory = Bukkit.createInventory(null, 54, player.getName() + "'s Death Chest");
            // Null entries in the death list are skipped.
            for (ItemStack item : items) {
                if (item != null) {
                    chestInventory.addItem(item);
                }
            }
            
            plugin.getLogger().log(Level.INFO, "Saving death chest contents for player: " + player.getName());
            // Logs each occupied slot after merging, which is what gets saved.
            for (ItemStack item : chestInventory.getContents()) {
                if (item != null) {
                    plugin.getLogger().log(Level.INFO, "  - " + item.getType() + " x" + item.getAmount());
                }
            }
            
            // Save chest data with world-specific lifetime
            String chestId = saveChest(player.getUniqueId(), chestBlock.getLocation(), chestInventory.getContents(), isPaid, storedXp, worldSettings.getChestLifetime());
            
            // Play creation effects
            plugin.getEffectsManager().playCreateEffects(chestBlock.getLocation());
            
            // Calculate item count
            int itemCount = 0;
            // Counts occupied slots, not item totals. For example, 64 plus 10 stone merge into two
            // slots and count as 2, while 3 dirt in one slot counts as 1.
            for (ItemStack item : chestInventory.getContents()) {
                if (item != null) {
                    itemCount++;
                }
            }
            
            // Create hologram
            plugin.getHologramManager().createHologram(chestId, chestBlock.getLocation(), player.getName(), worldSettings.getChestLifetime(), itemCount, storedXp);
            
            // Send message to player
            plugin.getMessageManager().sendMessage(player, "chest-created", 
                "%world%", chestBlock.getWorld().getName(),
                "%x%", String.valueOf(chestBlock.getX()), 
                "%y%", String.valueOf(chestBlock.getY()),
                "%z%", String.valueOf(chestBlock.getZ()));
            // The XP message is sent only when some XP was stored, so 0 sends nothing extra.
            if (storedXp > 0) {
                plugin.getMessageManager().sendMessage(player, "chest-created-xp", "%xp%", String.valueOf(storedXp));
            }
        });
    }
    
    /**
     * Makes a random UUID key, stores the block coordinates as whole numbers and a millisecond
     * creation time, and stores the lifetime in seconds, which cleanup later multiplies by 1000.
     * Empty slots are left out of contents. The chests file is written to disk on every call, and
     * the id is returned for the hologram.
     */
    public String saveChest(UUID owner, Location location, ItemStack[] items, boolean isPaid, int storedXp, int lifetime) {
        String chestId = UUID.randomUUID().toString();
        
        // The dotted path creates the record as a child of the "chests" section that every query
        // scans.
        ConfigurationSection chestConfig = plugin.getChestsConfig().createSection("chests." + chestId);
        chestConfig.set("owner", owner.toString());
        chestConfig.set("world", location.getWorld().getName());
        chestConfig.set("x", location.getBlockX());
        chestConfig.set("y", location.getBlockY());
        chestConfig.set("z", location.getBlockZ());
        chestConfig.set("createdAt", System.currentTimeMillis());
        chestConfig.set("isPaid", isPaid);
        chestConfig.set("storedXp", storedXp);
        chestConfig.set("customLifetime", lifetime);
        
        // Save items
        List<Map<String, Object>> serializedItems = new ArrayList<>();
        for (ItemStack item : items) {
            if (item != null) {
                // ItemStack.serialize gives a map that ItemStack.deserialize turns back into a
                // stack in getChestContents and dropSerializedContents.
                serializedItems.add(item.serialize());
            }
        }
        chestConfig.set("contents", serializedItems);
        
        plugin.saveChestsConfig();
        return chestId;
    }
    
    /**
     * Does a linear scan of all records. Records whose owner is missing or not a valid UUID are
     * not counted, and an absent "chests" section gives 0.
     */
    public int countChestsForPlayer(UUID player) {
        ConfigurationSection chestsSection = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chestsSection == null) {
            return 0;
        }
        
        int count = 0;
        for (String chestId : chestsSection.getKeys(false)) {
            ConfigurationSection chestConfig = chestsSection.getConfigurationSection(chestId);
            if (chestConfig == null) {
                continue;
            }
            UUID owner = parseUuid(chestConfig.getString("owner"));
            if (owner != null && player.equals(owner)) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Scans all records first, changing flags in place and collecting the ids to delete. Archiving
     * and removal come after the loop, so each record is read in full before its section is set to
     * null.
     */
    public void cleanupOldChests() {
        long currentTime = System.currentTimeMillis();
        
        ConfigurationSection chestsSection = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chestsSection == null) return;
        
        List<String> toRemove = new ArrayList<>();
        List<ExpiredChestData> toArchive = new ArrayList<>();
        boolean shouldSave = false;
        
        for (String chestId : chestsSection.getKeys(false)) {
            ConfigurationSection chestConfig = chestsSection.getConfigurationSection(chestId);
            if (chestConfig == null) {
                continue;
            }
            
            // Use the stored lifetime or fall back to the world's lifetime
            String worldName = chestConfig.getString("world");
            WorldSettings worldSettings = plugin.getWorldSettings(worldName);
            long createdAt = chestConfig.getLong("createdAt");
            // A stored customLifetime wins. The world's lifetime is used only for records saved
            // without one.
            int lifetimeSeconds = chestConfig.getInt("customLifetime", worldSettings.getChestLifetime());
            // Converts seconds to milliseconds. The 1000L literal makes the multiplication long.
            long lifetimeMillis = lifetimeSeconds * 1000L;
            long chestAge = currentTime - createdAt;
            int expiringSoonSeconds = plugin.getExpiringSoonNotice();
            // The warning applies only when the notice is positive and shorter than the lifetime.
            // With a 600 s lifetime and a 60 s notice, the warning window runs from 540000 ms of
            // age up to 600000 ms.
            boolean expiringSoonEnabled = expiringSoonSeconds > 0 && expiringSoonSeconds < lifetimeSeconds;
            if (expiringSoonEnabled) {
                long expiringSoonMillis = (long) (lifetimeSeconds - expiringSoonSeconds) * 1000L;
                if (chestAge > expiringSoonMillis && chestAge < lifetimeMillis) {
                    long lastNotified = chestConfig.getLong("lastNotified", 0L);
                    // Repeats the warning at most once every 300000 ms (five minutes).
                    // lastNotified is stored in the record, so the gap holds across calls.
                    if (lastNotified == 0L || currentTime - lastNotified > 300000L) {
                        UUID owner = parseUuid(chestConfig.getString("owner"));
                        if (owner != null) {
                            Player player = plugin.getServer().getPlayer(owner);
                            if (player != null && player.isOnline()) {
                                // Integer division truncates the result. An age of 550000 ms with
                                // a 600000 ms lifetime gives 50 seconds.
                                long remainingSeconds = (lifetimeMillis - chestAge) / 1000L;
                                plugin.getMessageManager().sendMessage(player, "chest-expiring-soon",
                                    "%time%", String.valueOf(remainingSeconds));
                                chestConfig.set("lastNotified", currentTime);
                                shouldSave = true;
                            }
                        }
                    }
                }
            }
            
            // The comparison is strict. At exactly the lifetime, neither the warning (which needs
            // age < lifetime) nor expiry fires until the next pass.
            if (chestAge > lifetimeMillis) {
                UUID owner = parseUuid(chestConfig.getString("owner"));
                Player player = owner != null ? plugin.getServer().getPlayer(owner) : null;
                
                // In this mode the record, block and hologram stay. Each flag is written only on
                // its first change, so the record is saved only when something changes, and the
                // chest no longer counts as paid.
                if (plugin.isAllowLootAfterExpire()) {
                    if (!chestConfig.getBoolean("expired", false)) {
                        chestConfig.set("expired", true);
                        shouldSave = true;
                    }
                    // expiredNotified is set even when the owner is offline, so an offline owner
                    // never gets this message later.
                    if (!chestConfig.getBoolean("expiredNotified", false)) {
                        if (player != null && player.isOnline()) {
                            plugin.getMessageManager().sendMessage(player, "chest-expired");
                        }
                        chestConfig.set("expiredNotified", true);
                        shouldSave = true;
                    }
                    if (chestConfig.getBoolean("isPaid")) {
                        chestConfig.set("isPaid", false);
                        shouldSave = true;
                    }
                } else {
                    // Copies the record into a snapshot now, because the section is deleted later
                    // in this same call.
                    toRemove.add(chestId);
                    // Prepare expired data to save
                    ExpiredChestData expiredData = new ExpiredChestData();
                    expiredData.chestId = chestId;
                    expiredData.owner = chestConfig.getString("owner");
                    expiredData.worldName = worldName;
                    expiredData.x = chestConfig.getInt("x");
                    expiredData.y = chestConfig.getInt("y");
                    expiredData.z = chestConfig.getInt("z");
                    expiredData.createdAt = createdAt;
                    expiredData.expiredAt = currentTime;
                    expiredData.storedXp = chestConfig.getInt("storedXp", 0);
                    // The contents stay in serialized map form, ready to be archived or dropped.
                    expiredData.contents = chestConfig.getMapList("contents");
                    toArchive.add(expiredData);
                    
                    // An offline owner is not told, and no later call retries, because the record
                    // is deleted.
                    if (player != null && player.isOnline()) {
                        plugin.getMessageManager().sendMessage(player, "chest-expired");
                    }
                }
            }
        }
        
        // Save expired chests
        for (ExpiredChestData expiredData : toArchive) {
            // Each archive entry is written and saved to disk on its own inside saveExpiredChest.
            saveExpiredChest(expiredData);
        }
        
        // Remove expired chests
        for (String chestId : toRemove) {
            // The section still exists here, because it is set to null only at the end of this
            // loop body.
            ConfigurationSection chestConfig = chestsSection.getConfigurationSection(chestId);
            if (chestConfig != null) {
                String worldName = chestConfig.getString("world");
                int x = chestConfig.getInt("x");
                int y = chestConfig.getInt("y");
                int z = chestConfig.getInt("z");
                
                // If the world is not loaded, the block, items and hologram are left alone, but
                // the record is still deleted below.
                World world = plugin.getServer().getWorld(worldName);
                if (world != null) {
                    Location chestLocation = new Location(world, x, y, z);
                    // Items fall at the stored block position only when the drop-on-expire option
                    // is on. Otherwise the contents survive only in the archive.
                    if (plugin.isDropItemsOnExpire()) {
                        dropSerializedContents(chestLocation, chestConfig.getMapList("contents"));
                    }
                    
                    Block chestBlock = world.getBlockAt(x, y, z);
                    Material chestMaterial = Material.getMaterial(plugin.getChestMaterial());
                    if (chestMaterial == null) {
                        chestMaterial = Material.CHEST;
                    }
                    // The block is cleared only if it still has the configured material and the
                    // death-chest flag, so a chest already broken or replaced is left alone.
                    if (chestBlock.getType() == chestMaterial) {
                        Chest chestState = (Chest) chestBlock.getState();
                        if (chestState.getPersistentDataContainer().has(plugin.getDeathChestKey(), PersistentDataType.BYTE)) {
                            plugin.getEffectsManager().playExpireEffects(chestLocation);
                            chestBlock.setType(Material.AIR);
                        }
                    }
                    
                    // Remove hologram
                    plugin.getHologramManager().removeHologram(chestId);
                }
            }
            // Setting a path to null removes that whole section from the config.
            plugin.getChestsConfig().set("chests." + chestId, null);
        }
        
        // A single disk write covers every flag change and deletion in this pass.
        if (shouldSave || !toRemove.isEmpty()) {
            plugin.saveChestsConfig();
        }
        
        if (!toRemove.isEmpty()) {
            plugin.getLogger().info("Cleaned up " + toRemove.size() + " expired death chests.");
        }
    }
    
    /**
     * A snapshot of a chest record, copied out so the archive entry can be written after the
     * source section is gone.
     */
    private static class ExpiredChestData {
        public String chestId;
        public String owner;
        public String worldName;
        public int x, y, z;
        public long createdAt;
        public long expiredAt;
        public int storedXp;
        public List<Map<?, ?>> contents;
    }
    
    /**
     * Gives the archive entry its own random id and keeps the live id under originalId. Saves the
     * expired-chests file on every call.
     */
    private void saveExpiredChest(ExpiredChestData data) {
        String expiredId = UUID.randomUUID().toString();
        ConfigurationSection expiredSection = plugin.getExpiredChestsConfig().createSection("expired." + expiredId);
        expiredSection.set("originalId", data.chestId);
        expiredSection.set("owner", data.owner);
        expiredSection.set("world", data.worldName);
        expiredSection.set("x", data.x);
        expiredSection.set("y", data.y);
        expiredSection.set("z", data.z);
        expiredSection.set("createdAt", data.createdAt);
        expiredSection.set("expiredAt", data.expiredAt);
        expiredSection.set("storedXp", data.storedXp);
        expiredSection.set("contents", data.contents);
        plugin.saveExpiredChestsConfig();
    }
    
    /**
     * Each restored entry becomes a new record with a new id, the current time, isPaid false and
     * the world's current lifetime, so the chest gets a full lifetime again. Entries whose world
     * is not loaded or that find no air block stay archived for a later call. Returns how many
     * were restored, and saves both configs unless the archive was empty.
     */
    public int restoreExpiredChests() {
        ConfigurationSection expiredSection = plugin.getExpiredChestsConfig().getConfigurationSection("expired");
        if (expiredSection == null || expiredSection.getKeys(false).isEmpty()) {
            return 0;
        }
        
        int restored = 0;
        List<String> toRemove = new ArrayList<>();
        
        for (String expiredId : expiredSection.getKeys(false)) {
            ConfigurationSection entry = expiredSection.getConfigurationSection(expiredId);
            if (entry == null) {
                continue;
            }
            
            String owner = entry.getString("owner");
            String worldName = entry.getString("world");
            int x = entry.getInt("x");
            int y = entry.getInt("y");
            int z = entry.getInt("z");
            int storedXp = entry.getInt("storedXp", 0);
            List<?> contents = entry.getList("contents");
            
            World world = plugin.getServer().getWorld(worldName);
            if (world == null) {
                continue;
            }
            
            Location location = new Location(world, x, y, z);
            // Loads the chunk so the downward scan sees real blocks.
            if (!location.getChunk().isLoaded()) {
                location.getChunk().load();
            }
            
            // Scans down from the stored position, so the chest may land below its old spot if
            // that spot is now occupied.
            Block chestBlock = findSuitableBlock(location);
            if (chestBlock == null) {
                continue;
            }
            
            Material chestMaterial = Material.getMaterial(plugin.getChestMaterial());
            if (chestMaterial == null || !chestMaterial.isBlock()) {
                chestMaterial = Material.CHEST;
            }
            chestBlock.setType(chestMaterial);
            Chest chestState = (Chest) chestBlock.getState();
            chestState.getPersistentDataContainer().set(plugin.getDeathChestKey(), PersistentDataType.BYTE, (byte) 1);
            // The name stays "Unknown" when the owner string is null or not a UUID, since
            // UUID.fromString throws and the exception is caught, or when no name is known for the
            // UUID.
            String ownerName = "Unknown";
            try {
                UUID ownerUuid = UUID.fromString(owner);
                String resolved = Bukkit.getOfflinePlayer(ownerUuid).getName();
                if (resolved != null) {
                    ownerName = resolved;
                }
            } catch (Exception ignored) {
                ownerName = "Unknown";
            }
            chestState.setCustomName(ownerName + "'s Death Chest");
            chestState.update();
            
            // Only Map entries are kept. Any other archived values are left out of the new record.
            List<Map<String, Object>> serializedItems = new ArrayList<>();
            if (contents != null) {
                for (Object entryObj : contents) {
                    if (entryObj instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>) entryObj;
                        serializedItems.add(map);
                    }
                }
            }
            
            WorldSettings worldSettings = plugin.getWorldSettings(worldName);
            String chestId = UUID.randomUUID().toString();
            ConfigurationSection chestConfig = plugin.getChestsConfig().createSection("chests." + chestId);
            chestConfig.set("owner", owner);
            chestConfig.set("world", chestBlock.getWorld().getName());
            chestConfig.set("x", chestBlock.getX());
            chestConfig.set("y", chestBlock.getY());
            chestConfig.set("z", chestBlock.getZ());
            // The current time starts a fresh lifetime rather than keeping the old creation time.
            chestConfig.set("createdAt", System.currentTimeMillis());
            chestConfig.set("isPaid", false);
            chestConfig.set("storedXp", storedXp);
            chestConfig.set("customLifetime", worldSettings.getChestLifetime());
            chestConfig.set("contents", serializedItems);
            
            // The hologram's item count is the number of serialized entries, which matches the
            // occupied slots counted at creation.
            plugin.getHologramManager().createHologram(chestId, chestBlock.getLocation(), ownerName, worldSettings.getChestLifetime(), serializedItems.size(), storedXp);
            plugin.getEffectsManager().playCreateEffects(chestBlock.getLocation());
            
            // Removal is deferred until after the loop, so the key set being iterated is not
            // changed mid-scan.
            toRemove.add(expiredId);
            restored++;
        }
        
        for (String expiredId : toRemove) {
            plugin.getExpiredChestsConfig().set("expired." + expiredId, null);
        }
        
        plugin.saveChestsConfig();
        plugin.saveExpiredChestsConfig();
        return restored;
    }
    
    /**
     * Returns false only when there is no record. When the world is not loaded, the block stays
     * but the record and hologram are still removed and true is returned. No items are dropped
     * here.
     */
    public boolean deleteChest(String chestId) {
        ConfigurationSection chestsSection = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chestsSection == null) {
            return false;
        }
        
        ConfigurationSection chestConfig = chestsSection.getConfigurationSection(chestId);
        if (chestConfig == null) {
            return false;
        }
        
        String worldName = chestConfig.getString("world");
        int x = chestConfig.getInt("x");
        int y = chestConfig.getInt("y");
        int z = chestConfig.getInt("z");
        
        World world = plugin.getServer().getWorld(worldName);
        if (world != null) {
            Block chestBlock = world.getBlockAt(x, y, z);
            Material chestMaterial = Material.getMaterial(plugin.getChestMaterial());
            if (chestMaterial == null) {
                chestMaterial = Material.CHEST;
            }
            // The block is cleared only if it has the configured material and carries the flag, as
            // in cleanup.
            if (chestBlock.getType() == chestMaterial) {
                Chest chestState = (Chest) chestBlock.getState();
                if (chestState.getPersistentDataContainer().has(plugin.getDeathChestKey(), PersistentDataType.BYTE)) {
                    chestBlock.setType(Material.AIR);
                }
            }
        }
        
        // Remove hologram
        plugin.getHologramManager().removeHologram(chestId);
        
        plugin.getChestsConfig().set("chests." + chestId, null);
        // Saves at once, so the deletion survives a restart.
        plugin.saveChestsConfig();
        return true;
    }
    
    /**
     * Returns the owner's newest record by createdAt, or null if there is none. The strict
     * comparison keeps the first record met on a tie, and the start value of -1 lets a createdAt
     * of 0 still win.
     */
    public String findChestIdByOwner(UUID owner) {
        ConfigurationSection chestsSection = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chestsSection == null) {
            return null;
        }
        
        long latestTime = -1L;
        String latestChestId = null;
        
        for (String chestId : chestsSection.getKeys(false)) {
            ConfigurationSection chestConfig = chestsSection.getConfigurationSection(chestId);
            if (chestConfig == null) {
                continue;
            }
            
            UUID chestOwner = parseUuid(chestConfig.getString("owner"));
            if (chestOwner == null || !owner.equals(chestOwner)) {
                continue;
            }
            
            long createdAt = chestConfig.getLong("createdAt");
            if (createdAt > latestTime) {
                latestTime = createdAt;
                latestChestId = chestId;
            }
        }
        
        return latestChestId;
    }
    
    /**
     * An exact online-player match is tried first, then an offline lookup by name. Any exception
     * from the offline lookup gives null.
     */
    public String findChestIdByOwnerName(String name) {
        Player player = plugin.getServer().getPlayer(name);
        if (player != null) {
            return findChestIdByOwner(player.getUniqueId());
        }
        
        UUID offlineId = null;
        try {
            offlineId = Bukkit.getOfflinePlayer(name).getUniqueId();
        } catch (Exception ignored) {
        }
        
        if (offlineId != null) {
            return findChestIdByOwner(offlineId);
        }
        
        return null;
    }
    
    /**
     * Builds a fresh ChestInfo for every record. The list is a snapshot, and changing it does not
     * touch the config.
     */
    public List<ChestInfo> getAllChests() {
        List<ChestInfo> result = new ArrayList<>();
        ConfigurationSection chestsSection = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chestsSection == null) {
            return result;
        }
        
        long currentTime = System.currentTimeMillis();
        
        for (String chestId : chestsSection.getKeys(false)) {
            ConfigurationSection chestConfig = chestsSection.getConfigurationSection(chestId);
            if (chestConfig == null) {
                continue;
            }
            
            ChestInfo info = new ChestInfo();
            info.chestId = chestId;
            info.ownerUUID = chestConfig.getString("owner");
            info.worldName = chestConfig.getString("world");
            info.x = chestConfig.getInt("x");
            info.y = chestConfig.getInt("y");
            info.z = chestConfig.getInt("z");
            info.createdAt = chestConfig.getLong("createdAt");
            info.storedXp = chestConfig.getInt("storedXp", 0);
            
            List<?> contents = chestConfig.getList("contents");
            // Counts stored entries, that is occupied slots, and gives 0 when contents is missing.
            info.itemCount = contents != null ? contents.size() : 0;
            
            WorldSettings worldSettings = plugin.getWorldSettings(info.worldName);
            int customLifetime = chestConfig.getInt("customLifetime", worldSettings.getChestLifetime());
            long maxAge = customLifetime * 1000L;
            long age = currentTime - info.createdAt;
            // The value is clamped at zero. With a lifetime of 600 s and an age of 650000 ms,
            // (600000 - 650000) / 1000 = -50 becomes 0. An age of 125500 ms gives 474.
            info.timeRemaining = Math.max(0, (maxAge - age) / 1000);
            
            // The name falls back to "Unknown" for a malformed or missing owner UUID, or when no
            // name is known.
            try {
                UUID ownerUuid = UUID.fromString(info.ownerUUID);
                String offlineName = Bukkit.getOfflinePlayer(ownerUuid).getName();
                info.ownerName = offlineName != null ? offlineName : "Unknown";
            } catch (Exception e) {
                info.ownerName = "Unknown";
            }
            
            result.add(info);
        }
        
        return result;
    }
    
    /**
     * Does the same work as getAllChests but keeps only records whose parsed owner equals the
     * given UUID. Malformed owners never match.
     */
    public List<ChestInfo> getChestsForPlayer(UUID player) {
        List<ChestInfo> result = new ArrayList<>();
        ConfigurationSection chestsSection = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chestsSection == null) {
            return result;
        }
        
        long currentTime = System.currentTimeMillis();
        
        for (String chestId : chestsSection.getKeys(false)) {
            ConfigurationSection chestConfig = chestsSection.getConfigurationSection(chestId);
            if (chestConfig == null) {
                continue;
            }
            
            UUID owner = parseUuid(chestConfig.getString("owner"));
            if (owner == null || !player.equals(owner)) {
                continue;
            }
            
            ChestInfo info = new ChestInfo();
            info.chestId = chestId;
            info.ownerUUID = chestConfig.getString("owner");
            info.worldName = chestConfig.getString("world");
            info.x = chestConfig.getInt("x");
            info.y = chestConfig.getInt("y");
            info.z = chestConfig.getInt("z");
            info.createdAt = chestConfig.getLong("createdAt");
            info.storedXp = chestConfig.getInt("storedXp", 0);
            
            List<?> contents = chestConfig.getList("contents");
            info.itemCount = contents != null ? contents.size() : 0;
            
            WorldSettings worldSettings = plugin.getWorldSettings(info.worldName);
            int customLifetime = chestConfig.getInt("customLifetime", worldSettings.getChestLifetime());
            long maxAge = customLifetime * 1000L;
            long age = currentTime - info.createdAt;
            info.timeRemaining = Math.max(0, (maxAge - age) / 1000);
            
            try {
                UUID ownerUuid = UUID.fromString(info.ownerUUID);
                String offlineName = Bukkit.getOfflinePlayer(ownerUuid).getName();
                info.ownerName = offlineName != null ? offlineName : "Unknown";
            } catch (Exception e) {
                info.ownerName = "Unknown";
            }
            
            result.add(info);
        }
        
        return result;
    }
    
    /**
     * Deserializes the stored maps into new ItemStacks. An entry that fails is logged and skipped,
     * and an unknown id or a missing section gives an empty list.
     */
    public List<ItemStack> getChestContents(String chestId) {
        List<ItemStack> contents = new ArrayList<>();
        ConfigurationSection chestsSection = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chestsSection == null) {
            return contents;
        }
        
        ConfigurationSection chestConfig = chestsSection.getConfigurationSection(chestId);
        if (chestConfig == null) {
            return contents;
        }
        
        List<?> rawContents = chestConfig.getMapList("contents");
        if (rawContents != null) {
            for (Object obj : rawContents) {
                if (obj instanceof Map) {
                    try {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> itemData = (Map<String, Object>) obj;
                        ItemStack item = ItemStack.deserialize(itemData);
                        contents.add(item);
                    } catch (Exception e) {
                        // One bad entry does not stop the rest of the chest from loading.
                        plugin.getLogger().warning("Failed to deserialize item in chest " + chestId);
                    }
                }
            }
        }
        
        return contents;
    }
    
    /**
     * Returns null for null, empty or malformed text, so callers only need to check for null.
     */
    private UUID parseUuid(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
        }
        
        return null;
    }
    
    /**
     * A read-only snapshot of one record, in public mutable fields. timeRemaining is in seconds
     * and never negative, and ownerName is "Unknown" when no name is found.
     */
    public static class ChestInfo {
        public String chestId;
        public String ownerUUID;
        public String ownerName;
        public String worldName;
        public int x, y, z;
        public long createdAt;
        public long timeRemaining;
        public int itemCount;
        public int storedXp;
    }
    
    /**
     * Returns early when the world, list or contents are missing. Air stacks and entries that fail
     * to deserialize are skipped, and the rest are dropped.
     */
    private void dropSerializedContents(Location location, List<Map<?, ?>> contents) {
        World world = location.getWorld();
        if (world == null || contents == null || contents.isEmpty()) {
            return;
        }
        
        for (Map<?, ?> entry : contents) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> itemData = (Map<String, Object>) entry;
                ItemStack item = ItemStack.deserialize(itemData);
                if (item != null && item.getType() != Material.AIR) {
                    world.dropItemNaturally(location, item);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to deserialize item while expiring chest.");
            }
        }
    }
    
    /**
     * Starts at the death height itself and moves down, returning the first air block. The loop
     * stops above getMinHeight, so the lowest layer is never checked. Dying in open air at y 64
     * returns the block at 64 at once.
     */
    private Block findSuitableBlock(Location deathLocation) {
        World world = deathLocation.getWorld();
        
        // Scan downward from the death location for the first air block
        for (int y = deathLocation.getBlockY(); y > world.getMinHeight(); y--) {
            Location checkLoc = new Location(world, deathLocation.getBlockX(), y, deathLocation.getBlockZ());
            if (checkLoc.getBlock().getType().isAir()) {
                return checkLoc.getBlock();
            }
        }
        
        return null;
    }
    
    /**
     * Skips null entries and scatters each remaining stack at the location.
     */
    private void dropItems(Location location, List<ItemStack> items) {
        World world = location.getWorld();
        for (ItemStack item : items) {
            if (item != null) {
                world.dropItemNaturally(location, item);
            }
        }
    }
}

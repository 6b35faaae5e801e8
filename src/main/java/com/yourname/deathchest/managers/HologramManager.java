/*
 * Shows floating text above death chests using invisible marker armor stands, one stand per
 * configured line, kept in a map keyed by chest id. createHologram removes any existing hologram
 * for that id before spawning a new stack, while updateHologram only renames stands that already
 * exist. updateAllHolograms rebuilds from the chests config: for each chest it works out remaining
 * time, owner name, item count and stored XP, then updates or recreates the hologram, and finally
 * removes holograms whose chest entry is gone. Line templates are cached in hologramLines, so
 * recreateAllHolograms clears the stands, reloads templates and rebuilds, in that order.
 */
package com.yourname.deathchest.managers;

import com.yourname.deathchest.DeathChest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

public class HologramManager {

    private final DeathChest plugin;
    /**
     * Each list is in the same order as hologramLines, because updateHologram pairs stand i with
     * template i.
     */
    private final Map<String, List<ArmorStand>> holograms;
    /**
     * Cached templates; changes only reach existing holograms after loadHologramLines and a
     * rebuild.
     */
    private List<String> hologramLines;

    public HologramManager(DeathChest plugin) {
        this.plugin = plugin;
        this.holograms = new HashMap<>();
        loadHologramLines();
    }

    public void loadHologramLines() {
        this.hologramLines = plugin.getConfig().getStringList("hologram.lines");
        // A missing or empty list gives four defaults that use all four placeholders.
        if (hologramLines == null || hologramLines.isEmpty()) {
            hologramLines = new ArrayList<>();
            hologramLines.add("&c%player%'s Death Chest");
            hologramLines.add("&eTime Remaining: &f%time%");
            hologramLines.add("&eItems: &f%items%");
            hologramLines.add("&eXP: &f%xp%");
        }
    }

    public void createHologram(String chestId, Location location, String playerName, long timeRemaining, int itemCount,
                               int xpAmount) {
        if (!plugin.isHologramEnabled()) {
            return;
        }

        // Removing first keeps a repeated create from leaving orphan stands. This runs before the
        // world check, so a null world ends with no hologram at all for the id.
        removeHologram(chestId);

        World world = location.getWorld();
        if (world == null) {
            return;
        }

        List<ArmorStand> stands = new ArrayList<>();
        double heightOffset = plugin.getHologramHeightOffset();
        // Fixed vertical gap between lines, in blocks.
        double lineSpacing = 0.3;

        for (int i = 0; i < hologramLines.size(); i++) {
            String line = hologramLines.get(i);
            line = formatHologramLine(line, playerName, timeRemaining, itemCount, xpAmount);

            // First line is placed highest
            Location hologramLocation = location.clone().add(0.5, heightOffset + ((hologramLines.size() - 1 - i) * lineSpacing), 0.5);

            ArmorStand armorStand = (ArmorStand) world.spawnEntity(hologramLocation, EntityType.ARMOR_STAND);
            armorStand.setVisible(false);
            armorStand.setGravity(false);
            armorStand.setCustomName(MessageManager.colorize(line));
            armorStand.setCustomNameVisible(true);
            // As a marker the stand has no hitbox; with the body invisible, only the name text
            // shows.
            armorStand.setMarker(true);
            armorStand.setInvulnerable(true);
            armorStand.setSmall(true);
            armorStand.setBasePlate(false);
            armorStand.setArms(false);
            // Non-persistent stands are not saved with the chunk, so none are left behind across
            // restarts.
            armorStand.setPersistent(false);

            stands.add(armorStand);
        }

        // Replaces any previous list for this id; the old stands were already removed above.
        holograms.put(chestId, stands);
    }

    public void updateHologram(String chestId, String playerName, long timeRemaining, int itemCount, int xpAmount) {
        if (!plugin.isHologramEnabled()) {
            return;
        }

        List<ArmorStand> stands = holograms.get(chestId);
        if (stands == null || stands.isEmpty()) {
            return;
        }

        // Bounded by both sizes: if the template count changed since creation, extra stands keep
        // their old text and extra templates stay unshown until the hologram is recreated.
        for (int i = 0; i < stands.size() && i < hologramLines.size(); i++) {
            ArmorStand stand = stands.get(i);
            // Dead stands are skipped, not respawned. The periodic refresh recreates the hologram
            // to bring them back.
            if (stand == null || stand.isDead()) {
                continue;
            }

            String line = hologramLines.get(i);
            line = formatHologramLine(line, playerName, timeRemaining, itemCount, xpAmount);
            stand.setCustomName(MessageManager.colorize(line));
        }
    }

    private String formatHologramLine(String line, String playerName, long timeRemaining, int itemCount, int xpAmount) {
        // From updateAllHolograms, timeRemaining arrives in whole seconds.
        String timeFormatted = plugin.getMessageManager().formatTime(timeRemaining);

        line = line.replace("%player%", playerName);
        line = line.replace("%time%", timeFormatted);
        line = line.replace("%items%", String.valueOf(itemCount));
        line = line.replace("%xp%", String.valueOf(xpAmount));

        return line;
    }

    public void removeHologram(String chestId) {
        // The entry is taken out of the map before the stands are despawned; stands already dead
        // are skipped.
        List<ArmorStand> stands = holograms.remove(chestId);
        if (stands != null) {
            for (ArmorStand stand : stands) {
                if (stand != null && !stand.isDead()) {
                    stand.remove();
                }
            }
        }
    }

    public void removeAllHolograms() {
        for (List<ArmorStand> stands : holograms.values()) {
            if (stands != null) {
                for (ArmorStand stand : stands) {
                    if (stand != null && !stand.isDead()) {
                        stand.remove();
                    }
                }
            }
        }
        // Cleared only after the loop, since clearing while iterating values() would break the
        // iteration.
        holograms.clear();
    }

    public void updateAllHolograms() {
        if (!plugin.isHologramEnabled()) {
            return;
        }

        ConfigurationSection chests = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chests == null) {
            return;
        }

        // One timestamp serves every chest in this pass.
        long currentTime = System.currentTimeMillis();

        for (String chestId : chests.getKeys(false)) {
            ConfigurationSection chestSection = chests.getConfigurationSection(chestId);
            if (chestSection == null) {
                continue;
            }

            String worldName = chestSection.getString("world");
            int x = chestSection.getInt("x");
            int y = chestSection.getInt("y");
            int z = chestSection.getInt("z");
            String ownerUUID = chestSection.getString("owner");
            // createdAt is compared with System.currentTimeMillis below, so it is treated as
            // milliseconds.
            long createdAt = chestSection.getLong("createdAt");
            int storedXp = chestSection.getInt("storedXp", 0);

            World world = plugin.getServer().getWorld(worldName);
            // A chest in an unloaded world is skipped; its existing hologram stays, because the
            // chest entry still exists.
            if (world == null) {
                continue;
            }

            WorldSettings worldSettings = plugin.getWorldSettings(worldName);
            // A per-chest customLifetime in seconds overrides the world's lifetime.
            int customLifetime = chestSection.getInt("customLifetime", worldSettings.getChestLifetime());
            long maxAge = customLifetime * 1000L;
            long age = currentTime - createdAt;
            // Example: a 300 s lifetime and a chest created 120500 ms ago give (300000 - 120500) /
            // 1000 = 179 s after integer division; once expired, the value is clamped to 0.
            long timeRemaining = Math.max(0, (maxAge - age) / 1000);

            String playerName = "Unknown";
            // A missing owner makes UUID.fromString throw, and a malformed one throws too; both
            // end as "Unknown". getName can also return null for a player the server has never
            // seen.
            try {
                UUID uuid = UUID.fromString(ownerUUID);
                String offlineName = Bukkit.getOfflinePlayer(uuid).getName();
                if (offlineName != null) {
                    playerName = offlineName;
                }
            } catch (Exception e) {
                playerName = "Unknown";
            }

            List<?> contents = chestSection.getList("contents");
            // Counts the entries in the stored list, not the total items within stacks.
            int itemCount = contents != null ? contents.size() : 0;

            // Block coordinates are used here because createHologram adds the 0.5 centring itself.
            Location location = new Location(world, x, y, z);

            // A hologram with a dead stand, as non-persistent stands go with an unloaded chunk, is
            // built again.
            if (holograms.containsKey(chestId) && holograms.get(chestId).stream().noneMatch(ArmorStand::isDead)) {
                updateHologram(chestId, playerName, timeRemaining, itemCount, storedXp);
            } else {
                createHologram(chestId, location, playerName, timeRemaining, itemCount, storedXp);
            }
        }

        // Ids are collected first, because removing from the map while iterating its keySet would
        // throw ConcurrentModificationException.
        List<String> toRemove = new ArrayList<>();
        for (String chestId : holograms.keySet()) {
            if (chests.getConfigurationSection(chestId) == null) {
                toRemove.add(chestId);
            }
        }

        for (String chestId : toRemove) {
            removeHologram(chestId);
        }
    }

    public void recreateAllHolograms() {
        // Stands are removed before the templates reload, so every hologram is rebuilt from the
        // new lines rather than renamed with mismatched counts.
        removeAllHolograms();
        loadHologramLines();
        updateAllHolograms();
    }

    /**
     * Counts tracked chests, not the armor stands they use.
     */
    public int getHologramCount() {
        return holograms.size();
    }
}

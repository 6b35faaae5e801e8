/*
 * Handles the deathchest command: `onCommand` sends the first argument to a handler for listing,
 * teleporting to, inspecting or tracking a player's own chests, reloading settings, or a
 * permission-gated admin branch. The list and info handlers read chest data through the chest
 * manager. The back handler and admin tp read the stored chests configuration directly, where each
 * chest is a section keyed by its id with owner, createdAt, world and x, y, z values. A delayed
 * back teleport is tracked in the plugin's shared pending-teleport map, keyed by player UUID and
 * holding the scheduler task id. All replies go through the message manager by message key, with
 * placeholder names and values passed as alternating arguments.
 */
package com.yourname.deathchest.commands;

import com.yourname.deathchest.DeathChest;
import com.yourname.deathchest.managers.ChestManager;
import com.yourname.deathchest.managers.MessageManager;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class DeathChestCommand implements CommandExecutor {

    private final DeathChest plugin;
    /**
     * Fetched once in the constructor, so the plugin must already have created its message manager
     * when this executor is built; every later command reuses this same instance.
     */
    private final MessageManager messageManager;

    public DeathChestCommand(DeathChest plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }

        // Lower-casing makes subcommands case-insensitive, so "LIST" and "List" both reach
        // handleList.
        switch (args[0].toLowerCase()) {
            case "list":
                handleList(sender);
                break;
            case "back":
                handleBack(sender);
                break;
            case "info":
                handleInfo(sender);
                break;
            case "compass":
                handleCompass(sender);
                break;
            case "reload":
                handleReload(sender);
                break;
            case "admin":
                handleAdmin(sender, args);
                break;
            default:
                messageManager.sendMessage(sender, "unknown-command");
                break;
        }

        return true;
    }

    private void handleList(CommandSender sender) {
        // Chests belong to players, so console and other non-player senders are turned away before
        // the cast to Player.
        if (!(sender instanceof Player)) {
            sender.sendMessage(messageManager.getRawMessage("console-player-only"));
            return;
        }

        Player player = (Player) sender;
        List<ChestManager.ChestInfo> chests = plugin.getChestManager().getChestsForPlayer(player.getUniqueId());

        if (chests.isEmpty()) {
            messageManager.sendMessage(player, "list-empty");
            return;
        }

        messageManager.sendMessage(player, "list-header");

        for (ChestManager.ChestInfo chest : chests) {
            String timeFormatted = messageManager.formatTime(chest.timeRemaining);
            // Each entry is filled from the ChestInfo fields in the order getChestsForPlayer
            // returns them, with the remaining time shortened by formatTime.
            messageManager.sendMessageNoPrefix(player, "list-entry",
                    "%world%", chest.worldName,
                    "%x%", String.valueOf(chest.x),
                    "%y%", String.valueOf(chest.y),
                    "%z%", String.valueOf(chest.z),
                    "%time%", timeFormatted);
        }
    }

    /**
     * Picks the caller's newest chest by createdAt and teleports to it, either immediately or
     * after the configured delay.
     */
    private void handleBack(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messageManager.getRawMessage("console-player-only"));
            return;
        }

        Player player = (Player) sender;

        if (!player.hasPermission("deathchest.back")) {
            messageManager.sendMessage(player, "no-permission");
            return;
        }

        // Find the player's most recent chest
        ConfigurationSection chestsSection = plugin.getChestsConfig().getConfigurationSection("chests");

        // A missing chests section and an empty one are both reported as having no chest.
        if (chestsSection == null || chestsSection.getKeys(false).isEmpty()) {
            messageManager.sendMessage(player, "teleport-no-chest");
            return;
        }

        // The -1 sentinel is beaten by any chest with createdAt of zero or more, so a chest
        // without a stored createdAt (read as 0) can still be chosen. Only a strictly greater
        // value replaces the current pick, so on a tie the first key in iteration order wins. For
        // example, with chests created at 1000 and 2500, the one at 2500 is chosen.
        long mostRecent = -1;
        String mostRecentChestId = null;

        for (String chestId : chestsSection.getKeys(false)) {
            ConfigurationSection chestSection = chestsSection.getConfigurationSection(chestId);
            if (chestSection == null) continue;

            // A missing or malformed owner string becomes null and that chest is skipped instead
            // of throwing.
            UUID owner = parseUuid(chestSection.getString("owner"));
            if (owner == null || !player.getUniqueId().equals(owner)) continue;

            long createdAt = chestSection.getLong("createdAt");
            if (createdAt > mostRecent) {
                mostRecent = createdAt;
                mostRecentChestId = chestId;
            }
        }

        if (mostRecentChestId == null) {
            messageManager.sendMessage(player, "teleport-no-chest");
            return;
        }

        // Get the chest location
        ConfigurationSection chestSection = chestsSection.getConfigurationSection(mostRecentChestId);
        // No null check is needed on chestSection here, because this id was only recorded when its
        // section was non-null in the loop.
        String worldName = chestSection.getString("world");
        World world = plugin.getServer().getWorld(worldName);

        if (world == null) {
            messageManager.sendMessage(player, "teleport-world-not-found");
            return;
        }

        // Stored coordinates are block integers. Adding 0.5 to x and z puts the player in the
        // middle of the block (x 10 becomes 10.5), while y stays at the block's base height.
        double x = chestSection.getInt("x") + 0.5;
        double y = chestSection.getInt("y");
        double z = chestSection.getInt("z") + 0.5;

        Location chestLocation = new Location(world, x, y, z);

        // Start teleport delay
        int delay = plugin.getTeleportDelay();

        // The delay is in seconds and is scheduled as delay * 20 ticks, so a delay of 3 waits 60
        // ticks. A delay of zero or less teleports at once in the else branch.
        if (delay > 0) {
            messageManager.sendMessage(player, "teleport-starting", "%time%", String.valueOf(delay));

            // Cancel any existing pending teleport
            Integer existingTask = plugin.getPendingTeleports().get(player.getUniqueId());
            if (existingTask != null) {
                plugin.getServer().getScheduler().cancelTask(existingTask);
                plugin.getPendingTeleports().remove(player.getUniqueId());
            }

            // Schedule teleport
            int taskId = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // The task only teleports if the player's entry is still in the shared map. Any
                // code that removes the entry calls off the teleport even though the task still
                // runs. The destination is the location captured when the command ran.
                if (plugin.getPendingTeleports().containsKey(player.getUniqueId())) {
                    plugin.getPendingTeleports().remove(player.getUniqueId());
                    player.teleport(chestLocation);
                    messageManager.sendMessage(player, "teleport-success");
                }
            }, delay * 20L).getTaskId();

            // The entry is stored right after scheduling. With delay at least 1 the task fires no
            // sooner than 20 ticks later, so the entry exists by the time it checks.
            plugin.getPendingTeleports().put(player.getUniqueId(), taskId);
        } else {
            player.teleport(chestLocation);
            messageManager.sendMessage(player, "teleport-success");
        }
    }

    /**
     * Shows a detailed block for each of the caller's chests, including the distance from the
     * player when that can be measured.
     */
    private void handleInfo(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messageManager.getRawMessage("console-player-only"));
            return;
        }

        Player player = (Player) sender;
        List<ChestManager.ChestInfo> chests = plugin.getChestManager().getChestsForPlayer(player.getUniqueId());

        if (chests.isEmpty()) {
            messageManager.sendMessage(player, "info-no-chest");
            return;
        }

        messageManager.sendMessageNoPrefix(player, "info-header");

        for (ChestManager.ChestInfo chest : chests) {
            World world = plugin.getServer().getWorld(chest.worldName);
            // -1 marks an unmeasurable distance and is passed to formatDistance as-is when the
            // chest's world is not loaded or differs from the player's.
            double distance = -1;

            // Location.distance throws IllegalArgumentException for locations in different worlds,
            // so the same-world check must come first. The chest location uses the raw block
            // coordinates without the 0.5 offset.
            if (world != null && player.getWorld().equals(world)) {
                Location chestLoc = new Location(world, chest.x, chest.y, chest.z);
                distance = player.getLocation().distance(chestLoc);
            }

            String timeFormatted = messageManager.formatTimeDetailed(chest.timeRemaining);
            String distanceFormatted = messageManager.formatDistance(distance);
            String createdFormatted = messageManager.formatTimestamp(chest.createdAt);

            messageManager.sendMessageNoPrefix(player, "info-location",
                    "%world%", chest.worldName,
                    "%x%", String.valueOf(chest.x),
                    "%y%", String.valueOf(chest.y),
                    "%z%", String.valueOf(chest.z));

            messageManager.sendMessageNoPrefix(player, "info-time-remaining",
                    "%time%", timeFormatted);

            messageManager.sendMessageNoPrefix(player, "info-items",
                    "%items%", String.valueOf(chest.itemCount));

            messageManager.sendMessageNoPrefix(player, "info-xp",
                    "%xp%", String.valueOf(chest.storedXp));

            messageManager.sendMessageNoPrefix(player, "info-distance",
                    "%distance%", distanceFormatted);

            messageManager.sendMessageNoPrefix(player, "info-created",
                    "%created%", createdFormatted);

            messageManager.sendMessageNoPrefix(player, "info-divider");
        }
    }

    private void handleCompass(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messageManager.getRawMessage("console-player-only"));
            return;
        }

        Player player = (Player) sender;

        // The permission is checked before the config flag, so a player without permission never
        // learns whether compasses are enabled.
        if (!player.hasPermission("deathchest.compass")) {
            messageManager.sendMessage(player, "no-permission");
            return;
        }

        if (!plugin.isCompassEnabled()) {
            messageManager.sendMessage(player, "compass-disabled");
            return;
        }

        plugin.getCompassManager().giveCompass(player);
    }

    /**
     * Works for any sender with the reload permission, including the console.
     */
    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("deathchest.reload")) {
            messageManager.sendMessage(sender, "no-permission-reload");
            return;
        }

        // Config values are reloaded before holograms are rebuilt, so the recreated holograms use
        // the new settings.
        plugin.loadConfigValues();
        plugin.getHologramManager().recreateAllHolograms();
        messageManager.sendMessage(sender, "config-reloaded");
    }

    private void handleAdmin(CommandSender sender, String[] args) {
        // This single permission check covers every admin subcommand. args[1] selects the
        // subcommand, and args[2] is the owner name for those that need it.
        if (!sender.hasPermission("deathchest.admin")) {
            messageManager.sendMessage(sender, "no-permission-admin");
            return;
        }

        if (args.length < 2) {
            sendAdminHelpMessage(sender);
            return;
        }

        // A missing or unrecognised admin subcommand shows the admin help instead of an error.
        switch (args[1].toLowerCase()) {
            case "list":
                handleAdminList(sender);
                break;
            case "delete":
                handleAdminDelete(sender, args);
                break;
            case "tp":
                handleAdminTeleport(sender, args);
                break;
            case "view":
                handleAdminView(sender, args);
                break;
            case "restore":
                handleAdminRestore(sender);
                break;
            default:
                sendAdminHelpMessage(sender);
                break;
        }
    }

    /**
     * Lists every stored chest across all players, adding the owner's name to each entry.
     */
    private void handleAdminList(CommandSender sender) {
        List<ChestManager.ChestInfo> chests = plugin.getChestManager().getAllChests();

        if (chests.isEmpty()) {
            messageManager.sendMessage(sender, "admin-list-empty");
            return;
        }

        messageManager.sendMessageNoPrefix(sender, "admin-list-header");

        for (ChestManager.ChestInfo chest : chests) {
            String timeFormatted = messageManager.formatTime(chest.timeRemaining);
            messageManager.sendMessageNoPrefix(sender, "admin-list-entry",
                    "%player%", chest.ownerName,
                    "%world%", chest.worldName,
                    "%x%", String.valueOf(chest.x),
                    "%y%", String.valueOf(chest.y),
                    "%z%", String.valueOf(chest.z),
                    "%time%", timeFormatted);
        }
    }

    private void handleAdminDelete(CommandSender sender, String[] args) {
        if (args.length < 3) {
            messageManager.sendMessage(sender, "admin-player-required");
            return;
        }

        String playerName = args[2];
        // Only the one chest id returned for this owner name is deleted per call, even if the
        // player owns several chests.
        String chestId = plugin.getChestManager().findChestIdByOwnerName(playerName);

        if (chestId == null) {
            messageManager.sendMessage(sender, "admin-delete-not-found");
            return;
        }

        boolean deleted = plugin.getChestManager().deleteChest(chestId);

        // A false result from deleteChest is reported the same way as an owner with no chest.
        if (deleted) {
            messageManager.sendMessage(sender, "admin-deleted",
                    "%player%", playerName);
        } else {
            messageManager.sendMessage(sender, "admin-delete-not-found");
        }
    }

    /**
     * Unlike back, this teleports immediately with no delay and does not touch the
     * pending-teleport map, so a player's own pending back teleport is left running.
     */
    private void handleAdminTeleport(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messageManager.getRawMessage("console-player-only"));
            return;
        }

        if (args.length < 3) {
            messageManager.sendMessage(sender, "admin-player-required");
            return;
        }

        Player player = (Player) sender;
        String playerName = args[2];
        String chestId = plugin.getChestManager().findChestIdByOwnerName(playerName);

        if (chestId == null) {
            messageManager.sendMessage(player, "admin-tp-not-found");
            return;
        }

        // The id from the chest manager is looked up again in the raw config. A missing section at
        // either level is reported as not found, as is an unknown owner.
        ConfigurationSection chests = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chests == null) {
            messageManager.sendMessage(player, "admin-tp-not-found");
            return;
        }

        ConfigurationSection chest = chests.getConfigurationSection(chestId);
        if (chest == null) {
            messageManager.sendMessage(player, "admin-tp-not-found");
            return;
        }

        String worldName = chest.getString("world");
        World world = plugin.getServer().getWorld(worldName);

        if (world == null) {
            messageManager.sendMessage(player, "teleport-world-not-found");
            return;
        }

        double x = chest.getInt("x") + 0.5;
        double y = chest.getInt("y");
        double z = chest.getInt("z") + 0.5;

        Location location = new Location(world, x, y, z);
        player.teleport(location);
        messageManager.sendMessage(player, "admin-teleported",
                "%player%", playerName);
    }

    /**
     * Works from the console too, because the contents are only printed as text.
     */
    private void handleAdminView(CommandSender sender, String[] args) {
        if (args.length < 3) {
            messageManager.sendMessage(sender, "admin-player-required");
            return;
        }

        String playerName = args[2];
        String chestId = plugin.getChestManager().findChestIdByOwnerName(playerName);

        if (chestId == null) {
            messageManager.sendMessage(sender, "admin-view-not-found");
            return;
        }

        List<ItemStack> contents = plugin.getChestManager().getChestContents(chestId);

        if (contents.isEmpty()) {
            messageManager.sendMessage(sender, "admin-view-empty");
            return;
        }

        messageManager.sendMessageNoPrefix(sender, "admin-view-header",
                "%player%", playerName);

        // Null slots in the contents list are skipped. Item names come from formatItemName applied
        // to the material's enum name, such as DIAMOND_SWORD.
        for (ItemStack item : contents) {
            if (item != null) {
                String itemName = messageManager.formatItemName(item.getType().name());
                messageManager.sendMessageNoPrefix(sender, "admin-view-item",
                        "%item%", itemName,
                        "%amount%", String.valueOf(item.getAmount()));
            }
        }
    }

    private void handleAdminRestore(CommandSender sender) {
        // restoreExpiredChests returns how many chests it restored, and zero gives the no-expired
        // message.
        int restored = plugin.getChestManager().restoreExpiredChests();

        if (restored > 0) {
            messageManager.sendMessage(sender, "admin-restored",
                    "%count%", String.valueOf(restored));
        } else {
            messageManager.sendMessage(sender, "admin-no-expired");
        }
    }

    /**
     * The base help lines are shown to everyone. Compass help depends on the config flag, and
     * reload and admin help each depend on the sender holding that permission.
     */
    private void sendHelpMessage(CommandSender sender) {
        messageManager.sendMessageNoPrefix(sender, "help-header");
        messageManager.sendMessageNoPrefix(sender, "help-list");
        messageManager.sendMessageNoPrefix(sender, "help-back");
        messageManager.sendMessageNoPrefix(sender, "help-info");

        if (plugin.isCompassEnabled()) {
            messageManager.sendMessageNoPrefix(sender, "help-compass");
        }

        if (sender.hasPermission("deathchest.reload")) {
            messageManager.sendMessageNoPrefix(sender, "help-reload");
        }

        if (sender.hasPermission("deathchest.admin")) {
            messageManager.sendMessageNoPrefix(sender, "help-admin");
        }
    }

    private void sendAdminHelpMessage(CommandSender sender) {
        messageManager.sendMessageNoPrefix(sender, "admin-help-header");
        messageManager.sendMessageNoPrefix(sender, "admin-help-list");
        messageManager.sendMessageNoPrefix(sender, "admin-help-delete");
        messageManager.sendMessageNoPrefix(sender, "admin-help-tp");
        messageManager.sendMessageNoPrefix(sender, "admin-help-view");
        messageManager.sendMessageNoPrefix(sender, "admin-help-restore");
    }

    /**
     * Returns null for a null, empty or malformed string instead of throwing, so callers can skip
     * bad entries with one null check.
     */
    private UUID parseUuid(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }

        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

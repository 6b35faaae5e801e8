/*
 * Builds the completion list for /deathchest from how many words are typed. The first word offers
 * subcommands, gated by the compass flag and by the reload and admin permissions. Under admin come
 * its actions, then chest owners' names for delete, tp and view. A last pass keeps only entries
 * that start with the word being typed, ignoring case.
 */
package com.yourname.deathchest.commands;

import com.yourname.deathchest.DeathChest;
import com.yourname.deathchest.managers.ChestManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Offers what DeathChestCommand takes, filtered by the same permissions and flags it checks.
 */
public class DeathChestTabCompleter implements TabCompleter {

    private final DeathChest plugin;

    public DeathChestTabCompleter(DeathChest plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        // Read once, it gates both the admin entry and the whole admin branch, so a sender without
        // it gets an empty list after admin.
        boolean admin = sender.hasPermission("deathchest.admin");

        if (args.length == 1) {
            options.add("list");
            options.add("back");
            options.add("info");
            if (plugin.isCompassEnabled()) {
                options.add("compass");
            }
            if (sender.hasPermission("deathchest.reload")) {
                options.add("reload");
            }
            if (admin) {
                options.add("admin");
            }
        } else if (admin && args[0].equalsIgnoreCase("admin")) {
            if (args.length == 2) {
                options.addAll(List.of("list", "delete", "tp", "view", "restore"));
            } else if (args.length == 3 && List.of("delete", "tp", "view").contains(args[1].toLowerCase(Locale.ROOT))) {
                // One entry per owner, even when they own several chests.
                Set<String> owners = new LinkedHashSet<>();
                // Names come from every stored chest, so owners are offered whether or not they
                // are online.
                for (ChestManager.ChestInfo chest : plugin.getChestManager().getAllChests()) {
                    owners.add(chest.ownerName);
                }
                options.addAll(owners);
            }
        }

        // The last argument is the word in progress. A trailing space makes it empty, and every
        // option starts with the empty string, so all of them stay. Typing B keeps only back.
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }
}

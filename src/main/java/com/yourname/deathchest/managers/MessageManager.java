/*
 * Turns message keys into coloured chat text. getRawMessage reads and colours the configured text,
 * fill swaps placeholder pairs into it, and sendMessage adds the cached prefix, which loadPrefix
 * must refresh after the config is reloaded. It also holds the formatters that commands use to
 * show times, distances, timestamps and material names.
 */
package com.yourname.deathchest.managers;

import com.yourname.deathchest.DeathChest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;

/**
 * Sends the messages of config.yml's messages section. The prefix is cached and re-read by
 * loadPrefix on reload; every other message is read at send time, so a reload changes it too.
 */
public class MessageManager {

    private final DeathChest plugin;
    /**
     * Already coloured; set in the constructor and replaced only by loadPrefix.
     */
    private String prefix;

    public MessageManager(DeathChest plugin) {
        this.plugin = plugin;
        loadPrefix();
    }

    public void loadPrefix() {
        prefix = colorize(plugin.getConfig().getString("messages.prefix", "&8[&cDeathChest&8] &r"));
    }

    /**
     * Placeholders come in pairs, the placeholder then its value, for example "%x%", "10". They
     * are replaced after colouring, so a value's own '&' is shown as typed.
     */
    public void sendMessage(CommandSender sender, String key, String... placeholders) {
        sender.sendMessage(prefix + fill(getRawMessage(key), placeholders));
    }

    public void sendMessageNoPrefix(CommandSender sender, String key, String... placeholders) {
        sender.sendMessage(fill(getRawMessage(key), placeholders));
    }

    /**
     * A key missing from config.yml gives the key itself, so the gap shows in the chat.
     */
    public String getRawMessage(String key) {
        return colorize(plugin.getConfig().getString("messages." + key, key));
    }

    private String fill(String message, String... placeholders) {
        // Stepping by two reads each placeholder with its value; with an odd count the last
        // placeholder has no partner and is skipped. Pairs apply in order, so a value that
        // contains a later placeholder gets replaced too.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            message = message.replace(placeholders[i], placeholders[i + 1]);
        }
        return message;
    }

    /**
     * Turns '&' colour and format codes (0-9, a-f, k-o, r) into the section-sign codes the chat
     * shows. An '&' before any other character stays as it is.
     */
    public static String colorize(String text) {
        if (text == null) {
            return "";
        }
        // Case is kept, so &L becomes a section sign before L, while &z stays as typed.
        return text.replaceAll("&([0-9a-fA-Fk-oK-OrR])", "\u00a7$1");
    }

    /**
     * Short form: 1h 2m 3s, 4m 5s or 9s.
     */
    public String formatTime(long seconds) {
        // For 3723 seconds: 1 hour, then 123 seconds left give 2 minutes, and 3 remain, so 1h 2m
        // 3s. When hours are shown, zero minutes still show, as in 1h 0m 5s.
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return hours + "h " + minutes + "m " + secs + "s";
        }
        if (minutes > 0) {
            return minutes + "m " + secs + "s";
        }
        return secs + "s";
    }

    /**
     * Spelled out, leaving out zero parts: 4 minutes, 5 seconds. Zero gives 0 seconds.
     */
    public String formatTimeDetailed(long seconds) {
        List<String> parts = new ArrayList<>();
        addPart(parts, seconds / 3600, "hour");
        addPart(parts, (seconds % 3600) / 60, "minute");
        addPart(parts, seconds % 60, "second");
        // 3601 gives 1 hour, skips the zero minutes, adds 1 second, and joins them as 1 hour, 1
        // second.
        return parts.isEmpty() ? "0 seconds" : String.join(", ", parts);
    }

    private void addPart(List<String> parts, long amount, String unit) {
        if (amount > 0) {
            // Only a count of exactly 1 drops the plural s.
            parts.add(amount + " " + unit + (amount == 1 ? "" : "s"));
        }
    }

    /**
     * DeathChestCommand.handleInfo passes -1 for a chest in another or an unloaded world.
     */
    public String formatDistance(double distance) {
        if (distance < 0) {
            return "Different world";
        }
        return String.format("%.1f", distance) + " blocks";
    }

    public String formatTimestamp(long epochMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(epochMillis));
    }

    /**
     * DIAMOND_SWORD becomes Diamond Sword.
     */
    public String formatItemName(String materialName) {
        StringBuilder name = new StringBuilder();
        for (String word : materialName.toLowerCase(Locale.ROOT).split("_")) {
            // Leading, trailing or doubled underscores give empty pieces, which are skipped so no
            // extra spaces appear.
            if (word.isEmpty()) {
                continue;
            }
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}

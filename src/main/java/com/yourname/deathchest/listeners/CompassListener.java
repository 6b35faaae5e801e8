/*
 * Handles right-clicks in the air or on a block. The held item's owner tag is read through
 * CompassManager. Only when that tag names the clicking player is that same item repointed with
 * updateCompassTarget and the compass-updated message sent.
 */
package com.yourname.deathchest.listeners;

import com.yourname.deathchest.DeathChest;
import com.yourname.deathchest.managers.CompassManager;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Right-clicking one's own death chest compass repoints it, as its lore promises. The click is
 * not cancelled, so whatever else it does still happens.
 */
public class CompassListener implements Listener {

    private final DeathChest plugin;

    public CompassListener(DeathChest plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Left-clicks and physical actions return here, so only a right-click repoints the
        // compass.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        CompassManager compassManager = plugin.getCompassManager();
        // getCompassOwner gives null for anything but a tagged compass. Another player's compass
        // is left alone, as in updateAllCompasses.
        UUID owner = compassManager.getCompassOwner(item);
        if (owner == null || !owner.equals(player.getUniqueId())) {
            return;
        }

        compassManager.updateCompassTarget(item, player);
        plugin.getMessageManager().sendMessage(player, "compass-updated");
    }
}

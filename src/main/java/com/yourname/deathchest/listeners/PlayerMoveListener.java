/*
 * On every move, looks up the player's pending teleport task id in the plugin's shared map. It
 * returns when there is none, or when the player stayed in the same block of the same world.
 * Otherwise it cancels the scheduler task, drops the map entry and sends teleport-cancelled.
 */
package com.yourname.deathchest.listeners;

import com.yourname.deathchest.DeathChest;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Stops a delayed /deathchest back once the player walks to another block. The delayed task
 * teleports only while its entry stays in getPendingTeleports, so removing the entry is enough;
 * the task is cancelled too, so it does not linger.
 */
public class PlayerMoveListener implements Listener {

    private final DeathChest plugin;

    public PlayerMoveListener(DeathChest plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        Integer taskId = plugin.getPendingTeleports().get(playerId);
        if (taskId == null) {
            return;
        }

        // Turning the head alone moves no block coordinate, and does not cancel.
        Location from = event.getFrom();
        Location to = event.getTo();
        // Block coordinates are floored, so a step from z 0 to z 0.9 stays in block 0 and keeps
        // the wait, while walking to 5, 64, 5 cancels it. Worlds are compared by reference.
        if (from.getWorld() == to.getWorld() && from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ()) {
            return;
        }

        // The task is cancelled before the entry is removed, so no pending teleport is left
        // running without its entry.
        plugin.getServer().getScheduler().cancelTask(taskId);
        plugin.getPendingTeleports().remove(playerId);
        plugin.getMessageManager().sendMessage(event.getPlayer(), "teleport-cancelled");
    }
}

/* Stand-in for the Bukkit server API (no registry here serves it): only the members the plug-in calls. */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityExplodeEvent extends CancellableEvent {
    private final List<Block> blocks;

    /**
     * Drops entity, location and yield, which Bukkit's event keeps.
     */
    public EntityExplodeEvent(Entity what, Location location, List<Block> blocks, float yield) {
        this.blocks = blocks;
    }

    /** The blocks that the explosion destroys; listeners take out those to spare. */
    public List<Block> blockList() {
        return blocks;
    }
}

/* Stand-in for the Bukkit server API (no registry here serves it): only the members the plug-in calls. */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

public class BlockExplodeEvent extends CancellableEvent {
    private final List<Block> blocks;

    /**
     * Drops block and yield, which Bukkit keeps for getters.
     */
    public BlockExplodeEvent(Block block, List<Block> blocks, float yield) {
        this.blocks = blocks;
    }

    /** The blocks that the explosion destroys; listeners take out those to spare. */
    public List<Block> blockList() {
        return blocks;
    }
}

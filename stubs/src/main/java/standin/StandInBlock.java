/* Stand-in server (not Minecraft): the host's part that the plug-in relies on, for the API stand-in. */
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.persistence.PersistentDataContainer;

/** One block; a chest also keeps its persistent data and custom name, which a new type clears. */
public class StandInBlock implements Block {
    final int x;
    final int y;
    final int z;
    Material type = Material.AIR;
    DataContainer data = new DataContainer();
    String customName;
    private final StandInWorld world;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public void setType(Material material) {
        type = material;
        data = new DataContainer();
        customName = null;
    }

    /** A snapshot: a Chest for the two chest types, a plain state otherwise. */
    @Override
    public BlockState getState() {
        return type == Material.CHEST || type == Material.TRAPPED_CHEST ? new ChestState(this) : new State(this);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    /** A block's type as it was when the state was taken; update() fails once the block has changed. */
    static class State implements BlockState {
        final StandInBlock block;
        private final Material type;

        State(StandInBlock block) {
            this.block = block;
            this.type = block.type;
        }

        @Override
        public Material getType() {
            return type;
        }

        @Override
        public World getWorld() {
            return block.world;
        }

        @Override
        public Location getLocation() {
            return block.getLocation();
        }

        @Override
        public int getX() {
            return block.x;
        }

        @Override
        public int getY() {
            return block.y;
        }

        @Override
        public int getZ() {
            return block.z;
        }

        @Override
        public boolean update() {
            return block.type == type;
        }
    }

    /** A chest's data and name, copied out and written back by update(). */
    static class ChestState extends State implements Chest {
        private final DataContainer data;
        private String customName;

        ChestState(StandInBlock block) {
            super(block);
            this.data = block.data.copy();
            this.customName = block.customName;
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return data;
        }

        @Override
        public void setCustomName(String name) {
            customName = name;
        }

        @Override
        public boolean update() {
            if (!super.update()) {
                return false;
            }
            block.data = data.copy();
            block.customName = customName;
            return true;
        }
    }
}

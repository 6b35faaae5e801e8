/* Stand-in server (not Minecraft): the host's part that the plug-in relies on, for the API stand-in. */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A world of air until blocks are set, with its entities; what happens in it is printed. */
public class StandInWorld implements World {
    /** No terrain and no unloading: every chunk is always loaded. */
    private static final Chunk LOADED = new Chunk() {
        @Override
        public boolean isLoaded() {
            return true;
        }

        @Override
        public boolean load() {
            return true;
        }
    };

    final List<StandInEntity> entities = new ArrayList<>();
    final Map<String, StandInBlock> blocks = new LinkedHashMap<>();
    private final String name;
    private final StandInServer server;

    StandInWorld(String name, StandInServer server) {
        this.name = name;
        this.server = server;
    }

    @Override
    public String getName() {
        return name;
    }

    Location getSpawnLocation() {
        // Every world spawns at 0 64 0 in this stub, whereas Bukkit keeps a spawn point for each
        // world.
        return new Location(this, 0, 64, 0);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + " " + y + " " + z, key -> new StandInBlock(this, x, y, z));
    }

    @Override
    public Chunk getChunkAt(Location location) {
        return LOADED;
    }

    /** The overworld reaches down to -64, the nether and the end to 0. */
    @Override
    public int getMinHeight() {
        return name.endsWith("_nether") || name.endsWith("_the_end") ? 0 : -64;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        server.print("dropped " + item.getType() + " x" + item.getAmount() + " at " + StandInServer.where(location));
        // The item lands exactly at the location, while Bukkit shifts it by a small random offset.
        return add(new StandInEntity.Dropped(location, item.clone()));
    }

    /** Only armor stands: the one entity type the plug-in spawns. */
    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        // The type argument is ignored, unlike Bukkit, which spawns the type asked for.
        return add(new StandInEntity.Stand(location));
    }

    private <T extends StandInEntity> T add(T entity) {
        entities.add(entity);
        return entity;
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        server.print("particle " + particle + " x" + count + " at " + StandInServer.where(location));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("sound " + sound + " at " + StandInServer.where(location));
    }
}

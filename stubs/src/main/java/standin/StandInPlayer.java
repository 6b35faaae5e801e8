/* Stand-in server (not Minecraft): the host's part that the plug-in relies on, for the API stand-in. */
package standin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** An online player: where it stands, what it carries, its XP, its rights and its open view. */
public class StandInPlayer extends StandInEntity implements Player {
    final Set<String> granted = new HashSet<>();
    /**
     * Holds only the 36 storage slots, whereas a real player inventory also has armour and
     * off-hand slots, so its getSize is 41.
     */
    final StandInInventory inventory = new StandInInventory(36, "inventory");
    boolean op;
    int level;
    float exp;
    int heldSlot;
    InventoryView view;
    private final StandInServer server;
    private final String name;
    private final UUID id;

    StandInPlayer(StandInServer server, String name, Location location) {
        super(location);
        this.server = server;
        this.name = name;
        this.id = StandInServer.offlineId(name);
    }

    /** XP to go from this level to the next, in the game's three bands. */
    static int toNextLevel(int level) {
        return level <= 15 ? 2 * level + 7 : level <= 30 ? 5 * level - 38 : 9 * level - 158;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(id) == this;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + StandInServer.plain(message));
    }

    /** A granted node, else plugin.yml's default for it, else operators only. */
    @Override
    public boolean hasPermission(String node) {
        return granted.contains(node) || server.permissionDefault(node, op);
    }

    @Override
    public boolean teleport(Location to) {
        location = to.clone();
        server.print(name + " teleported to " + StandInServer.where(to));
        return true;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        view = new StandInInventory.View(top, this);
        server.print(name + " opened " + ((StandInInventory) top).title);
        return view;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public float getExp() {
        return exp;
    }

    /** Adds XP points, levelling up while the bar fills. */
    @Override
    public void giveExp(int amount) {
        double points = exp * toNextLevel(level) + amount;
        while (points >= toNextLevel(level)) {
            points -= toNextLevel(level);
            level++;
        }
        exp = (float) (points / toNextLevel(level));
    }
}

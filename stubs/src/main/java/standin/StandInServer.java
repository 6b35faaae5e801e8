/* Stand-in server (not Minecraft): the host's part that the plug-in relies on, for the API stand-in. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the plug-ins in plugins/ as a server does and runs console lines, one tick after each;
 * STAND-IN.md in the project's shared folder lists the lines. Besides those, unload WORLD unloads
 * and reloads the world's chunks, which drops the entities that are not persistent.
 */
public class StandInServer implements Server {
    final PrintStream out;
    private final File root;
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    /** Names by the text of their ids, as usercache.yml keeps them. */
    private final Map<String, String> knownNames = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> loaded = new ArrayList<>();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInEconomy economy = new StandInEconomy();
    private final CommandSender console = new ConsoleSender();
    private boolean keepInventory;
    private boolean stopped;

    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.put(name, new StandInWorld(name, this));
        }
    }

    /** Reads console lines from standard input until stop or its end. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            server.out.println("> " + line);
            server.console(line);
        }
        if (!server.stopped) {
            server.console("stop");
        }
    }

    /** Vault first, then every jar in plugins/; with none there, the plug-in on the class path (tests). */
    public void start() throws Exception {
        Bukkit.setServer(this);
        if (nameCache().exists()) {
            knownNames.putAll(new Yaml().<Map<String, String>>load(Files.readString(nameCache().toPath())));
        }
        pluginManager.plugins.put("Vault", new VaultPlugin());
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            ClassLoader loader = getClass().getClassLoader();
            enable(loader, loader.getResource("plugin.yml"));
            return;
        }
        // Jars are enabled in the order listFiles returns them, which is unspecified, and depend,
        // softdepend and loadbefore are not read. Bukkit sorts plug-ins by those entries before
        // enabling them.
        for (File jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            enable(loader, loader.findResource("plugin.yml"));
        }
    }

    private void enable(ClassLoader loader, URL descriptor) throws Exception {
        Map<?, ?> description;
        try (InputStream in = descriptor.openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            // Only command names are taken from plugin.yml; aliases, permission and usage are not
            // registered, unlike Bukkit.
            declared.keySet().forEach(command -> commands.put(String.valueOf(command),
                    new PluginCommand(String.valueOf(command), plugin)));
        }
        if (description.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, details) -> {
                if (details instanceof Map<?, ?> map && map.get("default") != null) {
                    permissionDefaults.put(String.valueOf(node), String.valueOf(map.get("default")));
                }
            });
        }
        plugin.init(this, name, new File(root, "plugins/" + name), logger(name));
        pluginManager.plugins.put(name, plugin);
        loaded.add(plugin);
        plugin.onEnable();
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel().intValue() >= Level.WARNING.intValue() ? record.getLevel() + ": " : "";
                print("[" + name + "] " + level + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Runs one console line, then one tick. */
    public void console(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            run(line, a);
        } catch (RuntimeException e) {
            print("error: " + e);
        }
        scheduler.tick();
    }

    private void run(String line, String[] a) {
        switch (a[0]) {
            case "" -> { }
            case "join" -> join(a[1], a.length > 2 ? a[2] : "world");
            case "op" -> player(a[1]).op = true;
            case "perm" -> player(a[1]).granted.add(a[2]);
            case "as" -> dispatch(player(a[1]), rest(line, 2).split(" "));
            case "tab" -> {
                String[] words = rest(line, 2).split(" ", -1);
                PluginCommand command = command(words[0]);
                print(String.valueOf(command.getTabCompleter().onTabComplete(player(a[1]), command, words[0],
                        Arrays.copyOfRange(words, 1, words.length))));
            }
            case "give" -> player(a[1]).inventory.addItem(new ItemStack(material(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "xp" -> {
                StandInPlayer player = player(a[1]);
                player.level = Integer.parseInt(a[2]);
                player.exp = a.length > 3 ? Float.parseFloat(a[3]) : 0f;
            }
            case "money" -> economy.balances.put(offlineId(a[1]), Double.parseDouble(a[2]));
            // Any rule name sets this one flag for every world, whereas in vanilla each game rule
            // is named and kept per world.
            case "gamerule" -> keepInventory = Boolean.parseBoolean(a[2]);
            case "die" -> die(player(a[1]));
            case "move" -> {
                StandInPlayer player = player(a[1]);
                Location to = new Location(world(a[2]), num(a[3]), num(a[4]), num(a[5]));
                if (!call(new PlayerMoveEvent(player, player.getLocation(), to))) {
                    // The player always moves to the typed destination, so a handler's setTo is
                    // ignored. A real server moves the player to the event's final destination.
                    player.location = to;
                }
            }
            case "click" -> {
                StandInPlayer player = player(a[1]);
                Block block = player.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, player.inventory.getItem(player.heldSlot), block));
            }
            case "use" -> {
                StandInPlayer player = player(a[1]);
                player.heldSlot = Integer.parseInt(a[2]);
                call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.inventory.getItem(player.heldSlot), null));
            }
            case "take" -> {
                StandInPlayer player = player(a[1]);
                Inventory top = player.view.getTopInventory();
                ItemStack stack = top.getItem(Integer.parseInt(a[2]));
                top.setItem(Integer.parseInt(a[2]), null);
                player.inventory.addItem(stack);
                print(player.getName() + " took " + stack.getType() + " x" + stack.getAmount());
            }
            case "close" -> {
                StandInPlayer player = player(a[1]);
                InventoryCloseEvent event = new InventoryCloseEvent(player.view);
                player.view = null;
                call(event);
            }
            case "break" -> {
                StandInPlayer player = player(a[1]);
                Block block = player.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                Material type = block.getType();
                boolean cancelled = call(new BlockBreakEvent(block, player));
                print(player.getName() + (cancelled ? " could not break " : " broke ") + type);
                if (!cancelled) {
                    // Nothing drops here. In survival a real server drops the block's items unless
                    // a handler turned setDropItems off.
                    block.setType(Material.AIR);
                }
            }
            case "setblock" -> world(a[1]).getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]))
                    .setType(material(a[5]));
            case "explode" -> explode(world(a[1]), new Location(world(a[1]), num(a[2]), num(a[3]), num(a[4])), num(a[5]),
                    a.length > 6 && a[6].equals("block"));
            case "tick" -> {
                for (int i = 1; i < Integer.parseInt(a[1]); i++) {
                    scheduler.tick();
                }
            }
            case "wait" -> {
                for (int i = 1; i < 20 * Integer.parseInt(a[1]); i++) {
                    sleep();
                    scheduler.tick();
                }
                sleep();
            }
            case "status" -> status(player(a[1]));
            case "world" -> listWorld(world(a[1]));
            case "unload" -> List.copyOf(world(a[1]).entities).stream()
                    .filter(entity -> entity instanceof StandInEntity.Stand stand && !stand.persistent)
                    .forEach(StandInEntity::remove);
            case "stop" -> stop();
            default -> dispatch(console, a);
        }
    }

    private void join(String name, String world) {
        StandInPlayer player = new StandInPlayer(this, name, world(world).getSpawnLocation());
        // No PlayerJoinEvent is called, so listeners never see a join, unlike Bukkit.
        online.put(player.getUniqueId(), player);
        knownNames.put(player.getUniqueId().toString(), name);
        try {
            Files.writeString(nameCache().toPath(), new Yaml().dump(knownNames));
        } catch (IOException e) {
            print("could not save " + nameCache() + ": " + e);
        }
        print(name + " joined " + world);
    }

    /** The names of everyone who has joined, by id, as a server remembers them across restarts. */
    private File nameCache() {
        return new File(root, "usercache.yml");
    }

    /** The words after the first n of a console line. */
    private static String rest(String line, int n) {
        return line.stripLeading().split("\\s+", n + 1)[n];
    }

    private PluginCommand command(String label) {
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command == null) {
            throw new IllegalArgumentException("Unknown command: " + label);
        }
        return command;
    }

    private void dispatch(CommandSender sender, String[] words) {
        PluginCommand command = command(words[0]);
        // The executor's boolean result is dropped and the command's permission is not checked.
        // Bukkit refuses senders without that permission and sends the usage text when the
        // executor returns false.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Calls the event's handlers; true when a handler cancelled it. */
    private boolean call(Event event) {
        pluginManager.callEvent(event);
        return event instanceof Cancellable cancellable && cancellable.isCancelled();
    }

    /** The death: the inventory as drops; unless kept, inventory and XP go and the drops fall; then respawn. */
    private void die(StandInPlayer player) {
        Location spot = player.getLocation();
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.inventory.getContents()) {
            if (item != null) {
                drops.add(item);
            }
        }
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, Math.min(player.level * 7, 100), player.getName() + " died");
        event.setKeepInventory(keepInventory);
        print(player.getName() + " died at " + where(spot));
        call(event);
        // Levels and the bar follow the inventory flag, whereas Bukkit's PlayerDeathEvent keeps
        // them by its separate keepLevel flag.
        if (!event.getKeepInventory()) {
            player.inventory.clear();
            player.level = 0;
            player.exp = 0;
            for (ItemStack drop : event.getDrops()) {
                spot.getWorld().dropItemNaturally(spot, drop);
            }
            if (event.getDroppedExp() > 0) {
                print("dropped " + event.getDroppedExp() + " xp at " + where(spot));
            }
        }
        // Respawn is always at the overworld's 0 64 0, with no PlayerRespawnEvent. A real server
        // respawns at the bed or the world spawn and calls that event.
        player.location = world("world").getSpawnLocation();
        print(player.getName() + " respawned at " + where(player.location));
    }

    /** The non-air blocks within the radius; what the listeners leave in the list turns to air. */
    private void explode(StandInWorld world, Location center, double radius, boolean byBlock) {
        List<Block> blocks = new ArrayList<>();
        for (StandInBlock block : world.blocks.values()) {
            if (block.type != Material.AIR && block.getLocation().distance(center) <= radius) {
                blocks.add(block);
            }
        }
        int before = blocks.size();
        // Blocks are picked by plain distance, the yield is always 1 and nothing drops. A real
        // explosion casts rays that lose strength and drops blocks according to its yield.
        call(byBlock ? new BlockExplodeEvent(center.getBlock(), blocks, 1f) : new EntityExplodeEvent(null, center, blocks, 1f));
        blocks.forEach(block -> block.setType(Material.AIR));
        print("explosion destroyed " + blocks.size() + " of " + before + " blocks");
    }

    private void status(StandInPlayer player) {
        print(player.getName() + " in " + where(player.location) + ", level " + player.level + " bar "
                + String.format(Locale.ROOT, "%.2f", player.exp) + ", balance " + economy.getBalance(player));
        printSlots(player.inventory, "slot");
        if (player.view != null) {
            print("view " + ((StandInInventory) player.view.getTopInventory()).title);
            printSlots(player.view.getTopInventory(), "view slot");
        }
    }

    private void printSlots(Inventory inventory, String label) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            StringBuilder text = new StringBuilder(label + " " + slot + ": " + item.getType() + " x" + item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta.getDisplayName() != null) {
                text.append(" \"").append(plain(meta.getDisplayName())).append('"');
            }
            if (meta instanceof CompassMeta compass && compass.getLodestone() != null) {
                text.append(" pointing at ").append(where(compass.getLodestone()));
            }
            if (meta.getLore() != null) {
                text.append(" lore: ").append(plain(String.join(" | ", meta.getLore())));
            }
            print(text.toString());
        }
    }

    private void listWorld(StandInWorld world) {
        world.blocks.values().stream().filter(block -> block.type != Material.AIR).forEach(block -> print(
                block.type + " at " + block.x + " " + block.y + " " + block.z
                        + (block.customName != null ? " \"" + plain(block.customName) + "\"" : "")
                        + (block.data.isEmpty() ? "" : " tagged")));
        for (StandInEntity entity : world.entities) {
            print(entity instanceof StandInEntity.Stand stand
                    ? "armor stand at " + where(stand.getLocation()) + ": " + plain(stand.getCustomName())
                    : "item " + ((StandInEntity.Dropped) entity).getItemStack().getType() + " x"
                            + ((StandInEntity.Dropped) entity).getItemStack().getAmount() + " at " + where(entity.getLocation()));
        }
    }

    /** onDisable of every plug-in, last loaded first. */
    public void stop() {
        for (int i = loaded.size() - 1; i >= 0; i--) {
            loaded.get(i).onDisable();
        }
        stopped = true;
        print("stopped");
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    boolean permissionDefault(String node, boolean op) {
        String value = permissionDefaults.getOrDefault(node, "op");
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            // Only these exact spellings count, so notop or TRUE in capitals fall to op here.
            // Bukkit's PermissionDefault reads those as not op and true.
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    void print(String text) {
        out.println(text);
    }

    /** Offline-mode ids: a name keeps its UUID across restarts. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Text without the section-sign colour codes. */
    static String plain(String text) {
        return text == null ? "" : text.replaceAll("\u00a7.", "");
    }

    static String where(Location location) {
        return location.getWorld().getName() + " " + num(location.getX()) + " " + num(location.getY()) + " "
                + num(location.getZ());
    }

    private static String num(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.2f", value);
    }

    private static double num(String text) {
        return Double.parseDouble(text);
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("No player online named " + name);
        }
        return player;
    }

    private StandInWorld world(String name) {
        StandInWorld world = worlds.get(name);
        if (world == null) {
            throw new IllegalArgumentException("No world named " + name);
        }
        return world;
    }

    private static Material material(String name) {
        Material material = Material.getMaterial(name.toUpperCase(Locale.ROOT));
        if (material == null) {
            throw new IllegalArgumentException("No material named " + name);
        }
        return material;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return new ServicesManager() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
                // Only Economy resolves, always to this server's economy, and nothing can be
                // registered. Bukkit's ServicesManager returns whichever provider was registered
                // for the service, if any.
                return service == Economy.class ? new RegisteredServiceProvider<>((T) economy) : null;
            }
        };
    }

    @Override
    public StandInWorld getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public StandInPlayer getPlayer(String name) {
        for (StandInPlayer player : online.values()) {
            // Only a whole-name match counts, ignoring case. Bukkit's server first tries the exact
            // name and then falls back to the online player whose name starts with the text.
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** An online player, else one known by id, with the name it had when it last joined. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return online.containsKey(id) ? online.get(id) : new Offline(id, knownNames.get(id.toString()));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayer(name);
        return player != null ? player : new Offline(offlineId(name), name);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(size, title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public boolean isOnline() {
            return false;
        }
    }

    /** The console: every permission; what it is sent is printed as [CONSOLE] text. */
    private final class ConsoleSender implements CommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print("[CONSOLE] " + plain(message));
        }

        @Override
        public boolean hasPermission(String name) {
            // Every permission is granted. Bukkit's console is an operator, so a permission
            // declared with default false still gives false there.
            return true;
        }
    }

    /** The Vault plug-in: present, with the economy above as its provider. */
    private static final class VaultPlugin implements Plugin {
        @Override
        public String getName() {
            return "Vault";
        }

        @Override
        public void onEnable() {
        }

        @Override
        public void onDisable() {
        }
    }
}

/*
 * Bukkit plugin entry point: it reads config.yml into cached fields, builds the managers,
 * registers the listeners and command handler, opens two YAML data files, and runs repeating tasks
 * for chest cleanup, holograms, ambient effects and the compass updater. Other classes reach all
 * of this state through the instance's getters, including a per-world settings map that falls back
 * to shared defaults for worlds not listed. loadConfigValues runs once during enable, before any
 * manager exists, and again on later reloads, when it also reschedules the tasks with the new
 * intervals. On disable the tasks are cancelled, holograms removed and both data files written
 * back to disk.
 */
package com.yourname.deathchest;

import com.yourname.deathchest.commands.DeathChestCommand;
import com.yourname.deathchest.commands.DeathChestTabCompleter;
import com.yourname.deathchest.listeners.ChestProtectListener;
import com.yourname.deathchest.listeners.CompassListener;
import com.yourname.deathchest.listeners.PlayerDeathListener;
import com.yourname.deathchest.listeners.PlayerMoveListener;
import com.yourname.deathchest.listeners.ProtectionListener;
import com.yourname.deathchest.managers.ChestManager;
import com.yourname.deathchest.managers.CompassManager;
import com.yourname.deathchest.managers.EffectsManager;
import com.yourname.deathchest.managers.HologramManager;
import com.yourname.deathchest.managers.MessageManager;
import com.yourname.deathchest.managers.WorldSettings;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A single plugin instance is passed to every manager, listener and command built in onEnable, so
 * they read settings and data back through its getters.
 */
public class DeathChest extends JavaPlugin {

    /**
     * Null until onEnable builds it; loadConfigValues treats a null value as a sign that startup
     * is not finished yet.
     */
    private ChestManager chestManager;
    private MessageManager messageManager;
    private EffectsManager effectsManager;
    private HologramManager hologramManager;
    private CompassManager compassManager;
    /**
     * Kept in memory between saves: createChestsConfig loads it from chests.yml, and
     * saveChestsConfig writes it back, including from onDisable.
     */
    private FileConfiguration chestsConfig;
    /**
     * Held the same way as chestsConfig, but backed by expired_chests.yml.
     */
    private FileConfiguration expiredChestsConfig;
    private File chestsFile;
    private File expiredChestsFile;
    /**
     * Built from this plugin and the name "death_chest", and handed out through getDeathChestKey
     * so every caller uses the same key.
     */
    private NamespacedKey deathChestKey;
    /**
     * Static so that getEconomy works without a plugin reference; only a successful setupEconomy
     * assigns it, and nothing here sets it back to null.
     */
    private static Economy econ = null;

    // Pending teleports by player UUID
    private final Map<UUID, Integer> pendingTeleports = new HashMap<>();

    // Per-world settings cache
    private final Map<String, WorldSettings> worldSettings = new HashMap<>();

    // Config values
    private boolean economyEnabled;
    /**
     * Default 1000.0, and it is also the fallback for unlisted-worlds-economy-cost, so it must be
     * read before loadWorldSettings runs.
     */
    private double economyCost;
    private boolean bankEnabled;
    /**
     * Assigned only when the bank is enabled and its world is loaded; otherwise it keeps any
     * earlier value or stays null.
     */
    private Location bankLocation;
    /**
     * Global lifetime with a default of 300; per-world lifetimes come from loadWorldSettings
     * instead.
     */
    private int chestLifetimeSeconds;
    private int maxChestsPerPlayer;
    private boolean preventExplosionsNear;
    private int teleportDelay;
    /**
     * Stored as a material name; loadConfigValues limits it to CHEST or TRAPPED_CHEST.
     */
    private String chestMaterial;
    private int chestProtectionRadius;
    private int expiringSoonNotice;
    private boolean xpStorageEnabled;
    private int xpStoragePercentage;
    private boolean hologramEnabled;
    /**
     * Passed straight to runTaskTimer as both delay and period in ticks, so the default of 20 is
     * one second at the normal 20 ticks per second.
     */
    private int hologramUpdateInterval;
    private double hologramHeightOffset;
    private boolean compassEnabled;
    private int compassUpdateInterval;
    private boolean giveCompassOnDeath;
    private boolean chestProtectionEnabled;
    private boolean allowLootAfterExpire;
    private boolean dropItemsOnExpire;

    // Task IDs for rescheduling
    private int cleanupTaskId = -1;
    /**
     * Like cleanupTaskId, a value of -1 means no task is scheduled, and cancelTask skips that
     * value.
     */
    private int hologramTaskId = -1;
    private int ambientTaskId = -1;

    /**
     * Rebuilt on every loadWorldSettings call, and returned for null names and for worlds missing
     * from the worlds section.
     */
    private WorldSettings defaultWorldSettings;

    @Override
    public void onEnable() {
        // Save default config
        saveDefaultConfig();
        // When called here, before the managers exist, its message, effects and task-restart
        // branches are skipped; the tasks are started at the end of onEnable instead.
        loadConfigValues();

        // Initialize managers
        messageManager = new MessageManager(this);
        effectsManager = new EffectsManager(this);
        hologramManager = new HologramManager(this);
        compassManager = new CompassManager(this);

        // Create NamespacedKey
        deathChestKey = new NamespacedKey(this, "death_chest");

        // Initialize ChestManager before the listeners and tasks are set up
        chestManager = new ChestManager(this);

        // Register events
        getServer().getPluginManager().registerEvents(new PlayerDeathListener(this), this);
        getServer().getPluginManager().registerEvents(new ChestProtectListener(this), this);
        getServer().getPluginManager().registerEvents(new ProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerMoveListener(this), this);
        getServer().getPluginManager().registerEvents(new CompassListener(this), this);

        // Set command executor and tab completer
        getCommand("deathchest").setExecutor(new DeathChestCommand(this));
        getCommand("deathchest").setTabCompleter(new DeathChestTabCompleter(this));

        // Create data files
        createChestsConfig();
        // Both data configs must be loaded before the tasks start; loadConfigValues treats a
        // non-null chestsConfig as its sign that startup has finished.
        createExpiredChestsConfig();

        // Schedule tasks (after everything is initialized)
        restartScheduledTasks();

        getLogger().info("DeathChest plugin has been enabled!");
    }

    @Override
    public void onDisable() {
        // Cancel repeating tasks
        cancelTask(cleanupTaskId);
        // Each ID is set back to -1 after cancelling so that cancelTask treats the task as gone
        // from now on.
        cleanupTaskId = -1;
        cancelTask(hologramTaskId);
        hologramTaskId = -1;
        cancelTask(ambientTaskId);
        ambientTaskId = -1;

        // Shutdown managers
        if (hologramManager != null) {
            // The null checks let shutdown continue even if these managers were never constructed.
            hologramManager.removeAllHolograms();
        }
        if (compassManager != null) {
            compassManager.stopCompassUpdater();
        }

        // Save configs
        saveChestsConfig();
        saveExpiredChestsConfig();

        getLogger().info("DeathChest plugin has been disabled!");
    }

    /**
     * Re-reads config.yml from disk and copies each setting into a field, so the getters return
     * the values from the most recent call rather than reading the config every time. Missing keys
     * take the default given in each get call.
     */
    public void loadConfigValues() {
        // Reload config to pick up changes
        reloadConfig();

        FileConfiguration config = getConfig();

        economyEnabled = config.getBoolean("economy.enabled", false);
        // Setup Vault if economy is enabled, on start and on every reload
        if (economyEnabled) {
            // Vault is looked up on every call, so turning economy on takes effect on reload; if
            // the lookup fails, the flag is forced to false.
            if (!setupEconomy()) {
                getLogger().severe("Disabled economy features due to no Vault dependency found!");
                economyEnabled = false;
            }
        }
        economyCost = config.getDouble("economy.cost", 1000.0);
        bankEnabled = config.getBoolean("bank.enabled", false);
        chestLifetimeSeconds = config.getInt("chest-lifetime", 300);
        maxChestsPerPlayer = config.getInt("max-chests-per-player", 5);
        preventExplosionsNear = config.getBoolean("prevent-explosions-near", false);
        teleportDelay = config.getInt("teleport-delay", 0);
        chestMaterial = config.getString("chest-material", "CHEST");
        // Only these place a block whose state is a Chest, which every use of the material needs.
        if (!"CHEST".equals(chestMaterial) && !"TRAPPED_CHEST".equals(chestMaterial)) {
            chestMaterial = "CHEST";
        }
        chestProtectionRadius = config.getInt("chest-protection-radius", 3);
        expiringSoonNotice = config.getInt("expiring-soon-notice", 60);
        xpStorageEnabled = config.getBoolean("xp-storage.enabled", true);
        xpStoragePercentage = config.getInt("xp-storage.percentage", 100);
        hologramEnabled = config.getBoolean("hologram.enabled", true);
        hologramUpdateInterval = config.getInt("hologram.update-interval", 20);
        hologramHeightOffset = config.getDouble("hologram.height-offset", 1.5);
        compassEnabled = config.getBoolean("compass.enabled", true);
        compassUpdateInterval = config.getInt("compass.update-interval", 20);
        giveCompassOnDeath = config.getBoolean("compass.give-on-death", false);
        chestProtectionEnabled = config.getBoolean("protection.enabled", true);
        allowLootAfterExpire = config.getBoolean("protection.allow-loot-after-expire", false);
        dropItemsOnExpire = config.getBoolean("protection.drop-items-on-expire", true);

        // Load bank location if enabled
        if (bankEnabled) {
            // A missing world name defaults to "world"; the coordinates have no default given, so
            // Bukkit returns 0.0 for any that are missing.
            String worldName = config.getString("bank.location.world", "world");
            World world = getServer().getWorld(worldName);
            if (world != null) {
                bankLocation = new Location(
                        world,
                        config.getDouble("bank.location.x"),
                        config.getDouble("bank.location.y"),
                        config.getDouble("bank.location.z"));
            } else {
                // Worlds are resolved by name when this runs, so a world that is loaded later is
                // not seen until the next reload.
                getLogger().warning("Bank world '" + worldName + "' does not exist! Bank functionality disabled.");
                bankEnabled = false;
            }
        }

        // Load per-world settings
        loadWorldSettings();

        // Reload messages and effects if managers exist
        if (messageManager != null) {
            // Null during the first call from onEnable; on reloads these managers refresh their
            // own state derived from the config.
            messageManager.loadPrefix();
        }
        if (effectsManager != null) {
            effectsManager.loadEffects();
        }

        // Restart tasks with new intervals only if managers are ready
        if (chestManager != null && chestsConfig != null) {
            // Only runs on reloads; the first call from onEnable skips it, and onEnable schedules
            // the tasks itself after the data files exist.
            restartScheduledTasks();
        }
    }

    /**
     * Load per-world settings from config.yml
     */
    private void loadWorldSettings() {
        // Cleared first so that worlds removed from the config stop matching after a reload.
        worldSettings.clear();
        FileConfiguration config = getConfig();

        // Load default settings for unlisted worlds
        boolean unlistedEnabled = config.getBoolean("unlisted-worlds-enabled", true);
        int unlistedLifetime = config.getInt("unlisted-worlds-lifetime", 300);
        double unlistedCost = config.getDouble("unlisted-worlds-economy-cost", economyCost);
        int unlistedXpPercentage = config.getInt("unlisted-worlds-xp-percentage", 100);

        // With no keys set, the defaults are enabled true, lifetime 300, XP 100, and a cost taken
        // from economyCost.
        defaultWorldSettings = new WorldSettings("unlisted", unlistedEnabled, unlistedLifetime, unlistedCost,
                unlistedXpPercentage);

        // Debug: Log what we're loading
        getLogger().info("Loading per-world settings...");
        getLogger().info("Unlisted worlds enabled: " + unlistedEnabled);

        // Load per-world settings
        ConfigurationSection worldsSection = config.getConfigurationSection("worlds");
        if (worldsSection != null) {
            for (String worldName : worldsSection.getKeys(false)) {
                // A key under worlds that is not a section, such as a plain value, is skipped
                // without any warning.
                ConfigurationSection worldSection = worldsSection.getConfigurationSection(worldName);
                if (worldSection != null) {
                    // Each world inherits any field it lacks from the unlisted values; for
                    // example, a world that sets only enabled: false still gets lifetime 300 when
                    // unlisted-worlds-lifetime is absent.
                    boolean enabled = worldSection.getBoolean("enabled", unlistedEnabled);
                    int lifetime = worldSection.getInt("chest-lifetime", unlistedLifetime);
                    double cost = worldSection.getDouble("economy-cost", unlistedCost);
                    int xpPercentage = worldSection.getInt("xp-percentage", unlistedXpPercentage);

                    WorldSettings settings = new WorldSettings(worldName, enabled, lifetime, cost, xpPercentage);
                    // Map keys are compared exactly, so a lookup by world name must match the
                    // config key's case.
                    worldSettings.put(worldName, settings);
                    getLogger().info("Loaded world settings for '" + worldName + "': enabled=" + enabled + ", lifetime="
                            + lifetime);
                }
            }
        } else {
            getLogger().warning("No 'worlds' section found in config.yml! Using unlisted-worlds settings for all worlds.");
        }

        getLogger().info("Total worlds configured: " + worldSettings.size());
    }

    /**
     * Get settings for a specific world
     */
    public WorldSettings getWorldSettings(String worldName) {
        // Returns the same default instance that unlisted worlds get.
        if (worldName == null) {
            getLogger().warning("getWorldSettings called with null worldName, using default settings");
            return defaultWorldSettings;
        }

        WorldSettings settings = worldSettings.get(worldName);
        if (settings != null) {
            return settings;
        }
        // Fall back to default settings (unlisted-worlds config)
        // Debug: Log when a world is not found in the map
        getLogger().info("World '" + worldName + "' not found in config, using unlisted-worlds settings (enabled=" + defaultWorldSettings.isEnabled() + ")");
        return defaultWorldSettings;
    }

    /**
     * Get settings for a specific world
     */
    public WorldSettings getWorldSettings(World world) {
        // Unlike the name overload, a null world returns the defaults without logging anything.
        if (world == null) {
            return defaultWorldSettings; // This will use unlisted-worlds settings
        }
        return getWorldSettings(world.getName());
    }

    private boolean setupEconomy() {
        // This only checks that a plugin named Vault is loaded; an Economy provider must also be
        // registered with the services manager.
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    public FileConfiguration getChestsConfig() {
        return chestsConfig;
    }

    public void saveChestsConfig() {
        // Failures are logged and not rethrown, so the caller continues and the data stays
        // unsaved.
        try {
            chestsConfig.save(chestsFile);
        } catch (IOException e) {
            getLogger().severe("Could not save chests.yml!");
            e.printStackTrace();
        }
    }

    private void createChestsConfig() {
        chestsFile = new File(getDataFolder(), "chests.yml");
        // Creates an empty file on the first run so that loadConfiguration reads an empty
        // configuration; if creation fails, the error is logged and loading still goes ahead.
        if (!chestsFile.exists()) {
            chestsFile.getParentFile().mkdirs();
            try {
                chestsFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Could not create chests.yml!");
                e.printStackTrace();
            }
        }
        chestsConfig = YamlConfiguration.loadConfiguration(chestsFile);
    }

    public FileConfiguration getExpiredChestsConfig() {
        return expiredChestsConfig;
    }

    public void saveExpiredChestsConfig() {
        try {
            expiredChestsConfig.save(expiredChestsFile);
        } catch (IOException e) {
            getLogger().severe("Could not save expired_chests.yml!");
            e.printStackTrace();
        }
    }

    private void createExpiredChestsConfig() {
        expiredChestsFile = new File(getDataFolder(), "expired_chests.yml");
        // Follows the same steps as createChestsConfig, but for expired_chests.yml.
        if (!expiredChestsFile.exists()) {
            expiredChestsFile.getParentFile().mkdirs();
            try {
                expiredChestsFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Could not create expired_chests.yml!");
                e.printStackTrace();
            }
        }
        expiredChestsConfig = YamlConfiguration.loadConfiguration(expiredChestsFile);
    }

    public NamespacedKey getDeathChestKey() {
        return deathChestKey;
    }

    public ChestManager getChestManager() {
        return chestManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public EffectsManager getEffectsManager() {
        return effectsManager;
    }

    public HologramManager getHologramManager() {
        return hologramManager;
    }

    public CompassManager getCompassManager() {
        return compassManager;
    }

    public boolean isEconomyEnabled() {
        return economyEnabled;
    }

    public double getEconomyCost() {
        return economyCost;
    }

    public boolean isBankEnabled() {
        return bankEnabled;
    }

    public Location getBankLocation() {
        return bankLocation;
    }

    public int getChestLifetimeSeconds() {
        return chestLifetimeSeconds;
    }

    public int getMaxChestsPerPlayer() {
        return maxChestsPerPlayer;
    }

    public boolean isPreventExplosionsNear() {
        return preventExplosionsNear;
    }

    public int getTeleportDelay() {
        return teleportDelay;
    }

    public String getChestMaterial() {
        return chestMaterial;
    }

    public int getChestProtectionRadius() {
        return chestProtectionRadius;
    }

    public int getExpiringSoonNotice() {
        return expiringSoonNotice;
    }

    public boolean isXpStorageEnabled() {
        return xpStorageEnabled;
    }

    public int getXpStoragePercentage() {
        return xpStoragePercentage;
    }

    public boolean isHologramEnabled() {
        return hologramEnabled;
    }

    public int getHologramUpdateInterval() {
        return hologramUpdateInterval;
    }

    public double getHologramHeightOffset() {
        return hologramHeightOffset;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public int getCompassUpdateInterval() {
        return compassUpdateInterval;
    }

    public boolean isGiveCompassOnDeath() {
        return giveCompassOnDeath;
    }

    public boolean isChestProtectionEnabled() {
        return chestProtectionEnabled;
    }

    public boolean isAllowLootAfterExpire() {
        return allowLootAfterExpire;
    }

    public boolean isDropItemsOnExpire() {
        return dropItemsOnExpire;
    }

    /**
     * Returns the live map rather than a copy, so every caller adds and removes entries in the
     * same map.
     */
    public Map<UUID, Integer> getPendingTeleports() {
        return pendingTeleports;
    }

    public static Economy getEconomy() {
        return econ;
    }

    /**
     * Each task is cancelled before it is scheduled, so repeated calls never leave two copies
     * running, and the hologram and ambient IDs are reset to -1 before their conditional
     * scheduling so that a disabled feature leaves no stale ID.
     */
    private void restartScheduledTasks() {
        cancelTask(cleanupTaskId);
        // Runs every 6000 ticks (20 × 300), which is five minutes at 20 ticks per second, after a
        // first delay of the same length; this period is fixed and does not follow chest-lifetime.
        cleanupTaskId = getServer().getScheduler()
                .runTaskTimer(this, chestManager::cleanupOldChests, 20L * 300L, 20L * 300L)
                .getTaskId();

        cancelTask(hologramTaskId);
        hologramTaskId = -1;
        if (hologramEnabled && hologramManager != null) {
            hologramTaskId = getServer().getScheduler()
                    .runTaskTimer(this, hologramManager::updateAllHolograms, hologramUpdateInterval, hologramUpdateInterval)
                    .getTaskId();
        }

        cancelTask(ambientTaskId);
        ambientTaskId = -1;
        if (effectsManager != null && effectsManager.isAmbientEnabled()) {
            // The interval comes from EffectsManager and is used as both the delay and the period
            // in ticks.
            int interval = effectsManager.getAmbientInterval();
            ambientTaskId = getServer().getScheduler()
                    .runTaskTimer(this, effectsManager::playAmbientEffects, interval, interval)
                    .getTaskId();
        }

        if (compassManager != null) {
            // The compass updater is started or stopped through its manager instead of being
            // tracked by an ID here.
            if (compassEnabled) {
                compassManager.startCompassUpdater();
            } else {
                compassManager.stopCompassUpdater();
            }
        }
    }

    private void cancelTask(int taskId) {
        // -1 is the "no task" marker used by every task-ID field in this class.
        if (taskId != -1) {
            getServer().getScheduler().cancelTask(taskId);
        }
    }
}

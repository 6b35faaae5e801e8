/*
 * Loads particle and sound settings for four chest events (creation, opening, expiry and an idle
 * ambient effect) from the plugin config into fields, then plays them at given locations.
 * loadEffects sets every field: it uses per-key defaults when a config section exists and the same
 * hard-coded values when it does not, while parseParticle and parseSound turn names into enum
 * values with a logged fallback. The play methods read only these fields, so config edits take
 * effect after loadEffects runs again. playAmbientEffects walks the stored chests itself, and
 * getAmbientInterval passes the configured interval on to callers.
 */
package com.yourname.deathchest.managers;

import com.yourname.deathchest.DeathChest;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class EffectsManager {

    private final DeathChest plugin;

    private boolean createEnabled;
    private Particle createParticle;
    private int createCount;
    private Sound createSound;
    private float createVolume;
    private float createPitch;

    private boolean openEnabled;
    private Particle openParticle;
    private int openCount;
    private Sound openSound;
    private float openVolume;
    private float openPitch;

    private boolean expireEnabled;
    private Particle expireParticle;
    private int expireCount;
    private Sound expireSound;
    private float expireVolume;
    private float expirePitch;

    /**
     * The ambient group has no sound. Its interval is never used inside this class and is only
     * returned by getAmbientInterval.
     */
    private boolean ambientEnabled;
    private Particle ambientParticle;
    private int ambientCount;
    private int ambientInterval;

    public EffectsManager(DeathChest plugin) {
        this.plugin = plugin;
        // Loading in the constructor ensures every field is set before any play method can run.
        loadEffects();
    }

    public void loadEffects() {
        FileConfiguration config = plugin.getConfig();

        // If the section is missing, the else branch applies; if the section exists but lacks a
        // key, the per-key default gives the same value. For example, a section holding only
        // "enabled: false" turns the effect off but still uses the totem particle and level-up
        // sound.
        ConfigurationSection createSection = config.getConfigurationSection("effects.chest-create");
        if (createSection != null) {
            createEnabled = createSection.getBoolean("enabled", true);
            createParticle = parseParticle(createSection.getString("particle", "TOTEM_OF_UNDYING"));
            createCount = createSection.getInt("count", 50);
            createSound = parseSound(createSection.getString("sound", "ENTITY_PLAYER_LEVELUP"));
            // Stored as float because Bukkit's playSound takes float volume and pitch; the config
            // only offers double.
            createVolume = (float) createSection.getDouble("volume", 1.0);
            createPitch = (float) createSection.getDouble("pitch", 1.0);
        } else {
            createEnabled = true;
            createParticle = Particle.TOTEM_OF_UNDYING;
            createCount = 50;
            createSound = Sound.ENTITY_PLAYER_LEVELUP;
            createVolume = 1.0f;
            createPitch = 1.0f;
        }

        ConfigurationSection openSection = config.getConfigurationSection("effects.chest-open");
        if (openSection != null) {
            openEnabled = openSection.getBoolean("enabled", true);
            openParticle = parseParticle(openSection.getString("particle", "HAPPY_VILLAGER"));
            openCount = openSection.getInt("count", 20);
            openSound = parseSound(openSection.getString("sound", "BLOCK_CHEST_OPEN"));
            openVolume = (float) openSection.getDouble("volume", 1.0);
            openPitch = (float) openSection.getDouble("pitch", 1.0);
        } else {
            openEnabled = true;
            openParticle = Particle.HAPPY_VILLAGER;
            openCount = 20;
            openSound = Sound.BLOCK_CHEST_OPEN;
            openVolume = 1.0f;
            openPitch = 1.0f;
        }

        ConfigurationSection expireSection = config.getConfigurationSection("effects.chest-expire");
        if (expireSection != null) {
            expireEnabled = expireSection.getBoolean("enabled", true);
            expireParticle = parseParticle(expireSection.getString("particle", "SMOKE"));
            expireCount = expireSection.getInt("count", 30);
            expireSound = parseSound(expireSection.getString("sound", "ENTITY_ITEM_BREAK"));
            expireVolume = (float) expireSection.getDouble("volume", 1.0);
            // Unlike the other events, expiry defaults to pitch 0.5 rather than 1.0.
            expirePitch = (float) expireSection.getDouble("pitch", 0.5);
        } else {
            expireEnabled = true;
            expireParticle = Particle.SMOKE;
            expireCount = 30;
            expireSound = Sound.ENTITY_ITEM_BREAK;
            expireVolume = 1.0f;
            expirePitch = 0.5f;
        }

        ConfigurationSection ambientSection = config.getConfigurationSection("effects.chest-ambient");
        if (ambientSection != null) {
            ambientEnabled = ambientSection.getBoolean("enabled", true);
            ambientParticle = parseParticle(ambientSection.getString("particle", "ENCHANT"));
            ambientCount = ambientSection.getInt("count", 5);
            // The interval is stored unchecked, so zero or a negative number passes through to
            // callers.
            ambientInterval = ambientSection.getInt("interval", 40);
        } else {
            ambientEnabled = true;
            ambientParticle = Particle.ENCHANT;
            ambientCount = 5;
            ambientInterval = 40;
        }
    }

    /**
     * The name is upper-cased before the enum lookup, so "smoke" resolves to SMOKE. Null or empty
     * returns HAPPY_VILLAGER silently; an unknown name logs a warning first.
     */
    private Particle parseParticle(String particleName) {
        if (particleName == null || particleName.isEmpty()) {
            return Particle.HAPPY_VILLAGER;
        }

        try {
            return Particle.valueOf(particleName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid particle type: " + particleName + ". Using HAPPY_VILLAGER.");
            return Particle.HAPPY_VILLAGER;
        }
    }

    /**
     * Follows the same rules as parseParticle, with BLOCK_CHEST_OPEN as the fallback.
     */
    private Sound parseSound(String soundName) {
        if (soundName == null || soundName.isEmpty()) {
            return Sound.BLOCK_CHEST_OPEN;
        }

        try {
            return Sound.valueOf(soundName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid sound type: " + soundName + ". Using BLOCK_CHEST_OPEN.");
            return Sound.BLOCK_CHEST_OPEN;
        }
    }

    public void playCreateEffects(Location location) {
        if (!createEnabled || location == null || location.getWorld() == null) {
            return;
        }

        World world = location.getWorld();
        // The clone leaves the caller's Location unchanged. The +0.5 moves from a block corner to
        // its centre, so block (10, 64, -3) becomes (10.5, 64.5, -2.5).
        Location centerLocation = location.clone().add(0.5, 0.5, 0.5);

        // The three 0.5 values are the random spread on each axis, and 0.1 is the particle speed
        // argument.
        world.spawnParticle(createParticle, centerLocation, createCount, 0.5, 0.5, 0.5, 0.1);
        world.playSound(centerLocation, createSound, createVolume, createPitch);
    }

    public void playOpenEffects(Location location) {
        if (!openEnabled || location == null || location.getWorld() == null) {
            return;
        }

        World world = location.getWorld();
        Location centerLocation = location.clone().add(0.5, 0.5, 0.5);

        // Opening uses a tighter 0.3 spread and a slower 0.05 speed than creation.
        world.spawnParticle(openParticle, centerLocation, openCount, 0.3, 0.3, 0.3, 0.05);
        world.playSound(centerLocation, openSound, openVolume, openPitch);
    }

    public void playExpireEffects(Location location) {
        if (!expireEnabled || location == null || location.getWorld() == null) {
            return;
        }

        World world = location.getWorld();
        Location centerLocation = location.clone().add(0.5, 0.5, 0.5);

        // Expiry keeps the wide 0.5 spread but uses a slow 0.02 speed, so the particles drift.
        world.spawnParticle(expireParticle, centerLocation, expireCount, 0.5, 0.5, 0.5, 0.02);
        world.playSound(centerLocation, expireSound, expireVolume, expirePitch);
    }

    public void playAmbientEffects() {
        if (!ambientEnabled) {
            return;
        }

        // The chest store is read again on every call, so new or removed chests show up without
        // reloading effects.
        ConfigurationSection chests = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chests == null) {
            return;
        }

        for (String chestId : chests.getKeys(false)) {
            ConfigurationSection chestSection = chests.getConfigurationSection(chestId);
            if (chestSection == null) {
                continue;
            }

            String worldName = chestSection.getString("world");
            int x = chestSection.getInt("x");
            int y = chestSection.getInt("y");
            int z = chestSection.getInt("z");

            World world = plugin.getServer().getWorld(worldName);
            if (world == null) {
                continue;
            }

            // Particles centre one block above the chest's block, in the middle of x and z.
            Location location = new Location(world, x + 0.5, y + 1.0, z + 0.5);

            // Vertical spread is 0.5 against 0.3 horizontally, stretching the cloud upward.
            world.spawnParticle(ambientParticle, location, ambientCount, 0.3, 0.5, 0.3, 0.05);
        }
    }

    public boolean isCreateEnabled() {
        return createEnabled;
    }

    public boolean isOpenEnabled() {
        return openEnabled;
    }

    public boolean isExpireEnabled() {
        return expireEnabled;
    }

    public boolean isAmbientEnabled() {
        return ambientEnabled;
    }

    public int getAmbientInterval() {
        return ambientInterval;
    }
}

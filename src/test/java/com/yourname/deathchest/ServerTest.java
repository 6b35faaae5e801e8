/*
 * Boots StandInServer in a fresh folder and keeps the loaded DeathChest plug-in for the test.
 * Before booting it can write a config.yml built from the shipped copy with text swaps. All
 * console output goes into one buffer, which run clears before feeding lines, so it returns only
 * what those lines printed. The chest helpers read the plug-in's live chests configuration, and
 * age rewinds a record's createdAt in place. start must come first, since run and the chest
 * helpers use server and plugin.
 */
package com.yourname.deathchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the plug-in in the stand-in server as a server does: plugin.yml and config.yml from the
 * build, onEnable, then console lines.
 */
abstract class ServerTest {

    /**
     * JUnit makes a new empty folder for each test; it is the server root, and the plug-in's data
     * folder sits at plugins/DeathChest under it.
     */
    @TempDir
    Path root;
    StandInServer server;
    DeathChest plugin;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Starts the server; edits come in pairs, a text of the shipped config.yml and its
     * replacement. With none, the config.yml already in the data folder stays.
     */
    void start(String... edits) throws Exception {
        // The edits are read two at a time, so their count must be even for edits[i + 1] to exist;
        // any edits make the written file replace a config.yml already there.
        if (edits.length > 0) {
            String config;
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            for (int i = 0; i < edits.length; i += 2) {
                // A search text that the shipped file lacks fails the test and names that text,
                // rather than starting with an unchanged setting; replace changes every
                // occurrence.
                assertTrue(config.contains(edits[i]), edits[i]);
                config = config.replace(edits[i], edits[i + 1]);
            }
            // Written before the server starts, so that onEnable reads the edited file.
            writeConfig(config);
        }
        server = new StandInServer(root.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start();
        plugin = (DeathChest) server.getPluginManager().getPlugin("DeathChest");
    }

    void writeConfig(String config) throws Exception {
        Path file = dataFile("config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
    }

    Path dataFile(String name) {
        return root.resolve("plugins/DeathChest/" + name);
    }

    /** Runs console lines and gives what they printed. */
    String run(String... lines) {
        // Clearing first keeps output from start or from earlier runs out of the result.
        output.reset();
        for (String line : lines) {
            server.console(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    ConfigurationSection chests() {
        return plugin.getChestsConfig().getConfigurationSection("chests");
    }

    /** The record at these block coordinates in world. */
    ConfigurationSection chestAt(int x, int y, int z) {
        for (String id : chestIds()) {
            ConfigurationSection chest = chests().getConfigurationSection(id);
            if (chest.getInt("x") == x && chest.getInt("y") == y && chest.getInt("z") == z) {
                return chest;
            }
        }
        throw new AssertionError("no chest at " + x + " " + y + " " + z);
    }

    Set<String> chestIds() {
        // With no chests section yet, this gives an empty set, so chestAt then throws its
        // AssertionError.
        return chests() == null ? Set.of() : chests().getKeys(false);
    }

    /**
     * Makes a chest this many seconds older, and half a second more, so that whole seconds left
     * read the same however fast the test runs.
     */
    void age(ConfigurationSection chest, long seconds) {
        // For example, createdAt 100000 and seconds 30 give 100000 - 30000 - 500 = 69500.
        chest.set("createdAt", chest.getLong("createdAt") - seconds * 1000L - 500L);
    }

    static void assertHas(String output, String... expected) {
        for (String text : expected) {
            assertTrue(output.contains(text), () -> "expected \"" + text + "\" in:\n" + output);
        }
    }

    static void assertLacks(String output, String... unexpected) {
        for (String text : unexpected) {
            assertTrue(!output.contains(text), () -> "did not expect \"" + text + "\" in:\n" + output);
        }
    }

    static void assertCount(int expected, Set<String> ids) {
        assertEquals(expected, ids.size(), ids::toString);
    }
}

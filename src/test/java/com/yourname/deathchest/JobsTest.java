/*
 * Drives the whole plug-in through the ServerTest harness. Each test starts the server with the
 * plug-in, feeds it text commands such as join, give, die, click and tick, and checks the output.
 * It also checks the stored chest records read with chestAt and chestIds, and the world listing.
 * Most tests begin with the DIED script, which leaves Steve's chest at world 0, 64, 0.
 */
package com.yourname.deathchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.Test;

/**
 * One test a job of the plug-in, each run through the server as it loads the plug-in.
 */
class JobsTest extends ServerTest {

    /**
     * Five levels are 7 + 9 + 11 + 13 + 15 = 55 XP points, the figure the chest and its hologram
     * report. The diamonds and the bread make two stacks.
     */
    private static final String DIED = "join Steve\ngive Steve DIAMOND 5\ngive Steve BREAD 3\nxp Steve 5\ndie Steve";

    @Test
    void startWritesTheFilesAndRecordsSurviveARestart() throws Exception {
        start();
        run(DIED.split("\n"));
        for (String file : new String[] {"config.yml", "chests.yml", "expired_chests.yml"}) {
            assertTrue(Files.exists(dataFile(file)), file);
        }
        // Stopping removes the holograms from the world but keeps the chest record on disk, which
        // the second start reads back.
        assertHas(run("stop"), "DeathChest plugin has been disabled!");
        assertLacks(run("world world"), "armor stand");
        assertHas(Files.readString(dataFile("chests.yml")), "type: DIAMOND");

        start();
        assertHas(run("join Steve", "as Steve deathchest list"), "[Steve] - world 0, 64, 0");
    }

    @Test
    void deathPutsItemsAndXpIntoATaggedChest() throws Exception {
        // Only give-on-death is switched on, so the compass comes with the death.
        start("give-on-death: false", "give-on-death: true");
        String out = run(DIED.split("\n"));
        assertHas(out, "[Steve] [DeathChest] Your items are in a death chest at world 0, 64, 0.",
                "[Steve] [DeathChest] The chest also holds 55 XP.", "[Steve] /deathchest list", "[Steve] /deathchest back",
                "particle TOTEM_OF_UNDYING x50", "You got a death chest compass");
        assertLacks(out, "dropped");
        // Items counts stacks, so five diamonds and three bread read as 2.
        assertHas(run("world world"), "CHEST at 0 64 0 \"Steve's Death Chest\" tagged",
                "Steve's Death Chest", "Items: 2", "XP: 55");
        assertEquals(2, chestAt(0, 64, 0).getMapList("contents").size());
        assertEquals(55, chestAt(0, 64, 0).getInt("storedXp"));
        // The compass aims at the block's centre, hence the .50 coordinates.
        assertHas(run("status Steve"), "slot 0: COMPASS x1 \"Death Chest Compass\" pointing at world 0.50 64 0.50");

        // A chest-material that is a block but gives no chest still makes a chest.
        writeConfig(Files.readString(dataFile("config.yml")).replace("chest-material: CHEST", "chest-material: STONE"));
        // 0, 64, 0 still holds the first chest, so the second one goes a block lower.
        run("deathchest reload", "give Steve BREAD", "die Steve");
        assertHas(run("world world"), "CHEST at 0 63 0 \"Steve's Death Chest\" tagged");
    }

    @Test
    void theOwnerOpensAndPaysAndGetsTheXpBack() throws Exception {
        // Economy on makes opening one's own chest cost 1000.0.
        start("economy:\n  enabled: false", "economy:\n  enabled: true");
        run(DIED.split("\n"));
        run("join Alex");
        assertHas(run("click Alex 0 64 0"), "[Alex] [DeathChest] This death chest is not yours.");
        assertHas(run("click Steve 0 64 0"), "[Steve] [DeathChest] Opening this death chest costs 1000.0.");

        String out = run("money Steve 1000", "click Steve 0 64 0");
        assertHas(out, "You paid 1000.0 to open your death chest.", "You got 55 XP back.", "Steve opened Steve's Death Chest");
        // The full balance is spent, level 5 comes back from the 55 stored points, and the view
        // shows both stacks.
        assertHas(run("status Steve"), "level 5 bar 0.00, balance 0.0", "view slot 0: DIAMOND x5", "view slot 1: BREAD x3");
        // Paying happens once per chest: reopening after a close charges nothing.
        assertLacks(run("close Steve", "click Steve 0 64 0"), "You paid");
    }

    @Test
    void closingStoresTheViewAndAnEmptiedChestGoes() throws Exception {
        start();
        run(DIED.split("\n"));
        run("click Steve 0 64 0", "take Steve 0", "close Steve");
        // Taking slot 0 removes the diamonds, so on close the saved contents hold only the bread.
        assertEquals("BREAD", chestAt(0, 64, 0).getMapList("contents").get(0).get("type"));
        assertEquals(1, chestAt(0, 64, 0).getMapList("contents").size());
        assertHas(run("world world"), "Items: 1");

        run("click Steve 0 64 0", "take Steve 0", "close Steve");
        // Taking the last stack empties the chest, and its record, block and stands all go.
        assertCount(0, chestIds());
        assertLacks(run("world world"), "CHEST", "armor stand");

        // Two viewers share one view: a chest that one of them empties goes with the last close.
        run(DIED.split("\n"));
        run("join Alex", "op Alex", "click Steve 0 64 0", "click Alex 0 64 0", "take Steve 0", "take Steve 1", "close Steve");
        // With Alex still viewing, the record stays even though the chest is empty.
        assertCount(1, chestIds());
        run("close Alex");
        assertCount(0, chestIds());

        // A stored entry that no longer reads as an item is kept, not dropped by the close.
        run(DIED.split("\n"));
        List<Map<?, ?>> contents = new ArrayList<>(chestAt(0, 64, 0).getMapList("contents"));
        contents.add(Map.of("type", "OLD_ITEM", "amount", 1));
        chestAt(0, 64, 0).set("contents", contents);
        run("click Steve 0 64 0", "take Steve 0", "take Steve 1", "close Steve");
        // Only the unreadable entry survives; the two readable stacks were taken.
        assertEquals(List.of(Map.of("type", "OLD_ITEM", "amount", 1)), chestAt(0, 64, 0).getMapList("contents"));
    }

    @Test
    void onlyTheOwnerBreaksTheChest() throws Exception {
        start();
        run(DIED.split("\n"));
        assertHas(run("join Alex", "break Alex 0 64 0"), "[Alex] [DeathChest] This death chest is not yours.",
                "Alex could not break CHEST");
        // Another plug-in that refuses the break after this one keeps the chest and its record.
        boolean[] refusing = {true};
        // The flag sits in an array so the anonymous listener sees the value the test changes
        // later. HIGHEST priority makes it run after handlers of lower priority.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.HIGHEST)
            public void onBlockBreak(BlockBreakEvent event) {
                event.setCancelled(refusing[0]);
            }
        }, plugin);
        assertHas(run("break Steve 0 64 0", "tick 1"), "Steve could not break CHEST");
        // The refused break leaves the record, the block and its hologram in place.
        assertCount(1, chestIds());
        assertHas(run("world world"), "CHEST at 0 64 0", "armor stand");
        refusing[0] = false;

        // With the flag cleared, the owner's break goes through and everything is removed.
        assertHas(run("break Steve 0 64 0"), "Steve broke CHEST");
        assertCount(0, chestIds());
        assertLacks(run("world world"), "CHEST", "armor stand");
    }

    @Test
    void explosionsSpareTheChest() throws Exception {
        start();
        run(DIED.split("\n"));
        // Two blocks lie in the blast, the chest and the stone. Only the stone goes, in both forms
        // of the explode command.
        assertHas(run("setblock world 1 64 0 STONE", "explode world 0 64 0 4"), "explosion destroyed 1 of 2 blocks");
        assertHas(run("setblock world 1 64 0 STONE", "explode world 0 64 0 4 block"), "explosion destroyed 1 of 2 blocks");
        assertHas(run("world world"), "CHEST at 0 64 0");
    }

    @Test
    void anExpiredChestIsArchivedAndDropsItsItems() throws Exception {
        start();
        run(DIED.split("\n"));
        // Aging by 301 seconds puts the chest past the 300-second lifetime, and 6000 ticks give
        // the expiry check time to run.
        age(chestAt(0, 64, 0), 301);
        String out = run("tick 6000");
        assertHas(out, "[Steve] [DeathChest] Your death chest has expired.", "dropped DIAMOND x5 at world 0 64 0",
                "dropped BREAD x3", "particle SMOKE x30", "sound ENTITY_ITEM_BREAK");
        assertCount(0, chestIds());
        assertLacks(run("world world"), "CHEST", "armor stand");
        // The expired chest is kept as one entry in the expired section.
        assertCount(1, plugin.getExpiredChestsConfig().getConfigurationSection("expired").getKeys(false));
    }

    @Test
    void hologramsShowTheChestAndFollowTheTime() throws Exception {
        start();
        run(DIED.split("\n"));
        // Lines stack downward over the chest's centre, from 66.40 for the name to 65.50 for the
        // XP.
        assertHas(run("world world"), "armor stand at world 0.50 66.40 0.50: Steve's Death Chest",
                "armor stand at world 0.50 65.50 0.50: XP: 55", "Time Remaining: 5m 0s");
        age(chestAt(0, 64, 0), 120);
        // Aged 120 of 300 seconds leaves 180; the 20 ticks take one more second, so 179 reads 2m
        // 59s.
        assertHas(run("tick 20", "world world"), "Time Remaining: 2m 59s");

        // Stands that an unloaded chunk took with it come back on the next refresh.
        assertLacks(run("unload world", "world world"), "armor stand");
        // The next refresh recreates every line, not only the time.
        assertHas(run("tick 20", "world world"), "Steve's Death Chest", "Time Remaining: 2m 59s", "Items: 2", "XP: 55");
    }

    @Test
    void ambientParticlesRiseAboveEveryChest() throws Exception {
        start();
        run(DIED.split("\n"));
        // 40 ticks is one particle interval, and the particles sit one block above the chest, at y
        // 65.
        assertHas(run("tick 40"), "particle ENCHANT x5 at world 0.50 65 0.50");
    }

    @Test
    void theCompassPointsAtTheNearestOwnChest() throws Exception {
        start();
        run(DIED.split("\n"));
        // A second chest at 100, 64, 100 gives the compass two candidates.
        run("move Steve world 100 64 100", "give Steve DIAMOND", "die Steve");
        assertHas(run("as Steve deathchest compass"), "You got a death chest compass.");
        assertHas(run("status Steve"), "pointing at world 0.50 64 0.50", "Right-click to update location",
                "Coords: 0, 64, 0");

        // At 90, 90 the chest at 100, 100 is about 14 blocks away, far nearer than the one at 0,
        // 0.
        run("move Steve world 90 64 90");
        assertHas(run("use Steve 0"), "Your compass points at your nearest death chest.");
        assertHas(run("status Steve"), "pointing at world 100.50 64 100.50");
        // No click here: after 20 ticks the held compass has already turned back to 0, 0, the
        // nearer chest from 5, 5.
        assertHas(run("move Steve world 5 64 5", "tick 20", "status Steve"), "pointing at world 0.50 64 0.50");
        // Holding one already, the command answers with the repoint message.
        assertHas(run("as Steve deathchest compass"), "Your compass points at your nearest death chest.");
    }

    @Test
    void helpListAndInfoAnswerPlayersOnly() throws Exception {
        start();
        run(DIED.split("\n"));
        String help = run("as Steve deathchest");
        assertHas(help, "[Steve] /deathchest info", "[Steve] /deathchest compass");
        // Steve lacks the reload and admin permissions until made op.
        assertLacks(help, "/deathchest reload", "/deathchest admin");
        assertHas(run("op Steve", "as Steve deathchest"), "/deathchest reload", "/deathchest admin");

        assertHas(run("as Steve deathchest list"), "Your death chests:", "- world 0, 64, 0 (");
        age(chestAt(0, 64, 0), 55);
        // From 3, 64, 4 the chest at 0, 64, 0 is 5 blocks off. 300 - 55 leaves 245 seconds, and
        // the passing clock makes it 244, shown as 4 minutes, 4 seconds.
        assertHas(run("move Steve world 3 64 4", "as Steve deathchest info"), "Location: world 0, 64, 0",
                "Time remaining: 4 minutes, 4 seconds", "Items: 2", "XP: 55", "Distance: 5.0 blocks", "Created: ");
        // The console is refused, as these subcommands need a player.
        assertHas(run("deathchest list"), "[CONSOLE] Only players can use this command.");
        assertHas(run("as Steve deathchest nonsense"), "Unknown subcommand.");
    }

    @Test
    void backTeleportsToTheChestAndMovingCancelsTheWait() throws Exception {
        // A 2-second delay is 40 ticks, so 60 ticks would cover it had the move not cancelled it.
        start("teleport-delay: 0", "teleport-delay: 2");
        run(DIED.split("\n"));
        assertHas(run("as Steve deathchest back"), "Teleporting in 2 seconds");
        // z 0.9 is still in block 0, so the wait goes on.
        assertLacks(run("move Steve world 0 64 0.9"), "cancelled");
        assertHas(run("move Steve world 5 64 5"), "[Steve] [DeathChest] Teleport cancelled because you moved.");
        assertLacks(run("tick 60"), "teleported");

        run("as Steve deathchest back");
        assertHas(run("tick 40"), "Steve teleported to world 0.50 64 0.50", "Teleported to your death chest.");
        assertHas(run("join Alex", "as Alex deathchest back"), "You have no death chest to go back to.");
        // Pointing the record at a world that is not loaded makes back refuse.
        chestAt(0, 64, 0).set("world", "unloaded_world");
        assertHas(run("as Steve deathchest back"), "The chest's world is not loaded.");
    }

    @Test
    void reloadRereadsConfig() throws Exception {
        start();
        run(DIED.split("\n"));
        // The edits change the prefix and one hologram line, turn the main world off and set the
        // particle interval to 7.
        String config = Files.readString(dataFile("config.yml"))
                .replace("prefix: \"&8[&cDeathChest&8] &r\"", "prefix: \"[DC] \"")
                .replace("&eItems: &f%items%", "Stacks: %items%")
                .replace("  world:\n    enabled: true", "  world:\n    enabled: false")
                .replace("interval: 40", "interval: 7");
        writeConfig(config);

        assertHas(run("deathchest reload"), "[CONSOLE] [DC] DeathChest configuration reloaded.");
        assertHas(run("world world"), "Stacks: 2");
        assertHas(run("tick 7"), "particle ENCHANT");
        String out = run("give Steve DIAMOND", "die Steve");
        // With the world off, the death drops the diamond, and the message carries the new prefix.
        assertHas(out, "[Steve] [DC] Death chests are disabled in this world.", "dropped DIAMOND x1");

        // Economy turned on by a reload finds its provider, as at start.
        writeConfig(config.replace("  world:\n    enabled: false", "  world:\n    enabled: true")
                .replace("economy:\n  enabled: false", "economy:\n  enabled: true"));
        run("deathchest reload", "give Steve DIAMOND", "die Steve", "money Steve 1000");
        // The new chest sits at 0, 63, 0 below the first, and the whole 1000 is spent.
        assertHas(run("click Steve 0 63 0", "status Steve"), "[Steve] [DC] You paid 1000.0", "balance 0.0");
    }

    @Test
    void adminCommandsListDeleteTeleportViewAndRestore() throws Exception {
        start();
        run(DIED.split("\n"));
        // Without op, Alex is refused every admin subcommand.
        assertHas(run("join Alex", "as Alex deathchest admin list"), "You don't have permission to use admin commands.");
        run("op Alex");
        assertHas(run("as Alex deathchest admin"), "DeathChest admin", "/deathchest admin restore");
        assertHas(run("as Alex deathchest admin list"), "All death chests:", "- Steve: world 0, 64, 0 (");
        assertHas(run("as Alex deathchest admin view Steve"), "Steve's death chest holds:", "- Diamond x5", "- Bread x3");
        assertHas(run("as Alex deathchest admin tp Steve"), "Alex teleported to world 0.50 64 0.50");
        assertHas(run("as Alex deathchest admin view Nobody"), "That player has no death chest.");
        // delete with no name asks for one instead of acting.
        assertHas(run("as Alex deathchest admin delete"), "Name a player.");
        assertHas(run("as Alex deathchest admin delete Steve"), "Deleted Steve's death chest.");
        assertCount(0, chestIds());
        // The deleted chest is not among the expired ones, so restore has nothing.
        assertHas(run("as Alex deathchest admin restore"), "There are no expired death chests.");
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() throws Exception {
        start();
        run(DIED.split("\n"));
        // Steve is not op, so reload and admin are missing; the compass is on in the default
        // config.
        assertHas(run("tab Steve deathchest "), "[list, back, info, compass]");
        assertHas(run("tab Steve deathchest B"), "[back]");
        assertHas(run("tab Steve deathchest admin "), "[]");
        run("join Alex", "op Alex");
        assertHas(run("tab Alex deathchest "), "[list, back, info, compass, reload, admin]");
        assertHas(run("tab Alex deathchest admin "), "[list, delete, tp, view, restore]");
        // Owner names are filtered too, ignoring case, so s finds Steve.
        assertHas(run("tab Alex deathchest admin view s"), "[Steve]");
        assertHas(run("tab Alex deathchest admin list "), "[]");
        // A fourth word, or a third word after list, gets nothing.
        assertHas(run("tab Alex deathchest admin view Steve "), "[]");
    }
}

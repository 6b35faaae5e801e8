/*
 * Pins down the rules behind the jobs through the same ServerTest harness. It covers where chests
 * are refused and items drop, how world settings fall back, and how XP is counted and stored. It
 * also covers who may open or break a chest, when expiry warns, how far explosion protection
 * reaches, and how the compass and back choose among chests. Some tests call plugin getters or
 * MessageManager directly instead of reading chat output.
 */
package com.yourname.deathchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yourname.deathchest.managers.MessageManager;

import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.junit.jupiter.api.Test;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
class RulesTest extends ServerTest {

    @Test
    void itemsDropWhereNoChestIsMade() throws Exception {
        start("max-chests-per-player: 5", "max-chests-per-player: 1",
                "  world_nether:\n    enabled: true", "  world_nether:\n    enabled: false");
        // With keepInventory the diamond stays in slot 0 and nothing drops, so no chest is made.
        String kept = run("join Steve", "give Steve DIAMOND", "gamerule keepInventory true", "die Steve", "status Steve");
        assertHas(kept, "slot 0: DIAMOND x1");
        assertLacks(kept, "dropped");
        run("gamerule keepInventory false");

        assertHas(run("join Alex world_nether", "give Alex DIAMOND", "die Alex"),
                "[Alex] [DeathChest] Death chests are disabled in this world.", "dropped DIAMOND x1 at world_nether");
        // Steve's death here makes his one allowed chest. The next death at 9, 64, 9 is over the
        // limit of 1, and the bread drops there.
        assertHas(run("die Steve", "move Steve world 9 64 9", "give Steve BREAD", "die Steve"),
                "You already have 1 death chests; your items dropped.", "dropped BREAD x1 at world 9 64 9");
        // At y -64 no place for a chest is found, and the apple drops where Bob died.
        assertHas(run("join Bob", "give Bob APPLE", "move Bob world 0 -64 0", "die Bob"),
                "No place for a death chest was found; your items dropped.", "dropped APPLE x1 at world 0 -64 0");
        // Only one record exists: the one chest Steve was allowed.
        assertCount(1, chestIds());
    }

    @Test
    void theBankTakesEveryChest() throws Exception {
        // The chest takes the first air block at or below the spot.
        start("bank:\n  enabled: false", "bank:\n  enabled: true", "    y: 64\n    z: 0", "    y: 70\n    z: 10");
        // Dying in the nether still sends the chest to the bank in world. The stone at 0, 70, 10
        // pushes it down to 0, 69, 10.
        run("setblock world 0 70 10 STONE", "join Steve", "give Steve DIAMOND", "move Steve world_nether 5 40 5", "die Steve");
        assertHas(run("world world"), "CHEST at 0 69 10 \"Steve's Death Chest\" tagged");
    }

    @Test
    void worldSettingsFallBackToTheUnlistedValues() throws Exception {
        start("unlisted-worlds-lifetime: 300", "unlisted-worlds-lifetime: 120",
                "  world_nether:\n    enabled: true\n    chest-lifetime: 300\n    economy-cost: 1000.0\n    xp-percentage: 100",
                "  world_nether:\n    enabled: true\n    xp-percentage: 25");
        // A world not listed takes the unlisted lifetime of 120.
        assertEquals(120, plugin.getWorldSettings("elsewhere").getChestLifetime());
        assertEquals(300, plugin.getWorldSettings("world").getChestLifetime());

        run("join Steve world_nether", "give Steve DIAMOND", "xp Steve 5", "die Steve");
        ConfigurationSection chest = chestAt(0, 64, 0);
        // The nether entry names no lifetime, so it too falls back to 120, which the chest keeps
        // as its own.
        assertEquals(120, chest.getInt("customLifetime"));
        // 55 XP at 25% is 13.75, rounded to 14.
        assertEquals(14, chest.getInt("storedXp"));
    }

    @Test
    void storedXpCountsEveryLevelBandAndTheBar() throws Exception {
        start();
        // Levels 0-15 cost 352, 16-30 cost 1155, and half of level 31's 121 rounds to 61.
        run("join Steve", "give Steve DIAMOND", "xp Steve 31 0.5", "die Steve");
        assertEquals(1568, chestAt(0, 64, 0).getInt("storedXp"));

        run("stop");
        start("xp-storage:\n  enabled: true", "xp-storage:\n  enabled: false");
        // With storage off, the XP drops as the game drops it, 7 per level, so 35 for level 5.
        assertHas(run("join Alex", "give Alex DIAMOND", "move Alex world 4 64 4", "xp Alex 5", "die Alex"), "dropped 35 xp");
        assertEquals(0, chestAt(4, 64, 4).getInt("storedXp"));
    }

    @Test
    void othersOpenOrBreakOnlyWithRightsOrOnceExpired() throws Exception {
        start("allow-loot-after-expire: false", "allow-loot-after-expire: true");
        run("join Steve", "give Steve DIAMOND", "xp Steve 5", "die Steve", "join Alex", "join Bob", "perm Bob deathchest.admin.open");
        assertHas(run("click Alex 0 64 0"), "This death chest is not yours.");
        // Bob holds only the open permission, and an admin opening gives no XP back, so the chest
        // keeps its 55 points.
        String admin = run("click Bob 0 64 0", "close Bob");
        assertHas(admin, "Bob opened Steve's Death Chest");
        assertLacks(admin, "XP back");
        assertEquals(55, chestAt(0, 64, 0).getInt("storedXp"));

        // Past the 300-second lifetime, with looting after expiry allowed, anyone may open and
        // break.
        age(chestAt(0, 64, 0), 301);
        assertHas(run("click Alex 0 64 0", "close Alex"), "Alex opened Steve's Death Chest");
        assertHas(run("break Alex 0 64 0"), "Alex broke CHEST");

        // Protection off lets Alex open a fresh chest that has not expired.
        writeConfig(Files.readString(dataFile("config.yml")).replace("protection:\n  enabled: true", "protection:\n  enabled: false"));
        run("deathchest reload", "give Steve BREAD", "die Steve");
        assertHas(run("click Alex 0 64 0", "close Alex"), "Alex opened Steve's Death Chest");
    }

    @Test
    void expiryNoticesOnceInItsWindowAndKeepsLootableChests() throws Exception {
        start("allow-loot-after-expire: false", "allow-loot-after-expire: true");
        run("join Steve", "give Steve DIAMOND", "die Steve");
        ConfigurationSection chest = chestAt(0, 64, 0);
        // At 230 of 300 seconds there are 70 left, too early for the warning.
        age(chest, 230);
        assertLacks(run("tick 6000"), "expires in");
        age(chest, 20);
        // 251 seconds old out of 300: 48 or 49 seconds left, as the clock falls.
        assertHas(run("tick 6000"), "[Steve] [DeathChest] Your death chest expires in 4");
        // A warning already sent is not sent again.
        assertLacks(run("tick 6000"), "expires in");

        // The chest's own lifetime wins over the world's 300 seconds.
        chest.set("customLifetime", 1000);
        // About 350 seconds old against a lifetime of 1000 is far from expiry.
        age(chest, 100);
        assertLacks(run("tick 6000"), "expired");
        chest.set("customLifetime", 300);
        // Back at 300, with 350 seconds passed, it expires now.
        assertHas(run("tick 6000"), "Your death chest has expired.");
        assertTrue(chestAt(0, 64, 0).getBoolean("expired"));
        // Looting after expiry is allowed, so the expired chest stays in place, flagged, and is
        // not announced twice.
        assertHas(run("world world"), "CHEST at 0 64 0");
        assertLacks(run("tick 6000"), "has expired");
    }

    @Test
    void explosionsSpareEveryBlockWithinTheProtectionRadius() throws Exception {
        start("prevent-explosions-near: false", "prevent-explosions-near: true");
        run("join Steve", "give Steve DIAMOND", "die Steve");
        String blocks = "setblock world 3 64 0 STONE\nsetblock world 4 64 0 STONE";
        // The chest at 0 and the stones at 3 and 4 are in the blast. Only one of the three falls,
        // and the stone at 3 is still there afterwards.
        assertHas(run((blocks + "\nexplode world 0 64 0 6").split("\n")), "explosion destroyed 1 of 3 blocks");
        assertHas(run((blocks + "\nexplode world 0 64 0 6 block").split("\n")), "explosion destroyed 1 of 3 blocks");
        assertHas(run("world world"), "STONE at 3 64 0");
    }

    @Test
    void theCompassPrefersThePlayersWorldAndDropsOrIsRefused() throws Exception {
        start();
        run("join Steve world_nether", "give Steve DIAMOND", "die Steve");
        run("move Steve world 200 64 200", "give Steve DIAMOND", "die Steve", "as Steve deathchest compass");
        // The chest at 200, 200 in world wins over the nether one at 0, 0 because Steve stands in
        // world.
        assertHas(run("status Steve"), "pointing at world 200.50 64 200.50");

        // 2304 stone is 36 stacks of 64, filling every inventory slot, so the compass drops.
        assertHas(run("join Alex", "give Alex STONE 2304", "as Alex deathchest compass"),
                "Your inventory is full; the compass dropped at your feet.", "dropped COMPASS x1");
        writeConfig(Files.readString(dataFile("config.yml")).replace("compass:\n  enabled: true", "compass:\n  enabled: false"));
        assertHas(run("deathchest reload", "as Alex deathchest compass"), "The death chest compass is disabled.");
    }

    @Test
    void backPicksTheNewestChestAndASecondBackRestartsTheWait() throws Exception {
        start("teleport-delay: 0", "teleport-delay: 2");
        run("join Steve", "give Steve DIAMOND", "die Steve", "move Steve world 10 64 10", "give Steve DIAMOND", "die Steve");
        // The chest at 0, 0 is made 10 seconds older, so the one at 10, 10 is the newest.
        age(chestAt(0, 64, 0), 10);
        run("as Steve deathchest back", "tick 20", "as Steve deathchest back");
        // The second back restarts the 40-tick wait, so 25 ticks after it nothing has happened
        // yet.
        assertLacks(run("tick 25"), "teleported");
        // 45 ticks after the second back the wait is over, and Steve lands at the newer chest.
        assertHas(run("tick 20"), "Steve teleported to world 10.50 64 10.50");
    }

    @Test
    void recordsWithABadOwnerAreSkipped() throws Exception {
        start("max-chests-per-player: 5", "max-chests-per-player: 1");
        plugin.getChestsConfig().set("chests.bad.owner", "not-a-uuid");
        plugin.getChestsConfig().set("chests.bad.world", "world");
        plugin.getChestsConfig().set("chests.bad.x", 5);
        run("join Steve", "give Steve DIAMOND", "die Steve");
        // Both the bad record and Steve's chest are stored; the bad one did not count toward
        // Steve's limit of 1.
        assertCount(2, chestIds());
        assertHas(run("as Steve deathchest back"), "Steve teleported to world 0.50 64 0.50");
        // An owner that is no UUID reads as Unknown, and the unset y and z read as 0.
        assertHas(run("deathchest admin list"), "- Unknown: world 5, 0, 0");
    }

    @Test
    void messagesAreFormattedAndColoured() throws Exception {
        start();
        MessageManager messages = plugin.getMessageManager();
        assertEquals("1h 2m 3s", messages.formatTime(3723));
        assertEquals("4m 5s", messages.formatTime(245));
        assertEquals("9s", messages.formatTime(9));
        assertEquals("1 hour, 1 second", messages.formatTimeDetailed(3601));
        assertEquals("0 seconds", messages.formatTimeDetailed(0));
        assertEquals("Different world", messages.formatDistance(-1));
        assertEquals("Diamond Sword", messages.formatItemName("DIAMOND_SWORD"));
        // Uppercase codes convert too; &z is not a code and is kept.
        assertEquals("\u00a7aGo \u00a7Lnow &z", MessageManager.colorize("&aGo &Lnow &z"));
        assertEquals("admin-no-such-key", messages.getRawMessage("admin-no-such-key"));
        // The configured message has all its & codes turned into section signs.
        assertFalse(messages.getRawMessage("chest-created").contains("&"));
    }
}

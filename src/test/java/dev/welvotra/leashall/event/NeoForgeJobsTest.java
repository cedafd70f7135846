/*
 * Drives a dedicated server with console lines and checks the mod's jobs through entity dumps,
 * lead counts and the config file. The jobs covered are config handling, leashing of mobs and
 * non-mob custom targets, fence knots, pulling and breaking, and persistence across a restart.
 * Each test gets a fresh server in its own temporary directory, where player Pl stands at the
 * origin holding nine leads. The NeoForgeConsole helpers read state by entity name, and run always
 * forwards to whatever game the field currently holds.
 */
package dev.welvotra.leashall.event;

import static dev.welvotra.leashall.NeoForgeConsole.distance;
import static dev.welvotra.leashall.NeoForgeConsole.droppedLeads;
import static dev.welvotra.leashall.NeoForgeConsole.editConfig;
import static dev.welvotra.leashall.NeoForgeConsole.exists;
import static dev.welvotra.leashall.NeoForgeConsole.heldBy;
import static dev.welvotra.leashall.NeoForgeConsole.leads;
import static dev.welvotra.leashall.NeoForgeConsole.show;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvotra.leashall.NeoForgeConsole;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

// The NeoForge jobs on a dedicated server started by the FML stand-in, driven by console lines.
class NeoForgeJobsTest {
    /**
     * One "x y z" string serves the setblock line, the useblock clicks and the knot label that
     * leashedTo is expected to show.
     */
    private static final String FENCE = "5 64 0";

    @TempDir
    Path serverDir;
    /**
     * Not final, because tests that stop and restart the server store the new game here so later
     * run calls reach it.
     */
    Game game;

    @BeforeEach
    void start() throws Exception {
        game = NeoForgeConsole.start(serverDir, Dist.DEDICATED_SERVER);
        // Nine leads let a test spend several and still check exact counts, so a count of 8 means
        // exactly one lead was spent.
        run("join Pl 0 64 0", "give Pl lead 9");
    }

    @Test
    void configIsCreatedWithCommentsLoadedOnStartAndReappliedOnReloadWithOutOfRangeValuesCorrected() throws IOException {
        Path file = serverDir.resolve("world").resolve(NeoForgeConsole.CONFIG_FILE);
        // This is read before any edit, so the commented file must have been written during
        // startup.
        assertTrue(Files.readString(file).contains("#Set to -1 for unlimited leashes.\n"));
        run("summon cow C 2 64 0", "summon pig P 2 64 2", "use Pl C");

        editConfig(game, "maxLeashesPerPlayer", "1");
        run("reload");
        // With a limit of one and C already leashed, this second leash is refused and the count
        // stays at 8 (9 minus the lead used on C).
        run("use Pl P");
        assertFalse(show(game, "P").contains("leashedTo"));
        assertEquals(8, leads(game, "Pl"));

        editConfig(game, "maxLeashesPerPlayer", "-7");
        run("reload");
        // -7 is out of range, so reload rewrites it to -1, the unlimited value; the next leash on
        // P then succeeds.
        assertTrue(Files.readAllLines(file).contains("maxLeashesPerPlayer = -1"));
        run("use Pl P");
        assertTrue(show(game, "P").contains("leashedTo=Pl"));

        // a restart loads what the file holds
        editConfig(game, "maxLeashesPerPlayer", "0");
        // The old server stops, and Game.start reopens the same world directory, so the new server
        // reads the limit of 0 written above and refuses even the first leash.
        run("stop");
        game = Game.start(serverDir.resolve("world"), false);
        run("join Pl 0 64 0", "give Pl lead 9", "summon cow C 2 64 0", "use Pl C");
        assertFalse(show(game, "C").contains("leashedTo"));
    }

    @Test
    void mobIsLeashedRefusedTransferredTakenBackAndDetached() {
        editConfig(game, "blockedEntities", "[\"minecraft:pig\"]");
        run("reload");
        // The pig is blocked, so the first click is refused. The first click on C leashes it. The
        // second click on C leaves it leashed and spends nothing, so the count stays at 8.
        run("summon cow C 2 64 0", "summon sheep S 3 64 0", "summon pig P 2 64 2", "use Pl P", "use Pl C", "use Pl C");
        assertFalse(show(game, "P").contains("leashedTo"));
        assertTrue(show(game, "C").contains("leashedTo=Pl"));
        assertEquals(8, leads(game, "Pl"));
        // a client that saw the main-hand click as unhandled sends it again with its empty off hand in the same tick
        run("summon zombie Z 1 64 -2", "use Pl Z", "use Pl Z offhand");
        // The off-hand repeat must not undo the leash made by the main hand.
        assertTrue(show(game, "Z").contains("leashedTo=Pl"));

        // Sneaking while clicking another mob moves the leash the player holds onto that mob, so
        // the sheep S now holds C.
        run("sneak Pl on", "use Pl S", "sneak Pl off");
        assertTrue(show(game, "C").contains("leashedTo=S"));
        // With an empty hand the player takes C back from the sheep. The next empty-hand click
        // detaches C and drops one lead on the ground.
        run("clear Pl", "use Pl C");
        assertTrue(show(game, "C").contains("leashedTo=Pl"));
        run("use Pl C");
        assertFalse(show(game, "C").contains("leashedTo"));
        assertEquals(1, droppedLeads(game));

        // in creative no lead is taken and none drops
        run("gamemode creative Pl", "give Pl lead 2", "use Pl C");
        // Two leads were given and none was spent.
        assertEquals(2, leads(game, "Pl"));
        run("clear Pl", "use Pl C");
        assertFalse(show(game, "C").contains("leashedTo"));
        // The drop count stays at 1, the lead from the survival detach, so the creative detach
        // dropped nothing.
        assertEquals(1, droppedLeads(game));
    }

    @Test
    void fenceClickWithAnEmptyHandBindsMobsAndCustomTargetsButNotWithOtherItems() {
        // C is leashed as a vanilla mob (leashedTo) and the boat B as a custom target (heldBy), so
        // the fence click is checked for both kinds.
        run("setblock " + FENCE + " fence", "summon cow C 2 64 0", "summon oak_boat B 2 64 -2", "use Pl C", "use Pl B");
        // useblock tries the main hand, then the off hand
        run("give Pl stick", "give Pl stick offhand", "useblock Pl " + FENCE);
        // Both hands hold sticks and neither is empty, so the fence click moves nothing.
        assertTrue(show(game, "C").contains("leashedTo=Pl"));
        assertTrue(show(game, "B").contains(heldBy("Pl")));

        run("clear Pl", "useblock Pl " + FENCE);
        // Once the main hand is empty, the same click moves both leashes to a knot at FENCE.
        assertTrue(show(game, "C").contains("leashedTo=knot@" + FENCE));
        assertTrue(show(game, "B").contains(heldBy(FENCE)));
    }

    @Test
    void knotGivesLeashesBackFreesATiedPlayerAndIsRemovedWhenEmpty() {
        // The player Ot is tied as a custom target, so after the fence click the knot holds three
        // leashes.
        run("setblock " + FENCE + " fence", "join Ot 3 64 3", "summon cow C 2 64 0", "summon oak_boat B 2 64 -2",
                "use Pl C", "use Pl B", "use Pl Ot", "clear Pl", "useblock Pl " + FENCE);
        assertTrue(show(game, "Ot").contains(heldBy(FENCE)));

        // The tied player's click frees only itself and drops one lead. The knot stays because C
        // and B still hang from it.
        run("use Ot leash_knot");
        assertFalse(show(game, "Ot").contains("custom="));
        assertEquals(1, droppedLeads(game));
        assertTrue(exists(game, "leash_knot"));

        // The holder's click takes back the remaining leashes, and the emptied knot is removed.
        run("use Pl leash_knot");
        assertTrue(show(game, "C").contains("leashedTo=Pl"));
        assertTrue(show(game, "B").contains(heldBy("Pl")));
        assertFalse(exists(game, "leash_knot"));
    }

    @Test
    void playersBoatsMinecartsAndTheDragonViaAPartAreLeashedTransferredTakenBackAndDetached() {
        // Nine leads minus four targets leaves five: the off-hand repeat on Ot and the second
        // click on M spend nothing. The dragon is clicked through its head part, but the leash is
        // recorded on D itself.
        run("join Ot 2 64 2", "summon oak_boat B 2 64 -2", "summon minecart M -2 64 0", "summon ender_dragon D 0 70 6",
                "use Pl Ot", "use Pl Ot offhand", "use Pl B", "use Pl D.head", "use Pl M", "use Pl M");
        for (String target : new String[] {"Ot", "B", "D", "M"}) {
            assertTrue(show(game, target).contains(heldBy("Pl")), target);
        }
        assertEquals(5, leads(game, "Pl"));

        // Sneak-clicking M moves the player's other leashes onto M, so M becomes the holder of B
        // and D.
        run("sneak Pl on", "use Pl M", "sneak Pl off");
        assertTrue(show(game, "B").contains(heldBy("M")));
        assertTrue(show(game, "D").contains(heldBy("M")));
        // An empty hand takes B back from M, and a second empty-hand click detaches it, dropping
        // one lead.
        run("clear Pl", "use Pl B");
        assertTrue(show(game, "B").contains(heldBy("Pl")));
        run("use Pl B");
        assertFalse(show(game, "B").contains("custom="));
        assertEquals(1, droppedLeads(game));
    }

    @Test
    void slimeHopsGhastIsPulledAndALeashBreaksPastTheBreakDistanceUnlessDisabled() {
        run("summon slime Sl 6 64 0", "summon ghast G 0 75 9", "use Pl Sl", "use Pl G", "tick");
        Vec3 hop = game.entity("Sl").getDeltaMovement();
        // The slime starts at x = 6 and Pl at x = 0, so after one tick it moves up and toward
        // negative x, a hop toward its holder.
        assertTrue(hop.y > 0.0 && hop.x < 0.0, hop::toString);
        double ghastDistance = distance(game, "G", "Pl");
        run("tick 5");
        // Five ticks must bring the ghast more than one block closer to Pl.
        assertTrue(distance(game, "G", "Pl") < ghastDistance - 1.0);

        // Thirty blocks is past the break distance, so one tick breaks the leash and drops a lead.
        run("tp G 0 64 30", "tick");
        assertFalse(show(game, "G").contains("leashedTo"));
        assertEquals(1, droppedLeads(game));

        editConfig(game, "disableLeashBreak", "true");
        run("reload");
        // With breaking disabled, the same teleport leaves the new leash in place.
        run("use Pl G", "tp G 0 64 30", "tick");
        assertTrue(show(game, "G").contains("leashedTo=Pl"));
    }

    @Test
    void customTargetIsPulledBreaksUnlessDisabledIsFreedWhenItsHolderIsGoneAndWaitsForAnOfflineHolder() {
        run("join Ot 2 64 0", "summon oak_boat B 0 64 10", "summon cow C 3 64 3", "summon minecart M -2 64 0",
                "use Pl B", "use Pl Ot", "tick 5");
        // The boat starts at z = 10 and Pl at the origin, so five ticks of pulling must bring it
        // below z = 9.5.
        assertTrue(game.entity("B").getZ() < 9.5);

        // At z = 20, Ot is past the break distance, so the custom leash breaks on the next tick
        // and drops a lead.
        run("tp Ot 0 64 20", "tick");
        assertFalse(show(game, "Ot").contains("custom="));
        assertEquals(1, droppedLeads(game));

        editConfig(game, "disableLeashBreak", "true");
        run("reload");
        run("tp B 0 64 40", "tick");
        // Breaking is disabled, so the boat stays held even 40 blocks away.
        assertTrue(show(game, "B").contains(heldBy("Pl")));

        // Sneak-clicking C moves B onto the cow. Killing C leaves B without a holder, so the next
        // tick frees it and drops the second lead.
        run("tp B 0 64 5", "sneak Pl on", "use Pl C", "sneak Pl off", "kill C", "tick");
        assertFalse(show(game, "B").contains("custom="));
        assertEquals(2, droppedLeads(game));

        // After its holder leaves, the minecart keeps its custom leash data with an entity holder
        // type for three ticks instead of being freed.
        run("use Pl M", "leave Pl", "tick 3");
        assertTrue(show(game, "M").contains("custom={LeashAllCustomLeash={HolderType=StringTag[value=entity]"));
    }

    @Test
    void customLeashesSurviveSaveAndARestart() throws IOException {
        // The save writes the custom leashes into the world before the stop.
        run("join Ot 2 64 2", "summon oak_boat B 2 64 -2", "use Pl B", "use Pl Ot", "save", "stop");

        game = Game.start(serverDir.resolve("world"), false);
        // Ticks run before the players rejoin, so the leashes must outlast a span in which their
        // holders are absent.
        run("tick 3", "join Pl 0 64 0", "join Ot 2 64 2");
        assertTrue(show(game, "B").contains(heldBy("Pl")));
        assertTrue(show(game, "Ot").contains(heldBy("Pl")));
    }

    /**
     * This reads the game field on every call, so lines sent after a restart go to the new server.
     */
    private void run(String... lines) {
        NeoForgeConsole.run(game, lines);
    }
}

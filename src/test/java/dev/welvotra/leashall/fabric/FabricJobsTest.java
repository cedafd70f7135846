/*
 * Starts one server with a defaults config already in place and captures its standard error during
 * startup. It then drives every test through the same console with plain players. Answers come
 * from leashedTo for vanilla mob leashes, customHolder for the mod's own leashes, inventory dumps,
 * dropped-lead totals, velocities and particle counts. The server and its dropped-lead total are
 * shared, so tests compare drops against a count read just before the action, not against zero.
 */
package dev.welvotra.leashall.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvotra.leashall.LogCapture;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The Fabric server jobs on one Fabric server start, driven from the console. Each test works in its own
// area (x = 100 * n) with its own names, and leaves no leash that a later tick could break.
class FabricJobsTest {
    /**
     * The first line holds a blocked id, a # tag and an id no game registers. The second line is a
     * key the config does not know.
     */
    private static final String DEFAULTS = """
            blockedEntities = ["minecraft:pig", "#minecraft:raiders", "minecraft:unicorn"]
            leashColour = "red"
            """;

    @TempDir
    static Path serverDirectory;
    static GameConsole game;
    static String startLog;

    @BeforeAll
    static void start() throws Exception {
        // The defaults file is written before startup so the server copies it into the world's
        // serverconfig.
        Path defaults = serverDirectory.resolve("defaultconfigs/leashall-server.toml");
        Files.createDirectories(defaults.getParent());
        Files.writeString(defaults, DEFAULTS);
        // Everything the server prints to standard error during startup is kept for the warning
        // checks. A start failure is rethrown unchecked from inside the lambda.
        startLog = LogCapture.captureStderr(() -> {
            try {
                game = GameConsole.start(false, serverDirectory.resolve("world"));
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
        });
    }

    @Test
    void configIsCopiedFromTheServerDefaultsWithMissingKeysAddedAndUnknownOnesWarned() throws Exception {
        String config = Files.readString(serverDirectory.resolve("world/serverconfig/leashall-server.toml"));

        // The first defaults line must survive verbatim, and every key the defaults lacked must be
        // added with its default value.
        for (String key : new String[] {DEFAULTS.lines().findFirst().orElseThrow(), "useEntityAllowList = false", "allowedEntities = []", "maxLeashesPerPlayer = -1", "disableLeashBreak = false"}) {
            assertTrue(config.lines().anyMatch(key::equals), config);
        }
        assertTrue(startLog.contains("LeashAll initialized on Fabric"), startLog);
        assertTrue(startLog.contains("unknown config key 'leashColour'"), startLog);
    }

    @Test
    void leadLeashesAMobOnceAndTakesOneLeadExceptInCreative() {
        game.run("join P2 200 64 0", "give P2 lead 2", "summon cow Cow2 202 64 0", "use P2 Cow2",
                "join C2 200 64 5", "gamemode creative C2", "give C2 lead 1", "summon cow Cow2c 202 64 5", "use C2 Cow2c");
        assertEquals("P2", game.leashedTo("Cow2"));
        assertTrue(game.show("P2").contains("main=1 lead"));
        assertEquals("C2", game.leashedTo("Cow2c"));
        assertTrue(game.show("C2").contains("main=1 lead"));

        // Two ticks later a second lead click on the leashed cow changes nothing and spends
        // nothing.
        game.run("tick 2", "use P2 Cow2");

        assertEquals("P2", game.leashedTo("Cow2"));
        assertTrue(game.show("P2").contains("main=1 lead"));
    }

    @Test
    void blockedIdAndTagAreRefusedAndKeepTheLead() {
        game.run("join P3 300 64 0", "give P3 lead 2", "summon pig Pig3 302 64 0", "summon pillager Pil3 302 64 2",
                "use P3 Pig3", "use P3 Pil3");

        assertNull(game.leashedTo("Pig3"));
        assertNull(game.leashedTo("Pil3"));
        assertTrue(game.show("P3").contains("main=2 lead"));
    }

    @Test
    void emptyHandDetachesAMobOrCustomTargetAndDropsALeadExceptInCreative() {
        game.run("join P4 400 64 0", "give P4 lead 1", "summon cow Cow4 402 64 0", "use P4 Cow4",
                "join C4 400 64 5", "gamemode creative C4", "give C4 lead 1", "summon oak_boat Boat4 402 64 5", "use C4 Boat4",
                "clear C4", "tick 2");
        int dropped = game.droppedLeads();

        game.run("use P4 Cow4", "use C4 Boat4");

        assertNull(game.leashedTo("Cow4"));
        assertNull(game.customHolder("Boat4"));
        // Two detaches add only one dropped lead, from the survival player.
        assertEquals(dropped + 1, game.droppedLeads());
    }

    @Test
    void leashHeldByAMobIsTakenBackWithAnEmptyHandOrALead() {
        game.run("join P5 500 64 0", "give P5 lead 2", "summon cow Cow5 502 64 0", "summon oak_boat Boat5 500 64 2",
                "summon cow Holder5 501 64 1", "use P5 Cow5", "use P5 Boat5", "sneak P5 on", "use P5 Holder5");
        assertEquals("Holder5", game.leashedTo("Cow5"));
        assertEquals("Holder5", game.customHolder("Boat5"));

        // Q5 takes the cow back with an empty hand and the boat with a lead. Q5 keeps that lead,
        // as the "main=1 lead" check below shows.
        game.run("join Q5 501 64 2", "use Q5 Cow5", "give Q5 lead 1", "use Q5 Boat5");

        assertEquals("Q5", game.leashedTo("Cow5"));
        assertEquals("Q5", game.customHolder("Boat5"));
        assertTrue(game.show("Q5").contains("main=1 lead"));
    }

    @Test
    void sneakingMovesEveryLeashThePlayerHoldsOntoAMobOrCustomTarget() {
        game.run("join P6 600 64 0", "give P6 lead 2", "summon cow Cow6 602 64 0", "summon oak_boat Boat6 600 64 2",
                "summon cow Target6 601 64 1", "use P6 Cow6", "use P6 Boat6", "sneak P6 on", "use P6 Target6",
                "join Q6 600 64 -4", "give Q6 lead 2", "summon cow Cow6q 602 64 -4", "summon minecart Cart6 601 64 -5",
                "use Q6 Cow6q", "sneak Q6 on", "use Q6 Cart6");

        assertEquals("Target6", game.leashedTo("Cow6"));
        assertEquals("Target6", game.customHolder("Boat6"));
        assertNull(game.leashedTo("Target6"));
        assertEquals("Cart6", game.leashedTo("Cow6q"));
        assertNull(game.customHolder("Cart6"));
        assertTrue(game.show("Q6").contains("main=1 lead"));
    }

    @Test
    void fenceClickWithAnEmptyHandBindsThePlayersLeashesToAKnotButOtherItemsDoNot() {
        game.run("join P7 700 64 0", "give P7 lead 2", "summon cow Cow7 702 64 0", "summon oak_boat Boat7 700 64 2",
                "use P7 Cow7", "use P7 Boat7", "setblock 703 64 3 fence", "give P7 stick", "give P7 stick 1 offhand");

        // Sticks fill both hands, so the fence click is left to vanilla and nothing moves.
        assertTrue(game.run("useblock P7 703 64 3").endsWith("PASS"));
        assertEquals("P7", game.leashedTo("Cow7"));

        assertTrue(game.run("clear P7", "useblock P7 703 64 3").endsWith("SUCCESS"));
        assertEquals("knot@703 64 3", game.leashedTo("Cow7"));
        // On a knot, the mob leash shows as knot@ plus its position, while the custom holder reads
        // "fence" plus the coordinates.
        assertEquals("fence 703 64 3", game.customHolder("Boat7"));

        game.run("use P7 leash_knot"); // one knot in the world at a time: take them back
        assertFalse(game.run("show").contains("leash_knot"));
    }

    @Test
    void knotGivesItsLeashesBackAndIsRemovedWhenEmptyAndATiedPlayerFreesItself() {
        game.run("join P8 800 64 0", "give P8 lead 2", "summon cow Cow8 802 64 0", "join Q8 800 64 2",
                "use P8 Cow8", "use P8 Q8", "setblock 803 64 3 fence", "clear P8", "useblock P8 803 64 3");
        assertEquals("fence 803 64 3", game.customHolder("Q8"));
        int dropped = game.droppedLeads();

        game.run("use Q8 leash_knot");

        assertNull(game.customHolder("Q8"));
        assertEquals(dropped + 1, game.droppedLeads());
        // Q8 frees only itself and drops a lead, and the knot keeps holding the cow.
        assertEquals("knot@803 64 3", game.leashedTo("Cow8"));

        game.run("use P8 leash_knot");

        // P8 takes the last leash back and the emptied knot disappears.
        assertEquals("P8", game.leashedTo("Cow8"));
        assertFalse(game.run("show").contains("leash_knot"));
    }

    @Test
    void playersBoatsMinecartsAndTheDragonThroughAPartAreLeashedAsCustomTargets() {
        game.run("join P9 900 64 0", "give P9 lead 5", "join Q9 901 64 1", "summon oak_boat Boat9 899 64 1",
                "summon minecart Cart9 900 64 2", "summon ender_dragon Dragon9 902 64 2",
                "use P9 Q9", "use P9 Boat9", "use P9 Cart9", "use P9 Dragon9.body");

        for (String target : new String[] {"Q9", "Boat9", "Cart9", "Dragon9"}) {
            assertEquals("P9", game.customHolder(target), target);
        }
        assertTrue(game.show("P9").contains("main=1 lead"));
    }

    @Test
    void leashedSlimeHopsAndFlyersArePulledTowardTheHolderUntilTheLeashBreaks() {
        game.run("join P10 1000 64 0", "give P10 lead 3", "summon slime Slime10 1001 64 0", "summon ghast Ghast10 1000 68 1",
                "summon bee Bee10 1001 65 -1", "use P10 Slime10", "use P10 Ghast10", "use P10 Bee10", "tp P10 1010 64 0", "tick");

        double[] slime = game.velocity("Slime10");
        assertTrue(slime[0] > 0 && slime[1] > 0, () -> game.show("Slime10"));
        assertTrue(game.velocity("Ghast10")[0] > 0, () -> game.show("Ghast10"));
        assertTrue(game.velocity("Bee10")[0] > 0, () -> game.show("Bee10"));
        int dropped = game.droppedLeads();

        // Sixty blocks is past the break distance for all three mobs, so three leads drop.
        game.run("tp P10 1060 64 0", "tick");

        assertNull(game.leashedTo("Slime10"));
        assertNull(game.leashedTo("Ghast10"));
        assertNull(game.leashedTo("Bee10"));
        assertEquals(dropped + 3, game.droppedLeads());
    }

    @Test
    void customTargetIsPulledBreaksFarAwayIsFreedWhenItsHolderIsGoneAndWaitsForAnOfflinePlayer() {
        game.run("join P11 1100 64 0", "give P11 lead 2", "summon oak_boat Boat11 1102 64 0", "summon oak_boat Gone11 1100 64 2",
                "summon cow Holder11 1101 64 2", "use P11 Gone11", "sneak P11 on", "use P11 Holder11", "sneak P11 off", "use P11 Boat11",
                "join Q11 1100 64 -3", "give Q11 lead 1", "summon oak_boat Waiting11 1101 64 -3", "use Q11 Waiting11", "leave Q11",
                "kill Holder11", "tp P11 1110 64 0");
        int dropped = game.droppedLeads();

        // In one tick Boat11 is pulled toward +x, Gone11 loses its dead holder and drops one lead,
        // and Waiting11 keeps the absent player's id.
        game.run("tick");

        assertTrue(game.velocity("Boat11")[0] > 0, () -> game.show("Boat11"));
        assertEquals("P11", game.customHolder("Boat11"));
        assertNull(game.customHolder("Gone11"));
        assertTrue(game.customHolder("Waiting11").matches("[0-9a-f-]{36}")); // the offline Q11's UUID
        assertEquals(dropped + 1, game.droppedLeads());

        // Now 58 blocks separate P11 and Boat11, so the leash breaks and drops a second lead.
        game.run("tp P11 1160 64 0", "tick");

        assertNull(game.customHolder("Boat11"));
        assertEquals(dropped + 2, game.droppedLeads());
    }

    @Test
    void playersWithin48BlocksReceiveRopeParticlesEvery10Ticks() {
        game.run("join P12 1200 64 0", "give P12 lead 1", "summon oak_boat Boat12 1202 64 0", "use P12 Boat12",
                "join Near12 1230 64 0", "join Far12 1270 64 0", "tick 10");

        assertTrue(game.particles("Near12") > 0);
        assertEquals(0, game.particles("Far12"));
    }

    @Test
    void secondHandlingInTheSameTickIsSkippedUntilThePlayerLeaves() {
        // The first click spends the only lead, so the second click comes with an empty hand in
        // the same tick.
        game.run("join P17 1700 64 0", "give P17 lead 1", "summon cow Cow17 1702 64 0", "use P17 Cow17", "use P17 Cow17");
        assertEquals("P17", game.leashedTo("Cow17")); // the empty-hand click in the same tick did not detach

        // Leaving clears the player's record, so after rejoining, an empty-hand click detaches the
        // cow.
        game.run("leave P17", "join P17 1700 64 0", "use P17 Cow17");

        assertNull(game.leashedTo("Cow17"));
    }
}

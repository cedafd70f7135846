/*
 * Checks from one shared mod client which clicks it intercepts, and what ropes it renders, against
 * a server that also hosts ordinary players. Results come from the string a click returns, from
 * holder queries and from the rope lines of a rendered frame. The server and Alex are set up once
 * for the whole class, so every test first teleports Alex into its area and gives its entities
 * names carrying that area's number.
 */
package dev.welvotra.leashall.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The Fabric mod client's jobs and its click filter (LeashAllFabricClientInteractions.shouldIntercept) on one
// Fabric client start, where Alex is the mod client. "SUCCESS" answers a click the mod client swallowed and sent
// itself; "PASS" one it left to vanilla. Each test works in its own area (x = 100 * n).
class FabricClientJobsTest {
    @TempDir
    static Path serverDirectory;
    static GameConsole game;

    @BeforeAll
    static void start() throws Exception {
        game = GameConsole.start(true, serverDirectory.resolve("world"));
        // The trailing "mod" makes Alex the mod client, and the other players join without it.
        game.run("join Alex 0 64 0 mod");
    }

    @Test
    void modClientGetsNoRopeParticlesWhileAPlainPlayerNearbyDoes() {
        game.run("tp Alex 1300 64 0", "join Bob13 1302 64 0", "give Alex lead 1", "give Bob13 lead 1",
                "summon oak_boat BoatA13 1301 64 2", "summon oak_boat BoatB13 1303 64 2", "use Alex BoatA13", "use Bob13 BoatB13", "tick 10");

        assertEquals("Alex", game.customHolder("BoatA13"));
        assertTrue(game.particles("Bob13") > 0);
        // Both boats are leashed, but only the plain player Bob13 receives rope particles; Alex
        // receives none, even while holding a leash nearby.
        assertEquals(0, game.particles("Alex"));
    }

    @Test
    void frameDrawsOneRopeFromTheTargetToItsHolderUntilItIsDetached() {
        // The pattern pins the rope's x and z ends to Boat14 at (1402, 2) and Alex at (1400, 0),
        // and leaves y free.
        Pattern rope = Pattern.compile("rope from \\(1402\\.00, [\\d.]+, 2\\.00\\) to \\(1400\\.00, [\\d.]+, 0\\.00\\)");
        game.run("tp Alex 1400 64 0", "give Alex lead 1", "summon oak_boat Boat14 1402 64 2", "use Alex Boat14");

        assertEquals(1, rope.matcher(game.run("frame")).results().count());

        // Two ticks pass before the detaching click so the same-tick gate does not swallow it.
        game.run("tick 2", "use Alex Boat14");

        assertNull(game.customHolder("Boat14"));
        assertEquals(0, rope.matcher(game.run("frame")).results().count());
    }

    @Test
    void secondClickInTheSameTickIsNotSentToTheServer() {
        game.run("tp Alex 1500 64 0", "join Bob15 1502 64 0", "give Bob15 lead 1", "summon cow Cow15 1501 64 2",
                "use Bob15 Cow15", "tick 2", "clear Bob15", "give Alex lead 2");

        assertTrue(game.run("use Alex Cow15").endsWith("SUCCESS")); // sent, refused: Bob15 holds it
        // Bob15's empty hand detaches the cow, which frees it for Alex within the same tick as
        // Alex's first click.
        game.run("use Bob15 Cow15");
        assertNull(game.leashedTo("Cow15"));

        assertTrue(game.run("use Alex Cow15").endsWith("SUCCESS")); // same tick: swallowed, not sent
        assertNull(game.leashedTo("Cow15"));

        // After one tick the gate lets an identical click through, and the now free cow is leashed
        // to Alex.
        game.run("tick", "use Alex Cow15");
        assertEquals("Alex", game.leashedTo("Cow15"));
    }

    @Test
    void clicksOnMobsAreSwallowedWithALeadOrToDetachTakeBackOrTransfer() {
        game.run("tp Alex 100 64 0", "summon cow Cow 101 64 2", "summon cow Other 102 64 2", "summon cow Held 103 64 2",
                "join Bob 100 64 4", "give Bob lead 1", "use Bob Held", "sneak Bob on", "use Bob Other", "give Alex stick");

        // A stick on an unleashed cow gives the mod client no reason to step in.
        assertTrue(game.run("use Alex Cow").endsWith("PASS"));
        // An empty hand on an unleashed cow also falls through to vanilla.
        assertTrue(game.run("clear Alex", "use Alex Cow").endsWith("PASS"));
        assertTrue(game.run("use Alex Held").endsWith("SUCCESS")); // held by the cow Other: take back
        // A lead on a free cow is intercepted and sent by the mod client.
        assertTrue(game.run("give Alex lead 1", "use Alex Cow").endsWith("SUCCESS"));
        assertTrue(game.run("tick 2", "use Alex Cow").endsWith("SUCCESS")); // empty hand: detach
        assertTrue(game.run("tick 2", "sneak Alex on", "use Alex Other").endsWith("SUCCESS")); // transfer of Held
        game.run("sneak Alex off");
    }

    @Test
    void clicksOnCustomTargetsAreSwallowedWithALeadOrToDetachOrTransfer() {
        game.run("tp Alex 200 64 0", "summon oak_boat Boat 201 64 2", "summon minecart Cart 203 64 2", "clear Alex");

        // An empty hand on an unleashed boat falls through.
        assertTrue(game.run("use Alex Boat").endsWith("PASS"));
        assertTrue(game.run("give Alex lead 1", "use Alex Boat").endsWith("SUCCESS"));
        assertTrue(game.run("tick 2", "sneak Alex on", "use Alex Cart").endsWith("SUCCESS")); // transfer of Boat
        assertTrue(game.run("tick 2", "sneak Alex off", "give Alex lead 1", "use Alex Cart").endsWith("SUCCESS"));
        assertTrue(game.run("tick 2", "use Alex Cart").endsWith("SUCCESS")); // empty hand: detach
        // A stick on a cart no one holds falls through again.
        assertTrue(game.run("tick 2", "give Alex stick", "use Alex Cart").endsWith("PASS"));
    }

    @Test
    void clicksOnAKnotAreSwallowedOnlyWithALeadOrEmptyHandWhileItHoldsLeashes() {
        // Carl ties the cow to a knot at 302 64 3, so the knot holds a leash when Alex clicks it.
        game.run("tp Alex 300 64 0", "join Carl 300 64 4", "give Carl lead 1", "summon cow Knotted 301 64 2",
                "use Carl Knotted", "setblock 302 64 3 fence", "clear Carl", "useblock Carl 302 64 3", "give Alex stick");

        assertTrue(game.run("use Alex leash_knot").endsWith("PASS"));
        assertTrue(game.run("clear Alex", "use Alex leash_knot").endsWith("SUCCESS"));
        // The empty-hand click on the knot moves Carl's knotted cow onto Alex.
        assertEquals("Alex", game.leashedTo("Knotted"));
    }

    @Test
    void theClickedHandsItemDecides() {
        game.run("tp Alex 400 64 0", "summon cow Cow4 401 64 2", "give Alex stick", "give Alex lead 1 offhand");

        assertTrue(game.run("use Alex Cow4").endsWith("PASS"));
        // The main hand holds a stick and the off hand a lead: the main-hand click passes and the
        // off-hand click is swallowed, so only the clicked hand's item counts.
        assertTrue(game.run("use Alex Cow4 offhand").endsWith("SUCCESS"));
        assertEquals("Alex", game.leashedTo("Cow4"));
    }
}

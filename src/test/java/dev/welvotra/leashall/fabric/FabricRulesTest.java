/*
 * Tests the leash rules on one Fabric server started in this JVM for the whole class. Its world
 * config allows only cow, oak boat and ghast, allows two leashes per player and turns leash
 * breaking off. Each test sends console commands through GameConsole and reads entity state back
 * with leashedTo, customHolder, show, velocity and droppedLeads. The server, world and
 * dropped-lead counter are shared by all tests, so each test also needs entity names of its own,
 * since lookups go by name.
 */
package dev.welvotra.leashall.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// FabricLeashRules (allow list, leash limit), FabricLeashTransfers and disableLeashBreak on a Fabric server
// start whose world config names them. Each test works in its own area (x = 100 * n).
class FabricRulesTest {
    @TempDir
    static Path serverDirectory;
    static GameConsole game;

    @BeforeAll
    static void start() throws Exception {
        // The config is written before GameConsole.start, so it is in place when the server opens
        // this world.
        Path config = serverDirectory.resolve("world/serverconfig/leashall-server.toml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, """
                useEntityAllowList = true
                allowedEntities = ["minecraft:cow", "minecraft:oak_boat", "minecraft:ghast"]
                blockedEntities = []
                maxLeashesPerPlayer = 2
                disableLeashBreak = true
                """);
        // false asks FabricLauncher for a server start rather than a client start.
        game = GameConsole.start(false, serverDirectory.resolve("world"));
    }

    @Test
    void activeAllowListRefusesMobsAndCustomTargetsItDoesNotName() {
        // The pig and the minecart are not on the allow list, but the cow is, so only the last use
        // should tie a leash.
        game.run("join A1 100 64 0", "give A1 lead 2", "summon pig Pig1 101 64 2", "summon minecart Cart1 102 64 2",
                "summon cow Cow1 103 64 2", "use A1 Pig1", "use A1 Cart1");
        assertNull(game.leashedTo("Pig1"));
        assertNull(game.customHolder("Cart1"));
        // Both refused uses must leave the two leads in A1's main hand.
        assertTrue(game.show("A1").contains("main=2 lead"));

        game.run("use A1 Cow1");
        assertEquals("A1", game.leashedTo("Cow1"));
    }

    @Test
    void leashLimitCountsMobAndCustomLeashes() {
        // With the limit at two, the cow and the boat use it up; the third use, on an allowed cow,
        // is refused, and 4 - 2 = 2 leads stay in hand.
        game.run("join A2 200 64 0", "give A2 lead 4", "summon cow Cow2 201 64 2", "summon oak_boat Boat2 202 64 2",
                "summon cow Extra2 203 64 2", "use A2 Cow2", "use A2 Boat2", "use A2 Extra2");
        assertEquals("A2", game.customHolder("Boat2"));
        assertNull(game.leashedTo("Extra2"));
        assertTrue(game.show("A2").contains("main=2 lead"));
    }

    @Test
    void takeBackOverTheLimitIsRefused() {
        game.run("join A3 300 64 0", "give A3 lead 2", "summon cow Cow3 301 64 2", "summon cow Holder3 302 64 2",
                "use A3 Cow3", "sneak A3 on", "use A3 Holder3", "join B3 300 64 -2", "give B3 lead 2",
                "summon cow Own3a 301 64 -3", "summon cow Own3b 302 64 -3", "use B3 Own3a", "use B3 Own3b", "clear B3", "use B3 Cow3");

        // B3 already holds Own3a and Own3b, which is the limit, and its inventory was cleared, so
        // the use on Cow3 would be a third leash and is refused. Cow3 stays on Holder3, where A3's
        // sneak-use moved it.
        assertEquals("Holder3", game.leashedTo("Cow3"));
    }

    @Test
    void sneakingOntoAMobThePlayerHoldsMovesTheOtherLeashesAndKeepsThatOne() {
        game.run("join A4 400 64 0", "give A4 lead 2", "summon cow Cow4 401 64 2", "summon oak_boat Boat4 402 64 2",
                "use A4 Cow4", "use A4 Boat4", "sneak A4 on", "use A4 Cow4");

        // Sneak-using Cow4 moved Boat4's leash onto Cow4, while Cow4 itself stays on A4.
        assertEquals("A4", game.leashedTo("Cow4"));
        assertEquals("Cow4", game.customHolder("Boat4"));
    }

    @Test
    void disableLeashBreakKeepsFollowAndCustomLeashesFarFromTheirHolder() {
        // The teleport puts A5 about 100 blocks from the ghast, far past the 20-block ghast break
        // distance that LeashFollowControllerTest checks.
        game.run("join A5 500 64 0", "give A5 lead 2", "summon ghast Ghast5 501 68 0", "summon oak_boat Boat5 502 64 2",
                "use A5 Ghast5", "use A5 Boat5", "tp A5 600 64 0");
        // The dropped-lead counter is server-wide, so it is read before the tick and compared
        // afterwards, not checked against zero.
        int dropped = game.droppedLeads();

        game.run("tick");

        assertEquals("A5", game.leashedTo("Ghast5"));
        assertEquals("A5", game.customHolder("Boat5"));
        // A5 is now at larger x, so a positive x velocity shows the boat is still being pulled
        // towards its holder.
        assertTrue(game.velocity("Boat5")[0] > 0);
        assertEquals(dropped, game.droppedLeads());
    }
}

/*
 * Starts a client-side game through NeoForgeConsole, where Mo joins as the mod client and Pl
 * plainly, each with 5 leads, next to boats B and B2. The tests read the frame Mo's client draws,
 * each player's particle count, and the answer to a click.
 */
package dev.welvotra.leashall.custom;

import static dev.welvotra.leashall.NeoForgeConsole.heldBy;
import static dev.welvotra.leashall.NeoForgeConsole.leads;
import static dev.welvotra.leashall.NeoForgeConsole.particles;
import static dev.welvotra.leashall.NeoForgeConsole.show;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvotra.leashall.NeoForgeConsole;

import java.nio.file.Path;

import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

// The NeoForge mod client's ropes and clicks, and the rope particles, under a client start: the mod client Mo
// and a plain player Pl.
class NeoForgeClientJobsTest {
    @TempDir
    Path serverDir;
    Game game;

    @BeforeEach
    void start() throws Exception {
        game = NeoForgeConsole.start(serverDir, Dist.CLIENT);
        run("join Mo 0 64 0 mod", "join Pl 3 64 0", "give Mo lead 5", "give Pl lead 5",
                "summon oak_boat B 4 64 4", "summon oak_boat B2 -4 64 4");
    }

    @Test
    void modClientDrawsARopePerCustomLeashAndDropsItWithTheNextSnapshotAfterADetach() {
        // Each use with a lead in hand ties the boat to that player, and ten ticks let the next
        // snapshot reach Mo.
        run("use Pl B", "use Mo B2", "tick 10");
        String frame = run("frame");
        assertTrue(frame.contains(rope("B", "Pl")), frame);
        assertTrue(frame.contains(rope("B2", "Mo")), frame);
        assertTrue(frame.endsWith("ropes: 2"), frame);

        // With Pl's inventory cleared, using B again takes the leash off, and the rope is gone
        // only after the following ten ticks.
        run("clear Pl", "use Pl B", "tick 10");
        frame = run("frame");
        assertFalse(frame.contains("rope from " + anchor("B")), frame);
        assertTrue(frame.contains(rope("B2", "Mo")), frame);
        assertTrue(frame.endsWith("ropes: 1"), frame);
    }

    @Test
    void plainPlayersWithin48BlocksGetRopeParticlesEvery10TicksAndTheModClientNone() {
        run("join Near 40 64 0", "join Far 60 64 0", "use Pl B", "use Mo B2", "tick 9");
        // Nine ticks send nothing; the tenth sends the first batch, and ten more double the count.
        assertEquals(0, particles(game, "Pl"));
        run("tick");
        int perSnapshot = particles(game, "Pl");
        assertTrue(perSnapshot > 0);
        assertTrue(particles(game, "Near") > 0);
        run("tick 10");
        assertEquals(2 * perSnapshot, particles(game, "Pl"));
        // Far at x 60 gets nothing, while Near at x 40 still received particles.
        assertEquals(0, particles(game, "Far"));
        // Mo draws ropes itself and is sent no particles, even for the boat it holds.
        assertEquals(0, particles(game, "Mo"));
    }

    @Test
    void modClientClickOnACustomTargetIsAnsweredSuccessAndPerformedByTheServerOnly() {
        assertEquals("Mo used B: SUCCESS", run("use Mo B"));
        assertTrue(show(game, "B").contains(heldBy("Mo")));
        // One of Mo's five leads is used, so the click took effect a single time.
        assertEquals(4, leads(game, "Mo"));
    }

    private String rope(String target, String holder) {
        // Builds the text the frame prints for one rope, from the target's anchor to the holder's.
        return "rope from " + anchor(target) + " to " + anchor(holder);
    }

    // where a rope meets a boat or player: half its height up
    private String anchor(String name) {
        Entity entity = game.entity(name);
        return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0).toString();
    }

    private String run(String... lines) {
        return NeoForgeConsole.run(game, lines);
    }
}

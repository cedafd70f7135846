/*
 * Unit-checks both repeat filters without a running game. The send gate is fed raw argument
 * values. The cache is fed a server player, two cows and a level whose game time the test sets by
 * hand, so the order of time changes and calls decides each expected answer.
 */
package dev.welvotra.leashall.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;

import org.junit.jupiter.api.Test;

// The two repeat filters: the mod client's send gate (one send per tick, target, hand and sneak state) and
// the server's record of the last custom handling (FabricInteractionCache).
class FabricInteractionGatesTest {
    /**
     * One level is shared by the player and both cows; the test sets the time on it.
     */
    private final ServerLevel level = new MinecraftServer(Path.of("world"), Path.of(".")).overworld();

    @Test
    void sendGateLetsOnlyTheFirstOfIdenticalClicksInOneTickThrough() {
        FabricInteractSendGate gate = new FabricInteractSendGate();

        assertTrue(gate.shouldSend(5, 1, InteractionHand.MAIN_HAND, false));
        // The first identical call passes and the repeat is refused. Each later call differs from
        // the one before it in exactly one argument, and each passes.
        assertFalse(gate.shouldSend(5, 1, InteractionHand.MAIN_HAND, false));
        assertTrue(gate.shouldSend(5, 2, InteractionHand.MAIN_HAND, false));
        assertTrue(gate.shouldSend(5, 2, InteractionHand.OFF_HAND, false));
        assertTrue(gate.shouldSend(5, 2, InteractionHand.OFF_HAND, true));
        assertTrue(gate.shouldSend(6, 2, InteractionHand.OFF_HAND, true));
    }

    @Test
    void cacheSkipsARepeatOnTheSameTargetWithinATickAndSuppressesFollowUpsUntilForgotten() {
        ServerPlayer player = new ServerPlayer(level, "Alex");
        Entity target = EntityTypes.COW.create(level);
        Entity other = EntityTypes.COW.create(level);
        level.setGameTime(5);
        FabricInteractionCache.rememberCustomHandled(player, target);

        level.setGameTime(6);
        // One tick after the handling (5 to 6), the same target is skipped but another target is
        // not.
        assertTrue(FabricInteractionCache.shouldSkipDuplicateCustom(player, target));
        assertFalse(FabricInteractionCache.shouldSkipDuplicateCustom(player, other));
        player.setShiftKeyDown(true);
        // Sneaking makes the click no longer a duplicate, yet follow-ups on the handled target are
        // still suppressed.
        assertFalse(FabricInteractionCache.shouldSkipDuplicateCustom(player, target));
        assertTrue(FabricInteractionCache.shouldSuppressFollowUp(player, target));
        assertFalse(FabricInteractionCache.shouldSuppressFollowUp(player, other));

        level.setGameTime(7);
        player.setShiftKeyDown(false);
        // At time 7, two ticks after the handling, both checks return false.
        assertFalse(FabricInteractionCache.shouldSkipDuplicateCustom(player, target));
        assertFalse(FabricInteractionCache.shouldSuppressFollowUp(player, target));

        level.setGameTime(5);
        // The time is set back to 5, where the record would match again; forget clears it, so both
        // checks return false.
        FabricInteractionCache.forget(player);
        assertFalse(FabricInteractionCache.shouldSkipDuplicateCustom(player, target));
        assertFalse(FabricInteractionCache.shouldSuppressFollowUp(player, target));
    }
}

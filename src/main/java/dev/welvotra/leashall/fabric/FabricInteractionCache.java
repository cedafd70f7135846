/*
 * Remembers, per player UUID, the game tick, target entity id and sneak state of the last
 * interaction that custom leash logic handled, so a repeat event in the next tick can be
 * recognised. rememberCustomHandled records that snapshot, the two should-methods compare the
 * current tick and target against it, and forget drops it. The map is concurrent and holds at most
 * one snapshot per player.
 */
package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.EntityAccess;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.experimental.UtilityClass;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

@UtilityClass
public final class FabricInteractionCache {
    private static final Map<UUID, InteractionSnapshot> LAST_CUSTOM_INTERACTIONS = new ConcurrentHashMap<>();
    /**
     * Matches when the stored snapshot is at most one tick old, names the same entity id and has
     * the same sneak state. For example, a snapshot from tick 100 still matches at tick 101, but
     * not at tick 102.
     */
    public static boolean shouldSkipDuplicateCustom(ServerPlayer player, Entity target) {
        InteractionSnapshot previous = LAST_CUSTOM_INTERACTIONS.get(player.getUUID());

        return previous != null
                && getGameTime(player) - previous.gameTime() <= 1L
                && previous.targetId() == target.getId()
                && previous.shiftDown() == player.isShiftKeyDown();
    }

    /**
     * Uses the same one-tick window and target check as shouldSkipDuplicateCustom but ignores
     * sneak state, so a follow-up with a different shift state is still suppressed.
     */
    public static boolean shouldSuppressFollowUp(ServerPlayer player, Entity target) {
        InteractionSnapshot previous = LAST_CUSTOM_INTERACTIONS.get(player.getUUID());

        return previous != null
                && getGameTime(player) - previous.gameTime() <= 1L
                && previous.targetId() == target.getId();
    }

    /**
     * Replaces any earlier snapshot for this player.
     */
    public static void rememberCustomHandled(ServerPlayer player, Entity target) {
        LAST_CUSTOM_INTERACTIONS.put(player.getUUID(), new InteractionSnapshot(
                getGameTime(player),
                target.getId(),
                player.isShiftKeyDown()
        ));
    }

    public static void forget(ServerPlayer player) {
        LAST_CUSTOM_INTERACTIONS.remove(player.getUUID());
    }

    private static long getGameTime(ServerPlayer player) {
        return EntityAccess.getLevel(player).getGameTime();
    }

}

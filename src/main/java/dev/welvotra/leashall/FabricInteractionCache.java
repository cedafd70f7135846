/*
 * Remembers, per player UUID, the last custom interaction the server handled: its game time, the
 * target's method_5628 id and the player's method_5715 flag. The two checks compare a new
 * interaction against that snapshot within a one-tick window, so a second event for the same
 * target can be recognised. forget drops the entry, and the map is a ConcurrentHashMap.
 */
package dev.welvotra.leashall;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_3222;

public final class FabricInteractionCache {
    private static final Map<UUID, InteractionSnapshot> LAST_CUSTOM_INTERACTIONS = new ConcurrentHashMap<>();

    private FabricInteractionCache() {
    }

    /**
     * True when the stored time is at most 1 behind the current one (stored 100 with now 101
     * passes, now 102 fails), the target id matches, and the method_5715 state is unchanged.
     */
    public static boolean shouldSkipDuplicateCustom(class_3222 player, class_1297 target, class_1268 hand) {
        InteractionSnapshot previous = LAST_CUSTOM_INTERACTIONS.get(player.method_5667());
        return previous != null
            && FabricEntityCompat.getGameTime(player) - previous.gameTime <= 1L
            && previous.targetId == target.method_5628()
            && previous.shiftDown == player.method_5715();
    }

    /**
     * Looser than shouldSkipDuplicateCustom: it ignores the method_5715 state and matches only on
     * the target id and the one-tick window.
     */
    public static boolean shouldSuppressFollowUp(class_3222 player, class_1297 target) {
        InteractionSnapshot previous = LAST_CUSTOM_INTERACTIONS.get(player.method_5667());
        return previous != null
            && FabricEntityCompat.getGameTime(player) - previous.gameTime <= 1L
            && previous.targetId == target.method_5628();
    }

    public static void rememberCustomHandled(class_3222 player, class_1297 target, class_1268 hand) {
        LAST_CUSTOM_INTERACTIONS.put(
            player.method_5667(),
            new InteractionSnapshot(FabricEntityCompat.getGameTime(player), target.method_5628(), player.method_5715())
        );
    }

    public static void forget(class_3222 player) {
        LAST_CUSTOM_INTERACTIONS.remove(player.method_5667());
    }

    private record InteractionSnapshot(long gameTime, int targetId, boolean shiftDown) {
    }
}

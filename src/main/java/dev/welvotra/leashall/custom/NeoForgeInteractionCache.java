package dev.welvotra.leashall.custom;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Remembers the entity click that LeashAll handled for each player's main hand. A client that did not see that
 * click as handled sends the same click with its off hand in the same tick, which must not undo it.
 */
public final class NeoForgeInteractionCache {
    /**
     * One entry per player, holding only the latest handled main-hand click as (game time, target
     * id). It is overwritten by each such click and never removed in this class.
     */
    private static final Map<UUID, Pair<Long, Integer>> LAST_MAIN_HAND_CLICKS = new ConcurrentHashMap<>();

    private NeoForgeInteractionCache() {
    }

    /**
     * Runs {@code handler} for the click, unless the click repeats with the off hand a main-hand click on the same
     * target that was handled in the same tick: that repeat counts as handled without running it. Remembers a handled
     * main-hand click.
     */
    public static boolean handleOnce(Player player, Entity target, InteractionHand hand, BooleanSupplier handler) {
        // A repeat skips the handler and counts as handled. Otherwise a false from the handler
        // ends here, and nothing is recorded.
        if (!isOffHandRepeat(player, target, hand) && !handler.getAsBoolean()) {
            return false;
        }

        if (hand == InteractionHand.MAIN_HAND) {
            LAST_MAIN_HAND_CLICKS.put(player.getUUID(), getClick(player, target));
        }
        return true;
    }

    private static boolean isOffHandRepeat(Player player, Entity target, InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND && getClick(player, target).equals(LAST_MAIN_HAND_CLICKS.get(player.getUUID()));
    }

    private static Pair<Long, Integer> getClick(Player player, Entity target) {
        // The same tick and the same entity id make equal pairs, so the same click one tick later
        // no longer matches.
        return Pair.of(player.level().getGameTime(), target.getId());
    }
}

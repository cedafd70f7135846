package dev.welvotra.leashall.fabric;

/**
 * Short-lived cache entry recording an interaction that was already observed.
 *
 * @param gameTime   game tick the interaction was observed on
 * @param targetId   id of the entity that was interacted with
 * @param shiftDown  whether the player was sneaking
 */
public record InteractionSnapshot(
        long gameTime,
        int targetId,
        boolean shiftDown
) {
}

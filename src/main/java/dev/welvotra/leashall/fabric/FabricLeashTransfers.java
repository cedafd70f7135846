package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.custom.CustomLeashTargets;

import lombok.experimental.UtilityClass;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;

/**
 * Platform mechanism for transferring leash holders from one entity to another.
 * Implements the transfer operation for Fabric.
 * <p>
 * These methods perform the actual entity-to-entity transfers; the caller
 * determines when transfers should happen.
 * </p>
 */
@UtilityClass
public class FabricLeashTransfers {
    /**
     * Transfers all leashes held by a player to a target entity.
     * This includes leashes on vanilla mobs and custom attachment-based leashes.
     *
     * @param level  The server level for entity iteration
     * @param player The player whose leashes should be transferred
     * @param target The entity to become the new leash holder
     * @return Number of leashes successfully transferred
     */
    public static int movePlayerLeashesToTarget(ServerLevel level, ServerPlayer player, Entity target) {
        int moved = 0;
        // Every loaded entity in the level is scanned, so the cost grows with entity count rather
        // than with the number of leashes.
        for (Entity entity : level.getAllEntities()) {
            // The target may itself be a mob on this player's leash; skipping it keeps it from
            // being leashed to itself.
            if (entity == target)
                continue;
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == player) {
                mob.setLeashedTo(target, true);
                // setLeashedTo can leave the holder unchanged, so a leash is counted only after
                // the new holder is confirmed.
                if (mob.getLeashHolder() == target) {
                    moved++;
                }
                continue;
            }
            // Custom leash attachment
            if (CustomLeashTargets.isSupportedTarget(entity)) {
                if (FabricCustomLeashData.isHeldByEntity(entity, player)) {
                    FabricCustomLeashData.leashToEntity(entity, target);
                    // Success is read back through the leash graph, so only a leash that actually
                    // attached to the target is counted.
                    if (FabricLeashGraph.isHeldBy(target, entity)) {
                        moved++;
                    }
                }
            }
        }
        return moved;
    }

    /**
     * Transfers all leashes from one holder to a player.
     * <p>
     * After transferring, if the original holder was a fence knot and no leashes
     * remain, the holder entity is removed from the world.
     * </p>
     *
     * @param level  The server level for entity iteration
     * @param holder The current leash holder
     * @param player The new leash holder
     * @return Number of leashes successfully transferred
     */
    public static int moveLeashesFromHolderToPlayer(ServerLevel level, Entity holder, ServerPlayer player) {
        int moved = 0;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == holder) {
                mob.setLeashedTo(player, true);
                if (mob.getLeashHolder() == player) {
                    moved++;
                }
                continue;
            }
            // Custom leash attachment
            if (CustomLeashTargets.isSupportedTarget(entity)) {
                // Custom leashes are found through the graph, so knot holders match the same way
                // as entity holders.
                if (FabricLeashGraph.isHeldBy(holder, entity)) {
                    FabricCustomLeashData.leashToEntity(entity, player);
                    if (FabricCustomLeashData.isHeldByEntity(entity, player)) {
                        moved++;
                    }
                }
            }
        }
        // A knot is removed only if something moved off it and nothing is tied to it now; a knot
        // whose leashes all refused to move stays.
        if (moved > 0 && holder instanceof LeashFenceKnotEntity knot
                && !FabricLeashGraph.hasAnyLeashesTo(level, knot)) {
            knot.discard();
        }
        return moved;
    }
}

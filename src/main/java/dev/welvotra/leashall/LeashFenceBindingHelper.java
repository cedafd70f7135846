/*
 * Moves the player's leashed mobs near a fence onto a knot at that fence. A knot is reused if
 * present, or created only when the first eligible mob is found. Only mobs whose holder really
 * became the knot are counted. If any were bound, a block-attach game event fires; otherwise a
 * knot left with no mobs is discarded.
 */
package dev.welvotra.leashall;

import dev.welvotra.leashall.fence.FenceKnots;
import dev.welvotra.leashall.fence.LeashReachConstants;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class LeashFenceBindingHelper {

    private static final double MAX_FENCE_ATTACH_DISTANCE = 12.0;

    private LeashFenceBindingHelper() {
    }

    public static int bindPlayerLeashesToFence(Player player, Level level, BlockPos fencePos) {
        LeashFenceKnotEntity knot = FenceKnots.findKnot(level, fencePos);
        // Candidates come from a cube of side LEASH_SEARCH_BOX_SIZE centred on the fence block;
        // canAttachToFence narrows them by distance.
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class, AABB.ofSize(Vec3.atCenterOf(fencePos), LeashReachConstants.LEASH_SEARCH_BOX_SIZE, LeashReachConstants.LEASH_SEARCH_BOX_SIZE, LeashReachConstants.LEASH_SEARCH_BOX_SIZE));

        int bound = 0;
        for (Mob mob : mobs) {
            if (!mob.isLeashed() || mob.getLeashHolder() != player || !canAttachToFence(mob, knot, level, fencePos)) {
                continue;
            }

            if (knot == null) {
                // Created lazily, so a use that binds nothing does not spawn a knot from this
                // branch.
                knot = LeashFenceKnotEntity.getOrCreateKnot(level, fencePos);
                knot.playPlacementSound();
            }

            mob.setLeashedTo(knot, true);
            // The holder is checked again after setLeashedTo, so only attaches that took effect
            // are counted.
            if (mob.getLeashHolder() == knot) {
                bound++;
            }
        }

        if (bound > 0) {
            level.gameEvent(GameEvent.BLOCK_ATTACH, fencePos, GameEvent.Context.of(player));
        } else if (knot != null && !hasLeashedMobs(knot, level)) {
            knot.discard();
        }

        return bound;
    }

    private static boolean canAttachToFence(Mob mob, LeashFenceKnotEntity existingKnot, Level level, BlockPos fencePos) {
        // With no knot yet, a knot entity is built here only to measure distance; this method does
        // not add it to the level.
        Entity holder = existingKnot != null ? existingKnot : new LeashFenceKnotEntity(level, fencePos);
        if (mob == holder) {
            return false;
        }

        // Squared comparison: 12 blocks means at most 144.
        return mob.distanceToSqr(holder) <= MAX_FENCE_ATTACH_DISTANCE * MAX_FENCE_ATTACH_DISTANCE;
    }

    private static boolean hasLeashedMobs(LeashFenceKnotEntity knot, Level level) {
        for (Mob mob : level.getEntitiesOfClass(Mob.class, knot.getBoundingBox().inflate(LeashReachConstants.KNOT_SEARCH_RADIUS))) {
            if (mob.isLeashed() && mob.getLeashHolder() == knot) {
                return true;
            }
        }
        return false;
    }
}

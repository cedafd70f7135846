/*
 * Moves mobs leashed to the player onto a knot at a fence. A mob qualifies when it lies in a
 * search cube around the fence and within attach distance of it. A knot is only created when some
 * mob qualifies. When nothing moves, an existing knot with no leashed mobs left near it is
 * discarded.
 */
package dev.welvotra.leashall.fence;

import java.util.List;

import lombok.experimental.UtilityClass;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

@UtilityClass
public class LeashFenceBindingHelper {

    /**
     * Returns the number of mobs whose holder is now the knot, or zero. Example: a box size of 32
     * gives a 32-block cube centred on the fence, so mobs up to 16 blocks off per axis are
     * scanned. Only those within 12 blocks of the knot pass canAttachToFence.
     */
    public static int bindPlayerLeashesToFence(Player player, Level level, BlockPos fencePos) {
        LeashFenceKnotEntity knot = FenceKnots.findKnot(level, fencePos);

        List<Mob> leashables = level.getEntitiesOfClass(
                Mob.class,
                AABB.ofSize(Vec3.atCenterOf(fencePos), LeashReachConstants.LEASH_SEARCH_BOX_SIZE, LeashReachConstants.LEASH_SEARCH_BOX_SIZE, LeashReachConstants.LEASH_SEARCH_BOX_SIZE)
        );

        int moved = 0;
        for (Mob mob : leashables) {
            if (!mob.isLeashed()) continue;
            if (mob.getLeashHolder() != player) continue;
            if (!canAttachToFence(mob, knot, level, fencePos)) continue;

            // The knot is created on the first qualifying mob, so a use with no eligible mob
            // spawns nothing. The placement sound plays only in that case.
            if (knot == null) {
                knot = LeashFenceKnotEntity.getOrCreateKnot(level, fencePos);
                knot.playPlacementSound();
            }

            mob.setLeashedTo(knot, true);

            // A mob counts only if its holder really changed after setLeashedTo.
            if (mob.getLeashHolder() == knot) {
                moved++;
            }
        }

        if (moved > 0) {
            level.gameEvent(GameEvent.BLOCK_ATTACH, fencePos, GameEvent.Context.of(player));
            return moved;
        }

        // Reached only when nothing moved. A knot that no mob within the search radius is leashed
        // to is removed.
        if (knot != null && !hasLeashedMobs(knot, level)) {
            knot.discard();
        }

        return 0;
    }

    private static boolean canAttachToFence(Mob mob, LeashFenceKnotEntity existingKnot, Level level, BlockPos fencePos) {
        // Without an existing knot, an unspawned one at the fence serves only as the distance reference
        Entity holder = existingKnot != null ? existingKnot : new LeashFenceKnotEntity(level, fencePos);
        if (mob == holder) return false;

        double maxDistance = LeashReachConstants.MAX_FENCE_ATTACH_DISTANCE;
        // Squared distances are compared: 12 blocks becomes 144.
        return mob.distanceToSqr(holder) <= maxDistance * maxDistance;
    }

    private static boolean hasLeashedMobs(LeashFenceKnotEntity knot, Level level) {
        // Inflating by 32 extends the knot's box 32 blocks on every side.
        AABB searchBox = knot.getBoundingBox().inflate(LeashReachConstants.KNOT_SEARCH_RADIUS);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, searchBox)) {
            if (mob.isLeashed() && mob.getLeashHolder() == knot) {
                return true;
            }
        }
        return false;
    }
}

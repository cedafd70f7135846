/*
 * Moves the leashes a player holds near a fence post onto a fence knot there, covering both
 * vanilla mobs and custom-leashed entities. An existing knot is reused, and a new one is made only
 * once the first mob passes the checks. Each successful move is counted. If anything moved, a
 * block-attach game event fires. Otherwise a knot left holding nothing is discarded.
 */
package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.custom.CustomLeashTargets;
import dev.welvotra.leashall.fence.FenceKnots;
import dev.welvotra.leashall.fence.LeashReachConstants;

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
public final class FabricLeashFenceHelper {
    /**
     * Returns how many leashes moved onto the knot; zero means none.
     */
    public static int bindPlayerLeashesToFence(Player player, Level level, BlockPos fencePos) {
        LeashFenceKnotEntity knot = FenceKnots.findKnot(level, fencePos);
        double searchSize = LeashReachConstants.LEASH_SEARCH_BOX_SIZE;
        AABB searchBox = AABB.ofSize(Vec3.atCenterOf(fencePos), searchSize, searchSize, searchSize);
        List<Mob> leashables = level.getEntitiesOfClass(Mob.class, searchBox);
        int moved = 0;

        for (Mob mob : leashables) {
            // Skips unleashed mobs, mobs held by someone else, and mobs too far from the knot
            // position.
            if (!mob.isLeashed() || mob.getLeashHolder() != player || !canAttachToFence(mob, knot, level, fencePos)) {
                continue;
            }

            // The knot is created lazily and only once, on the first qualifying mob, with a
            // placement sound.
            if (knot == null) {
                knot = LeashFenceKnotEntity.getOrCreateKnot(level, fencePos);
                knot.playPlacementSound();
            }

            mob.setLeashedTo(knot, true);
            // Counts the move only if the holder really became the knot.
            if (mob.getLeashHolder() == knot) {
                moved++;
            }
        }

        // For custom targets, leashToFence performs the move and reports success; a failed move is
        // skipped and not counted.
        for (Entity entity : level.getEntities((Entity) null, searchBox, CustomLeashTargets::isSupportedTarget)) {
            if (!FabricCustomLeashData.isHeldByEntity(entity, player) || !FabricCustomLeashData.leashToFence(entity, level, fencePos)) {
                continue;
            }

            // Looks the knot up again so that a knot present after custom leashing is the one
            // checked by the cleanup below.
            if (knot == null) {
                knot = FenceKnots.findKnot(level, fencePos);
            }
            moved++;
        }

        if (moved > 0) {
            level.gameEvent(GameEvent.BLOCK_ATTACH, fencePos, GameEvent.Context.of(player));
            return moved;
        }

        // Because nothing moved, a knot is discarded only when nothing is tied to it, so a knot
        // already holding other leashes stays.
        if (knot != null && !hasLeashedMobs(knot, level)) {
            knot.discard();
        }

        return 0;
    }

    /**
     * Compares squared distance to the existing knot, or to a throwaway knot built at the fence
     * position when none exists yet, against MAX_FENCE_ATTACH_DISTANCE squared, which avoids a
     * square root.
     */
    private static boolean canAttachToFence(Mob mob, LeashFenceKnotEntity existingKnot, Level level, BlockPos fencePos) {
        Entity holder = existingKnot != null ? existingKnot : new LeashFenceKnotEntity(level, fencePos);
        if (mob == holder) {
            return false;
        }

        double maxDistance = LeashReachConstants.MAX_FENCE_ATTACH_DISTANCE;
        return mob.distanceToSqr(holder) <= maxDistance * maxDistance;
    }

    /**
     * Searches KNOT_SEARCH_RADIUS around the knot's box for a vanilla mob held by this knot, or
     * for a custom target held by the fence at the knot's position.
     */
    private static boolean hasLeashedMobs(LeashFenceKnotEntity knot, Level level) {
        AABB searchBox = knot.getBoundingBox().inflate(LeashReachConstants.KNOT_SEARCH_RADIUS);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, searchBox)) {
            if (mob.isLeashed() && mob.getLeashHolder() == knot) {
                return true;
            }
        }

        for (Entity entity : level.getEntities((Entity) null, searchBox, CustomLeashTargets::isSupportedTarget)) {
            if (FabricCustomLeashData.isHeldByFence(entity, knot.getPos())) {
                return true;
            }
        }

        return false;
    }

}

/*
 * Client-side view of custom leash state. The two holder checks forward to the shared stored data.
 * resolve turns an entity's stored holder into a HolderResolution, using only entities and knots
 * the client level already has. An entity holder is matched by UUID among the level's rendered
 * entities and must be alive. A fence holder needs the stored position to still be a fence with a
 * knot already present there, and any missing piece yields the none resolution.
 */
package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.custom.CustomHolderType;
import dev.welvotra.leashall.custom.HolderResolution;
import dev.welvotra.leashall.fence.FenceKnots;

import lombok.experimental.UtilityClass;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;

@UtilityClass
public final class FabricCustomLeashClientData {

    public static boolean isClientHeldByEntity(Entity target, Entity holder) {
        return FabricCustomLeashData.isHeldByEntity(target, holder);
    }

    public static boolean isClientHeldByFence(Entity target, BlockPos fencePos) {
        return FabricCustomLeashData.isHeldByFence(target, fencePos);
    }

    public static HolderResolution resolve(ClientLevel level, Entity entity) {
        final var holderType = FabricCustomLeashData.getHolderType(entity);

        if (holderType == CustomHolderType.NONE) {
            return HolderResolution.createAndGetNone();
        }

        if (holderType == CustomHolderType.ENTITY) {
            final var holderId = FabricCustomLeashData.getHolderUuid(entity);
            if (holderId == null) {
                return HolderResolution.createAndGetNone();
            }

            // Linear scan over the rendered entities; a holder the client has not loaded, or one
            // that is dead, resolves to none rather than to the server's not-loaded result.
            for (final var candidate : level.entitiesForRendering()) {
                if (!candidate.getUUID().equals(holderId) || !candidate.isAlive()) {
                    continue;
                }

                return HolderResolution.createAndGetForEntity(candidate);
            }

            return HolderResolution.createAndGetNone();
        }

        final var fencePos = FabricCustomLeashData.getFencePos(entity);
        if (fencePos == null || !level.getBlockState(fencePos).is(BlockTags.FENCES)) {
            return HolderResolution.createAndGetNone();
        }

        // The client only looks up an existing knot; it never creates one.
        final var knot = FenceKnots.findKnot(level, fencePos);
        if (knot == null) {
            return HolderResolution.createAndGetNone();
        }

        return HolderResolution.createAndGetForFence(knot, fencePos);
    }
}

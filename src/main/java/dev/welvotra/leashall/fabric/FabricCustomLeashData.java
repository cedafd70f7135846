/*
 * Reads and writes per-entity leash attachment records kept in FabricLeashStorage and, on the
 * server, turns them into holder resolutions. A record holds a holder type plus either the
 * holder's UUID and whether it is a player, or a fence position. The writes (leashToEntity,
 * leashToFence, clear) act only server-side and only on entities CustomLeashTargets accepts. The
 * getters treat a null entity or a missing record as unleashed, and resolve maps a record back to
 * a live entity or knot.
 */
package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.EntityAccess;
import dev.welvotra.leashall.custom.CustomHolderType;
import dev.welvotra.leashall.custom.CustomLeashTargets;
import dev.welvotra.leashall.custom.HolderResolution;
import dev.welvotra.leashall.custom.LeadDrops;
import dev.welvotra.leashall.fence.FenceKnots;
import dev.welvotra.leashall.fence.LeashReachConstants;

import java.util.UUID;

import lombok.experimental.UtilityClass;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

@UtilityClass
public final class FabricCustomLeashData {

    public static boolean isLeashed(Entity entity) {
        return getHolderType(entity) != CustomHolderType.NONE;
    }

    public static CustomHolderType getHolderType(Entity entity) {
        final var data = getDataOrNull(entity);
        return data == null ? CustomHolderType.NONE : data.holderType();
    }

    public static UUID getHolderUuid(Entity entity) {
        final var data = getDataOrNull(entity);
        return data == null ? null : data.holderUuid();
    }

    public static BlockPos getFencePos(Entity entity) {
        final var data = getDataOrNull(entity);
        return data == null ? null : data.fencePos();
    }

    /**
     * Returns true for a null entity or a missing record, so an unknown holder is treated like a
     * player and, in resolveEntityHolder, keeps the leash as not loaded.
     */
    public static boolean isHolderPlayer(Entity entity) {
        if (entity == null) {
            return true;
        }

        final var data = FabricLeashStorage.getData(entity);
        return data == null || data.holderIsPlayer();
    }

    /**
     * Does nothing for unsupported targets, self-leashing, null arguments or client-side calls;
     * callers learn whether the write happened by re-checking isHeldByEntity afterwards.
     */
    public static void leashToEntity(Entity entity, Entity holder) {
        if (entity == null || !CustomLeashTargets.isSupportedTarget(entity) || holder == null || holder == entity) {
            return;
        }

        if (EntityAccess.getLevel(entity).isClientSide()) {
            return;
        }

        FabricLeashStorage.setData(entity, new LeashAttachmentData(
            CustomHolderType.ENTITY,
            holder.getUUID(),
            null,
            holder instanceof Player
        ));
    }

    public static boolean leashToFence(Entity entity, Level level, BlockPos fencePos) {
        if (entity == null || !CustomLeashTargets.isSupportedTarget(entity) || level.isClientSide()) {
            return false;
        }

        // Distance is compared squared against the squared limit; for example, with a limit of 10
        // blocks, any squared distance up to 100 is accepted.
        final var fenceCenter = Vec3.atCenterOf(fencePos);
        final double maxDistance = LeashReachConstants.MAX_FENCE_ATTACH_DISTANCE;
        if (entity.position().distanceToSqr(fenceCenter) > maxDistance * maxDistance) {
            return false;
        }

        // The knot's existence is checked before getOrCreateKnot so the placement sound and the
        // attach game event fire only when a new knot is made.
        final boolean knotExisted = FenceKnots.findKnot(level, fencePos) != null;
        final var knot = LeashFenceKnotEntity.getOrCreateKnot(level, fencePos);
        if (!knotExisted) {
            knot.playPlacementSound();
        }

        // The position is stored immutable so a mutable BlockPos from the caller cannot change the
        // record later; holderIsPlayer is always false for fence holders.
        FabricLeashStorage.setData(entity, new LeashAttachmentData(
            CustomHolderType.FENCE,
            null,
            fencePos.immutable(),
            false
        ));

        if (!knotExisted) {
            level.gameEvent(GameEvent.BLOCK_ATTACH, fencePos, GameEvent.Context.of(entity));
        }
        return true;
    }

    /**
     * Acts only when the entity is currently leashed and on the server; interaction code passes
     * dropLead as false for players in instant-build mode.
     */
    public static void clear(Entity entity, boolean dropLead) {
        if (entity == null || !CustomLeashTargets.isSupportedTarget(entity) || !isLeashed(entity)) {
            return;
        }

        if (EntityAccess.getLevel(entity).isClientSide()) {
            return;
        }

        FabricLeashStorage.removeData(entity);
        if (dropLead) {
            LeadDrops.dropLead(entity);
        }
    }

    public static HolderResolution resolve(ServerLevel level, Entity entity) {
        final var holderType = getHolderType(entity);

        if (holderType == CustomHolderType.NONE) {
            return HolderResolution.createAndGetNone();
        }

        if (holderType == CustomHolderType.ENTITY) {
            return resolveEntityHolder(level, entity);
        }

        final var fencePos = getFencePos(entity);
        if (fencePos == null || !level.getBlockState(fencePos).is(BlockTags.FENCES)) {
            return HolderResolution.createAndGetNone();
        }

        // Unlike the client, the server recreates a missing knot while the block is still a fence,
        // so a fence leash outlives its knot entity.
        var knot = FenceKnots.findKnot(level, fencePos);
        if (knot == null) {
            knot = LeashFenceKnotEntity.getOrCreateKnot(level, fencePos);
        }
        return HolderResolution.createAndGetForFence(knot, fencePos);
    }

    public static boolean isHeldByEntity(Entity target, Entity holder) {
        return CustomLeashTargets.isSupportedTarget(target)
            && getHolderType(target) == CustomHolderType.ENTITY
            && holder != null
            && holder.getUUID().equals(getHolderUuid(target));
    }

    public static boolean isHeldByFence(Entity target, BlockPos fencePos) {
        final var attachedFencePos = getFencePos(target);
        return CustomLeashTargets.isSupportedTarget(target)
            && getHolderType(target) == CustomHolderType.FENCE
            && fencePos != null
            && fencePos.equals(attachedFencePos);
    }

    private static HolderResolution resolveEntityHolder(ServerLevel level, Entity entity) {
        final var holderUuid = getHolderUuid(entity);
        if (holderUuid == null) {
            return HolderResolution.createAndGetNone();
        }

        // Searches every server level by UUID, so a holder in another dimension is still found;
        // the first level that has it decides, and a dead holder releases the leash.
        for (final var serverLevel : level.getServer().getAllLevels()) {
            final var candidate = serverLevel.getEntity(holderUuid);
            if (candidate == null) {
                continue;
            }

            return candidate.isAlive() ? HolderResolution.createAndGetForEntity(candidate) : HolderResolution.createAndGetNone();
        }

        // A player holder that is offline keeps the leash; other missing holders release it.
        return isHolderPlayer(entity) ? HolderResolution.createAndGetHolderNotLoaded() : HolderResolution.createAndGetNone();
    }

    private static LeashAttachmentData getDataOrNull(Entity entity) {
        return entity == null ? null : FabricLeashStorage.getData(entity);
    }
}

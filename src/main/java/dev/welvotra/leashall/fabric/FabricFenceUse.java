/*
 * Decides on the server whether a fence click should take the player's leashes, then hands the
 * move to FabricLeashFenceHelper. The checks run in order: the held item, the block tag, then a
 * scan for any leash the player holds. Only after that does binding run, and its moved count
 * decides whether the click is consumed.
 */
package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.custom.CustomLeashTargets;
import dev.welvotra.leashall.fence.LeashReachConstants;

import lombok.experimental.UtilityClass;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Server-side handling for a player right-clicking a fence with an empty hand or a lead
 * while holding mob or custom leashes: those leashes are moved onto the fence.
 *
 * <p>Clicks with any other item are left alone.
 */
@UtilityClass
public final class FabricFenceUse {

    public static boolean tryBindPlayerLeashes(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult) {
        if (!stack.isEmpty() && !stack.is(Items.LEAD)) {
            return false;
        }

        final BlockPos clickedPos = hitResult.getBlockPos();
        if (!level.getBlockState(clickedPos).is(BlockTags.FENCES)) {
            return false;
        }

        if (!hasPlayerLeashes(level, player)) {
            return false;
        }

        final int moved = FabricLeashFenceHelper.bindPlayerLeashesToFence(player, level, clickedPos);
        // A count of zero means nothing was bound, so the click is reported as not handled.
        if (moved <= 0) {
            return false;
        }

        LeashAllFabric.LOGGER.debug("[Fabric Lead] moved {} player-held leashes onto fence pos={} hand={}", moved, clickedPos, hand);
        return true;
    }

    /**
     * Scans a cube of LEASH_SEARCH_BOX_SIZE centred on the player, first for vanilla mobs whose
     * leash holder is this player, then for supported custom targets held by this player; the
     * first match returns true.
     */
    private static boolean hasPlayerLeashes(Level level, ServerPlayer player) {
        final double searchSize = LeashReachConstants.LEASH_SEARCH_BOX_SIZE;
        final var searchBox = AABB.ofSize(player.position(), searchSize, searchSize, searchSize);

        for (final var mob : level.getEntitiesOfClass(Mob.class, searchBox)) {
            if (mob.isLeashed() && mob.getLeashHolder() == player) {
                return true;
            }
        }

        for (final var target : level.getEntities((Entity) null, searchBox, CustomLeashTargets::isSupportedTarget)) {
            if (FabricCustomLeashData.isHeldByEntity(target, player)) {
                return true;
            }
        }

        return false;
    }
}

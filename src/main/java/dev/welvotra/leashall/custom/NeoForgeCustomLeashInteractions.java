/*
 * Decides and carries out a player's right-click leash actions on supported targets. shouldHandle
 * is the predicate both sides use to claim an interaction. tryHandle runs only on the server and
 * tries actions in a fixed order: a sneaking transfer of all the player's vanilla and custom
 * leashes onto the target, detaching the player's own leash with an empty hand, taking over a
 * leash held by a non-player, and finally attaching a new lead. Further helpers move the player's
 * custom leashes onto a fence and check whether the player holds any leash.
 */
package dev.welvotra.leashall.custom;

import dev.welvotra.leashall.config.LeashAllSettings;
import dev.welvotra.leashall.config.NeoForgeLeashRules;
import dev.welvotra.leashall.fence.LeashReachConstants;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NeoForgeCustomLeashInteractions {
    private NeoForgeCustomLeashInteractions() {
    }

    /**
     * On the client isTransferAttempt and isTakeBackAttempt are always false, so only the detach
     * check and holding a lead can claim the interaction there.
     */
    public static boolean shouldHandle(Player player, Entity target, ItemStack heldItem, LeashAllSettings settings) {
        return NeoForgeCustomLeashData.isSupportedTarget(target)
                && (
                isTransferAttempt(player, target, heldItem, settings)
                        || isDetachAttempt(player, target, heldItem)
                        || isTakeBackAttempt(target, heldItem)
                        || heldItem.is(Items.LEAD)
        );
    }

    public static boolean tryHandle(Player player, Entity target, ItemStack heldItem, LeashAllSettings settings) {
        if (!(player.level() instanceof ServerLevel serverLevel) || !NeoForgeCustomLeashData.isSupportedTarget(target)) {
            return false;
        }

        // A transfer that moves nothing falls through to the later steps instead of ending the
        // interaction.
        if (player.isShiftKeyDown() && isTransferAttempt(player, target, heldItem, settings)) {
            int moved = movePlayerLeashesToTarget(serverLevel, player, target);
            if (moved > 0) {
                return true;
            }
        }

        if (tryDetachFromPlayer(player, target, heldItem)) {
            return true;
        }

        if (tryTakeLeashFromNonPlayerHolder(player, target, settings)) {
            return true;
        }

        if (!heldItem.is(Items.LEAD)) {
            return false;
        }

        // Clicking a target the player already holds while holding a lead consumes the interaction
        // without spending a lead.
        if (NeoForgeCustomLeashData.isHeldByEntity(target, player)) {
            return true;
        }

        // A target held by someone else is refused here; takeovers were handled earlier by
        // tryTakeLeashFromNonPlayerHolder.
        if (NeoForgeCustomLeashData.isLeashed(target)) {
            return false;
        }

        if (!NeoForgeLeashRules.canLeash(player, target, settings)) {
            return false;
        }

        NeoForgeCustomLeashData.leashToEntity(target, player);
        // Re-checked because leashToEntity reports nothing; no lead is spent if the write did not
        // take effect.
        if (!NeoForgeCustomLeashData.isHeldByEntity(target, player)) {
            return false;
        }

        // Players with instabuild, as in creative mode, keep their lead.
        if (!player.getAbilities().instabuild) {
            heldItem.shrink(1);
        }

        return true;
    }

    /**
     * Only custom leashes whose holder UUID is this player are moved; vanilla mob leashes are not.
     * Each leashToFence may still refuse an entity more than 12 blocks from the fence, so the
     * count can be lower than the number found.
     */
    public static int bindPlayerLeashesToFence(Player player, ServerLevel level, BlockPos fencePos) {
        int moved = 0;
        AABB searchBox = AABB.ofSize(Vec3.atCenterOf(fencePos), LeashReachConstants.LEASH_SEARCH_BOX_SIZE, LeashReachConstants.LEASH_SEARCH_BOX_SIZE, LeashReachConstants.LEASH_SEARCH_BOX_SIZE);
        List<Entity> entities = level.getEntities((Entity) null, searchBox, NeoForgeCustomLeashData::isSupportedTarget);
        for (Entity entity : entities) {
            if (!NeoForgeCustomLeashData.isSupportedTarget(entity) || !NeoForgeCustomLeashData.isHeldByEntity(entity, player)) {
                continue;
            }

            if (NeoForgeCustomLeashData.leashToFence(entity, level, fencePos)) {
                moved++;
            }
        }

        return moved;
    }

    /**
     * Checks both custom leashes and vanilla mob leashes, and stops at the first match.
     */
    public static boolean hasPlayerLeashes(ServerLevel level, Player player) {
        for (Entity entity : NeoForgeCustomLeashData.getAllEntitiesIncludingPlayers(level)) {
            if (NeoForgeCustomLeashData.isSupportedTarget(entity) && NeoForgeCustomLeashData.isHeldByEntity(entity, player)) {
                return true;
            }

            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == player) {
                return true;
            }
        }

        return false;
    }

    private static boolean isTransferAttempt(Player player, Entity target, ItemStack heldItem, LeashAllSettings settings) {
        // Requires a ServerLevel, so a transfer is never detected client-side.
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        return player.isShiftKeyDown()
                && player != target
                && NeoForgeLeashRules.isEntityAllowed(target, settings)
                && isLeadOrEmpty(heldItem)
                && hasPlayerLeashesExcludingTarget(serverLevel, player, target);
    }

    private static boolean isDetachAttempt(Player player, Entity target, ItemStack heldItem) {
        return heldItem.isEmpty() && NeoForgeCustomLeashData.isHeldByEntity(target, player);
    }

    private static boolean isTakeBackAttempt(Entity target, ItemStack heldItem) {
        return isLeadOrEmpty(heldItem) && isHeldByNonPlayer(target);
    }

    private static boolean isLeadOrEmpty(ItemStack heldItem) {
        return heldItem.isEmpty() || heldItem.is(Items.LEAD);
    }

    /**
     * The target is skipped so that, for example, a player whose only leash is on the target does
     * not count as having leashes to transfer.
     */
    private static boolean hasPlayerLeashesExcludingTarget(ServerLevel level, Player player, Entity target) {
        for (Entity entity : NeoForgeCustomLeashData.getAllEntitiesIncludingPlayers(level)) {
            if (entity == target) {
                continue;
            }

            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == player) {
                return true;
            }

            if (NeoForgeCustomLeashData.isSupportedTarget(entity) && NeoForgeCustomLeashData.isHeldByEntity(entity, player)) {
                return true;
            }
        }

        return false;
    }

    private static int movePlayerLeashesToTarget(ServerLevel level, Player player, Entity target) {
        int moved = 0;
        for (Entity entity : NeoForgeCustomLeashData.getAllEntitiesIncludingPlayers(level)) {
            if (entity == target) {
                continue;
            }

            // Vanilla mob leashes are re-leashed with setLeashedTo and counted only if the holder
            // really became the target.
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == player) {
                mob.setLeashedTo(target, true);
                if (mob.getLeashHolder() == target) {
                    moved++;
                }
                continue;
            }

            if (!NeoForgeCustomLeashData.isSupportedTarget(entity) || !NeoForgeCustomLeashData.isHeldByEntity(entity, player)) {
                continue;
            }

            // leashToEntity rejects unsupported holder-target pairs without reporting, so success
            // is confirmed through isHeldBy before counting.
            NeoForgeCustomLeashData.leashToEntity(entity, target);
            if (isHeldBy(target, entity)) {
                moved++;
            }
        }

        return moved;
    }

    private static boolean tryDetachFromPlayer(Player player, Entity target, ItemStack heldItem) {
        if (!isDetachAttempt(player, target, heldItem)) {
            return false;
        }

        // A lead drops only for players without instabuild; success means the tag is really gone.
        NeoForgeCustomLeashData.clear(target, !player.getAbilities().instabuild);
        return !NeoForgeCustomLeashData.isLeashed(target);
    }

    private static boolean tryTakeLeashFromNonPlayerHolder(Player player, Entity target, LeashAllSettings settings) {
        // No held-item check is made here, and no lead is consumed when the leash moves to the
        // player.
        if (!isHeldByNonPlayer(target) || !NeoForgeLeashRules.canLeash(player, target, settings)) {
            return false;
        }

        NeoForgeCustomLeashData.leashToEntity(target, player);
        return NeoForgeCustomLeashData.isHeldByEntity(target, player);
    }

    private static boolean isHeldBy(Entity holder, Entity target) {
        if (!NeoForgeCustomLeashData.isSupportedTarget(target)) {
            return false;
        }

        // Knots are matched by block position; any other holder is matched by UUID.
        if (holder instanceof LeashFenceKnotEntity knot) {
            return NeoForgeCustomLeashData.isHeldByFence(target, knot.getPos());
        }

        return NeoForgeCustomLeashData.isHeldByEntity(target, holder);
    }

    private static boolean isHeldByNonPlayer(Entity target) {
        if (!(target.level() instanceof ServerLevel serverLevel) || !NeoForgeCustomLeashData.isSupportedTarget(target)) {
            return false;
        }

        // resolve can create a fence knot as a side effect, and holderNotLoaded has type NONE, so
        // an unloaded player holder never counts as non-player.
        NeoForgeCustomLeashData.HolderResolution resolution = NeoForgeCustomLeashData.resolve(serverLevel, target);
        return resolution.holderType() != NeoForgeCustomLeashData.CustomHolderType.NONE
                && !(resolution.entityHolder() instanceof Player);
    }
}

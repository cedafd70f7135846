/*
 * Decides and performs leash actions when a player right-clicks a mob or a leash knot on the
 * server. For mobs, tryHandle tries these actions in order: a sneaking transfer of all the
 * player's other leashes onto the target, detaching the target from the player, taking the target
 * from a non-player holder, and finally leashing it with a held lead. For knots, an empty hand
 * first reclaims the player's own custom fence leash, and otherwise every leash on the knot moves
 * to the player. After each change the holder is re-read, and success is reported only when the
 * new holder is in place.
 */
package dev.welvotra.leashall.event;

import dev.welvotra.leashall.config.LeashAllSettings;
import dev.welvotra.leashall.config.NeoForgeLeashRules;
import dev.welvotra.leashall.custom.NeoForgeCustomLeashData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class NeoForgeLeashInteractions {
    private NeoForgeLeashInteractions() {
    }

    /**
     * Order matters. Suppose a player sneaks with an empty hand on a mob they already lead while
     * also leading a second mob: the transfer runs first and ties the second mob to the target
     * instead of detaching the target. If the transfer moves nothing, the later actions are still
     * tried.
     */
    static boolean tryHandle(Player player, Mob targetMob, ItemStack heldItem, LeashAllSettings settings) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        if (player.isShiftKeyDown() && isTransferAttempt(player, targetMob, heldItem, settings)) {
            int movedLeashes = movePlayerLeashesToMob(serverLevel, player, targetMob);
            if (movedLeashes > 0) {
                return true;
            }
        }

        if (tryDetachFromPlayer(player, targetMob, heldItem)) {
            return true;
        }

        if (tryTakeLeashFromNonPlayerHolder(player, targetMob, settings)) {
            return true;
        }

        return tryLeashMobToPlayer(player, targetMob, heldItem, settings);
    }

    private static boolean tryLeashMobToPlayer(Player player, Mob targetMob, ItemStack heldItem, LeashAllSettings settings) {
        if (!heldItem.is(Items.LEAD)) {
            return false;
        }

        Entity leashHolder = targetMob.getLeashHolder();
        // A mob already leashed to this player counts as handled, and no lead is spent.
        if (leashHolder == player) {
            return true;
        }

        // Only an unleashed mob that passes the rules is leashed here; a mob held by another
        // entity was already offered to tryTakeLeashFromNonPlayerHolder.
        if (leashHolder == null && NeoForgeLeashRules.canLeash(player, targetMob, settings)) {
            targetMob.setLeashedTo(player, true);
            // The holder is re-read, so a lead is consumed only when the link actually formed.
            if (targetMob.getLeashHolder() != player) {
                return false;
            }
            // Players with instabuild (creative) keep their lead.
            if (!player.getAbilities().instabuild) {
                heldItem.shrink(1);
            }
            return true;
        }

        return false;
    }

    private static boolean isTargetAllowed(Mob targetMob, LeashAllSettings settings) {
        return NeoForgeLeashRules.isEntityAllowed(targetMob, settings);
    }

    /**
     * Any held lead makes the mob interaction count as handled, even when tryHandle later does
     * nothing; NeoForgeLeashHandler then consults isVanillaLeashBlockedByPolicy to decide whether
     * to cancel.
     */
    static boolean shouldHandle(Player player, Mob targetMob, ItemStack heldItem, LeashAllSettings settings) {
        return isTransferAttempt(player, targetMob, heldItem, settings)
                || isDetachAttempt(player, targetMob, heldItem)
                || isTakeBackAttempt(heldItem, targetMob)
                || heldItem.is(Items.LEAD);
    }

    /**
     * True for a lead used on an unleashed mob that the rules reject, which the caller uses to
     * stop vanilla leashing it anyway.
     */
    static boolean isVanillaLeashBlockedByPolicy(Player player, Mob targetMob, ItemStack heldItem, LeashAllSettings settings) {
        return heldItem.is(Items.LEAD)
                && targetMob.getLeashHolder() == null
                && !NeoForgeLeashRules.canLeash(player, targetMob, settings);
    }

    public static boolean shouldHandle(Player player, LeashFenceKnotEntity knot, ItemStack heldItem) {
        if (!isLeadOrEmpty(heldItem) || !(player.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        // A knot qualifies when any vanilla or custom leash is tied to it, or when the player has
        // an empty hand and their own custom leash is held by the fence at the knot's position.
        return hasAnyLeashesTo(serverLevel, knot)
                || heldItem.isEmpty() && NeoForgeCustomLeashData.isHeldByFence(player, knot.getPos());
    }

    public static boolean tryHandle(Player player, LeashFenceKnotEntity knot, ItemStack heldItem) {
        if (!(player.level() instanceof ServerLevel serverLevel) || !shouldHandle(player, knot, heldItem)) {
            return false;
        }

        // Reclaiming the player's own custom fence leash takes priority over pulling other leashes
        // off the knot; clear receives true only when the player is not in creative mode.
        if (heldItem.isEmpty() && NeoForgeCustomLeashData.isHeldByFence(player, knot.getPos())) {
            NeoForgeCustomLeashData.clear(player, !player.getAbilities().instabuild);
            // The knot is removed only when neither vanilla nor custom leashes still hold to it.
            if (!hasAnyLeashesTo(serverLevel, knot)) {
                knot.discard();
            }
            return true;
        }

        return moveLeashesFromHolderToPlayer(serverLevel, knot, player) > 0;
    }

    private static boolean isTransferAttempt(Player player, Mob targetMob, ItemStack heldItem, LeashAllSettings settings) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        // The target must itself pass the rules, and the player must hold at least one leash other
        // than the target, so leading only the target is not a transfer.
        return player.isShiftKeyDown()
                && isTargetAllowed(targetMob, settings)
                && isLeadOrEmpty(heldItem)
                && hasPlayerLeashes(serverLevel, player, targetMob);
    }

    private static boolean isDetachAttempt(Player player, Mob targetMob, ItemStack heldItem) {
        return heldItem.isEmpty() && targetMob.getLeashHolder() == player;
    }

    private static boolean isTakeBackAttempt(ItemStack heldItem, Mob targetMob) {
        return isLeadOrEmpty(heldItem) && isHeldByNonPlayer(targetMob);
    }

    private static boolean isLeadOrEmpty(ItemStack heldItem) {
        return heldItem.isEmpty() || heldItem.is(Items.LEAD);
    }

    /**
     * Scans every entity in the level and checks both vanilla leashes and custom leash data held
     * by the player.
     */
    private static boolean hasPlayerLeashes(ServerLevel level, Player player, Mob targetMob) {
        for (Entity entity : level.getAllEntities()) {
            if (entity == targetMob) {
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

    private static int movePlayerLeashesToMob(ServerLevel level, Player player, Mob targetMob) {
        int movedLeashes = 0;
        for (Entity entity : level.getAllEntities()) {
            if (entity == targetMob) {
                continue;
            }

            // Each vanilla leash is re-tied to the target and counted only if its holder actually
            // changed; the custom branch below counts the same way.
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == player) {
                mob.setLeashedTo(targetMob, true);
                if (mob.getLeashHolder() == targetMob) {
                    movedLeashes++;
                }
                continue;
            }

            if (NeoForgeCustomLeashData.isSupportedTarget(entity) && NeoForgeCustomLeashData.isHeldByEntity(entity, player)) {
                NeoForgeCustomLeashData.leashToEntity(entity, targetMob);
                if (NeoForgeCustomLeashData.isHeldByEntity(entity, targetMob)) {
                    movedLeashes++;
                }
            }
        }
        return movedLeashes;
    }

    /**
     * Moves both vanilla and custom leashes from a holder to the player. Custom entries are
     * matched by fence position, so a holder that is not a knot passes null to isHeldByFence.
     */
    private static int moveLeashesFromHolderToPlayer(ServerLevel level, Entity holder, Player player) {
        int movedLeashes = 0;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == holder) {
                mob.setLeashedTo(player, true);
                if (mob.getLeashHolder() == player) {
                    movedLeashes++;
                }
            } else if (NeoForgeCustomLeashData.isSupportedTarget(entity)
                    && NeoForgeCustomLeashData.isHeldByFence(entity, holder instanceof LeashFenceKnotEntity knot ? knot.getPos() : null)) {
                NeoForgeCustomLeashData.leashToEntity(entity, player);
                if (NeoForgeCustomLeashData.isHeldByEntity(entity, player)) {
                    movedLeashes++;
                }
            }
        }

        // The knot is discarded only after at least one leash moved and none remain, so a move
        // that fails leaves the knot in place.
        if (movedLeashes > 0 && holder instanceof LeashFenceKnotEntity knot && !hasAnyLeashesTo(level, knot)) {
            knot.discard();
        }
        return movedLeashes;
    }

    private static boolean tryDetachFromPlayer(Player player, Mob targetMob, ItemStack heldItem) {
        if (!isDetachAttempt(player, targetMob, heldItem)) {
            return false;
        }

        // Creative players get removeLeash and others get dropLeash; success means the mob has no
        // holder afterwards.
        if (player.getAbilities().instabuild) {
            targetMob.removeLeash();
        } else {
            targetMob.dropLeash();
        }
        return targetMob.getLeashHolder() == null;
    }

    private static boolean tryTakeLeashFromNonPlayerHolder(Player player, Mob targetMob, LeashAllSettings settings) {
        if (!isHeldByNonPlayer(targetMob)) {
            return false;
        }

        // Taking a mob from a knot or another mob still requires the rules to allow this player to
        // leash it.
        if (!NeoForgeLeashRules.canLeash(player, targetMob, settings)) {
            return false;
        }

        targetMob.setLeashedTo(player, true);
        return targetMob.getLeashHolder() == player;
    }

    private static boolean isHeldByNonPlayer(Mob targetMob) {
        Entity leashHolder = targetMob.getLeashHolder();
        // A null holder and any player holder both give false, so this path never takes a mob away
        // from another player.
        return leashHolder != null && !(leashHolder instanceof Player);
    }

    /**
     * Returns true at the first vanilla mob leashed to the holder or, for knots only, the first
     * custom target tied to the knot's fence position; an empty level gives false.
     */
    private static boolean hasAnyLeashesTo(ServerLevel level, Entity holder) {
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == holder) {
                return true;
            }
            if (holder instanceof LeashFenceKnotEntity knot
                    && NeoForgeCustomLeashData.isSupportedTarget(entity)
                    && NeoForgeCustomLeashData.isHeldByFence(entity, knot.getPos())) {
                return true;
            }
        }
        return false;
    }
}

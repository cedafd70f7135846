/*
 * Decides on and carries out leash actions when a player clicks a mob or a fence knot. For mobs,
 * shouldHandle is a broad pre-check, and tryHandle tries in order: moving the player's other
 * leashes to the target while sneaking, detaching the target from the player, taking it from a
 * non-player holder, then leashing it with a held lead; the first success wins. For knots, an
 * empty hand clears the player's custom leash held at that fence, and otherwise every leash on the
 * knot moves to the player. The searches scan every entity in the level for both vanilla and
 * custom leashes.
 */
package dev.welvotra.leashall.event;

import dev.welvotra.leashall.config.ForgeLeashRules;
import dev.welvotra.leashall.config.LeashAllSettings;
import dev.welvotra.leashall.custom.ForgeCustomLeashData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ForgeLeashInteractions {
    private ForgeLeashInteractions() {
    }

    /**
     * Only a ServerLevel does anything; any other level returns false. A transfer that moves zero
     * leashes falls through to the later steps instead of returning.
     */
    static boolean tryHandle(Player player, Mob targetMob, ItemStack heldItem, LeashAllSettings settings) {
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            if (player.m_6144_() && isTransferAttempt(player, targetMob, heldItem, settings)) {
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

        return false;
    }

    private static boolean tryLeashMobToPlayer(Player player, Mob targetMob, ItemStack heldItem, LeashAllSettings settings) {
        if (!heldItem.m_150930_(Items.f_42655_)) {
            return false;
        }

        Entity leashHolder = targetMob.m_21524_();
        // A mob already held by this player counts as success, and no lead is used.
        if (leashHolder == player) {
            return true;
        }

        // A mob held by anyone else, or one the rules refuse, is left alone; taking from
        // non-player holders happens earlier in tryHandle.
        if (leashHolder != null || !ForgeLeashRules.canLeash(player, targetMob, settings)) {
            return false;
        }

        // Success is judged by reading the holder again afterwards, and only then is one lead
        // taken from the stack, unless the player's abilities flag is set.
        targetMob.m_21463_(player, true);

        if (targetMob.m_21524_() != player) {
            return false;
        }

        if (!player.m_150110_().f_35937_) {
            heldItem.m_41774_(1);
        }

        return true;
    }

    private static boolean isTargetAllowed(Mob targetMob, LeashAllSettings settings) {
        return ForgeLeashRules.isEntityAllowed(targetMob, settings);
    }

    /**
     * Broad pre-check: any held lead qualifies, so the handler cancels the client click even when
     * tryHandle later fails on the server.
     */
    static boolean shouldHandle(Player player, Mob targetMob, ItemStack heldItem, LeashAllSettings settings) {
        return isTransferAttempt(player, targetMob, heldItem, settings)
                || isDetachAttempt(player, targetMob, heldItem)
                || isTakeBackAttempt(heldItem, targetMob)
                || heldItem.m_150930_(Items.f_42655_);
    }

    /**
     * True only for a lead used on an unheld mob that ForgeLeashRules refuses; the handler uses it
     * to block vanilla leashing in that one case.
     */
    static boolean isVanillaLeashBlockedByPolicy(Player player, Mob targetMob, ItemStack heldItem, LeashAllSettings settings) {
        return heldItem.m_150930_(Items.f_42655_)
                && targetMob.m_21524_() == null
                && !ForgeLeashRules.canLeash(player, targetMob, settings);
    }

    /**
     * Returns true only on a ServerLevel, so on the client a knot click is never claimed and is
     * left to the client's own handling.
     */
    public static boolean shouldHandle(Player player, LeashFenceKnotEntity knot, ItemStack heldItem) {
        if (!isLeadOrEmpty(heldItem) || !(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }

        // True when something is still tied to the knot, or when the player has an empty hand and
        // a custom leash held at this knot's position.
        return hasAnyLeashesTo(serverLevel, knot)
                || (heldItem.m_41619_() && ForgeCustomLeashData.isHeldByFence(player, knot.m_31748_()));
    }

    public static boolean tryHandle(Player player, LeashFenceKnotEntity knot, ItemStack heldItem) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel) || !shouldHandle(player, knot, heldItem)) {
            return false;
        }

        // An empty hand with a custom leash on this fence comes before moving leashes; the flag
        // passed to clear is true unless the player's abilities flag is set, and the knot gets a
        // final call only once nothing else is tied to it.
        if (heldItem.m_41619_() && ForgeCustomLeashData.isHeldByFence(player, knot.m_31748_())) {
            ForgeCustomLeashData.clear(player, !player.m_150110_().f_35937_);
            if (!hasAnyLeashesTo(serverLevel, knot)) {
                knot.m_146870_();
            }

            return true;
        }

        // Reached with a lead in hand, or with an empty hand when the player holds no custom leash
        // here; it pulls every leash off the knot onto the player.
        return moveLeashesFromHolderToPlayer(serverLevel, knot, player) > 0;
    }

    private static boolean isTransferAttempt(Player player, Mob targetMob, ItemStack heldItem, LeashAllSettings settings) {
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            return player.m_6144_()
                    && isTargetAllowed(targetMob, settings)
                    && isLeadOrEmpty(heldItem)
                    && hasPlayerLeashes(serverLevel, player, targetMob);
        }

        return false;
    }

    private static boolean isDetachAttempt(Player player, Mob targetMob, ItemStack heldItem) {
        return heldItem.m_41619_() && targetMob.m_21524_() == player;
    }

    private static boolean isTakeBackAttempt(ItemStack heldItem, Mob targetMob) {
        return isLeadOrEmpty(heldItem) && isHeldByNonPlayer(targetMob);
    }

    private static boolean isLeadOrEmpty(ItemStack heldItem) {
        return heldItem.m_41619_() || heldItem.m_150930_(Items.f_42655_);
    }

    /**
     * Skips the target, so a sneak-click on a mob the player already holds does not count that mob
     * as a leash to transfer.
     */
    private static boolean hasPlayerLeashes(ServerLevel level, Player player, Mob targetMob) {
        for (Entity entity : level.m_8583_()) {
            if (entity == targetMob) {
                continue;
            }

            if (entity instanceof Mob mob && mob.m_21523_() && mob.m_21524_() == player) {
                return true;
            }

            if (ForgeCustomLeashData.isSupportedTarget(entity) && ForgeCustomLeashData.isHeldByEntity(entity, player)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves every player-held leash except the target's own and counts only those whose holder
     * really became the target; three held mobs where one refuses the change give 2.
     */
    private static int movePlayerLeashesToMob(ServerLevel level, Player player, Mob targetMob) {
        int movedLeashes = 0;
        for (Entity entity : level.m_8583_()) {
            if (entity == targetMob) {
                continue;
            }

            if (entity instanceof Mob mob && mob.m_21523_() && mob.m_21524_() == player) {
                mob.m_21463_(targetMob, true);
                if (mob.m_21524_() == targetMob) {
                    movedLeashes++;
                }
            } else if (ForgeCustomLeashData.isSupportedTarget(entity) && ForgeCustomLeashData.isHeldByEntity(entity, player)) {
                ForgeCustomLeashData.leashToEntity(entity, targetMob);
                if (ForgeCustomLeashData.isHeldByEntity(entity, targetMob)) {
                    movedLeashes++;
                }
            }
        }

        return movedLeashes;
    }

    private static int moveLeashesFromHolderToPlayer(ServerLevel level, Entity holder, Player player) {
        int movedLeashes = 0;
        for (Entity entity : level.m_8583_()) {
            // The else branch matches only custom leashes held at the knot's position; for a
            // holder that is not a knot, null is passed as the position.
            if (entity instanceof Mob mob && mob.m_21523_() && mob.m_21524_() == holder) {
                mob.m_21463_(player, true);
                if (mob.m_21524_() == player) {
                    movedLeashes++;
                }
            } else if (ForgeCustomLeashData.isSupportedTarget(entity)
                    && ForgeCustomLeashData.isHeldByFence(
                    entity, holder instanceof LeashFenceKnotEntity knot ? knot.m_31748_() : null)) {
                ForgeCustomLeashData.leashToEntity(entity, player);
                if (ForgeCustomLeashData.isHeldByEntity(entity, player)) {
                    movedLeashes++;
                }
            }
        }

        // Checked only after something moved, so an empty knot reached through this path is left
        // alone.
        if (movedLeashes > 0 && holder instanceof LeashFenceKnotEntity knot && !hasAnyLeashesTo(level, knot)) {
            knot.m_146870_();
        }

        return movedLeashes;
    }

    private static boolean tryDetachFromPlayer(Player player, Mob targetMob, ItemStack heldItem) {
        if (!isDetachAttempt(player, targetMob, heldItem)) {
            return false;
        }

        // The second flag is true unless the player's abilities flag is set; success needs the
        // holder to read null afterwards.
        targetMob.m_21455_(true, !player.m_150110_().f_35937_);
        return targetMob.m_21524_() == null;
    }

    private static boolean tryTakeLeashFromNonPlayerHolder(Player player, Mob targetMob, LeashAllSettings settings) {
        if (!isHeldByNonPlayer(targetMob)) {
            return false;
        }

        // Taking a mob from a non-player holder still obeys ForgeLeashRules, the same rule that
        // applies to leashing with a lead.
        if (!ForgeLeashRules.canLeash(player, targetMob, settings)) {
            return false;
        }

        targetMob.m_21463_(player, true);
        return targetMob.m_21524_() == player;
    }

    private static boolean isHeldByNonPlayer(Mob targetMob) {
        Entity leashHolder = targetMob.m_21524_();
        return leashHolder != null && !(leashHolder instanceof Player);
    }

    /**
     * Vanilla leashes match when the holder is this entity; custom leashes match only when the
     * holder is a knot and they are held at its position.
     */
    private static boolean hasAnyLeashesTo(ServerLevel level, Entity holder) {
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Mob mob && mob.m_21523_() && mob.m_21524_() == holder) {
                return true;
            }

            if (holder instanceof LeashFenceKnotEntity knot
                    && ForgeCustomLeashData.isSupportedTarget(entity)
                    && ForgeCustomLeashData.isHeldByFence(entity, knot.m_31748_())) {
                return true;
            }
        }

        return false;
    }
}

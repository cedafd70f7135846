/*
 * Server-side handling of interactions using field_8719 or an empty hand on entities and
 * class_1532 knots. shouldHandle tests whether a use qualifies, and tryHandle carries it out by
 * trying steps in a fixed order: a transfer of the player's leashes onto the target, gated on
 * method_5715(); a detach from the player; a take-over from a non-player holder; and finally a new
 * leash to the player. Targets that FabricCustomLeashData supports go through its data, while
 * other class_1308 mobs use their own leash methods. FabricLeashGraph reports who holds what, and
 * FabricLeashRules with the LeashAllConfig settings decides what is allowed. Each step re-reads
 * holder state after acting, so its result reflects what actually changed.
 */
package dev.welvotra.leashall;

import dev.welvotra.leashall.config.FabricLeashRules;
import dev.welvotra.leashall.config.LeashAllConfig;
import dev.welvotra.leashall.config.LeashAllSettings;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1532;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class LeashAllFabricInteractions {
    private LeashAllFabricInteractions() {
    }

    /**
     * Supported custom targets are checked before class_1308, so a mob that FabricCustomLeashData
     * supports never reaches the mob branch. Holding field_8719 alone returns true even when no
     * step would then apply.
     */
    public static boolean shouldHandle(class_3222 player, class_1297 target, class_1799 heldItem) {
        LeashAllSettings settings = LeashAllConfig.settings();
        if (FabricCustomLeashData.isSupportedTarget(target)) {
            return isCustomTransferAttempt(player, target, heldItem, settings)
                    || isCustomDetachAttempt(player, target, heldItem)
                    || isCustomTakeBackAttempt(target, heldItem)
                    || heldItem.method_31574(class_1802.field_8719);
        }
        if (target instanceof class_1308 targetMob) {
            return isTransferAttempt(player, targetMob, heldItem, settings)
                    || isDetachAttempt(player, targetMob, heldItem)
                    || isTakeBackAttempt(heldItem, targetMob)
                    || heldItem.method_31574(class_1802.field_8719);
        }
        return false;
    }

    /**
     * The level is cast to class_3218 without a check, so this must only be called where the
     * player's level is that type.
     */
    public static boolean shouldHandle(class_3222 player, class_1532 knot, class_1799 heldItem) {
        return isLeadOrEmpty(heldItem)
                && FabricLeashGraph.hasAnyLeashesTo((class_3218) FabricEntityCompat.getLevel(player), knot);
    }

    /**
     * Yields true only when field_8719 is held, the mob has no holder yet, and FabricLeashRules
     * refuses the leash. A mob that already has a holder is never reported as blocked here.
     */
    public static boolean isVanillaLeashBlockedByPolicy(class_3222 player, class_1308 targetMob, class_1799 heldItem) {
        return heldItem.method_31574(class_1802.field_8719)
                && targetMob.method_60952() == null
                && !FabricLeashRules.canLeash(player, targetMob, LeashAllConfig.settings());
    }

    /**
     * Returns true as soon as one step succeeds. A step that acts but changes nothing falls
     * through to the next step, so a transfer that moves zero leashes can still end in a detach or
     * take-over.
     */
    public static boolean tryHandle(class_3222 player, class_1297 target, class_1799 heldItem) {
        LeashAllSettings settings = LeashAllConfig.settings();
        if (!FabricCustomLeashData.isSupportedTarget(target)) {
            return target instanceof class_1308 targetMob && tryHandleMob(player, targetMob, heldItem, settings);
        }

        class_3218 level = (class_3218) FabricEntityCompat.getLevel(player);
        // isCustomTransferAttempt already requires method_5715(), so the first check only
        // short-circuits the entity scan.
        if (player.method_5715() && isCustomTransferAttempt(player, target, heldItem, settings)) {
            int moved = movePlayerLeashesToTarget(level, player, target);
            if (moved > 0) {
                return true;
            }
        }

        if (tryDetachCustomFromPlayer(player, target, heldItem)) {
            return true;
        }

        if (tryTakeCustomLeashFromNonPlayerHolder(player, target, settings)) {
            return true;
        }

        // Reached only when nothing else applied; it needs field_8719 in hand.
        return tryLeashCustomToPlayer(player, target, heldItem, settings);
    }

    public static boolean tryHandle(class_3222 player, class_1532 knot, class_1799 heldItem) {
        // shouldHandle is re-checked here, so a direct call still requires field_8719 or an empty
        // hand and an existing leash on the knot.
        if (!shouldHandle(player, knot, heldItem)) {
            return false;
        }

        class_3218 level = (class_3218) FabricEntityCompat.getLevel(player);
        // With an empty hand, a player who is custom-held at this knot's method_59940 position is
        // released, with the negated method_31549().field_7477 flag as clear's second argument.
        // The knot then gets method_31472 only if nothing else is still leashed to it.
        if (heldItem.method_7960() && FabricCustomLeashData.isHeldByFence(player, knot.method_59940())) {
            FabricCustomLeashData.clear(player, !player.method_31549().field_7477);
            if (!FabricLeashGraph.hasAnyLeashesTo(level, knot)) {
                knot.method_31472();
            }
            return true;
        }

        // Otherwise every leash on the knot is moved to the player, and the call counts as handled
        // only if at least one move was confirmed.
        return moveLeashesFromHolderToPlayer(level, knot, player) > 0;
    }

    private static boolean tryLeashCustomToPlayer(
            class_3222 player,
            class_1297 target,
            class_1799 heldItem,
            LeashAllSettings settings
    ) {
        if (!heldItem.method_31574(class_1802.field_8719)) {
            return false;
        }
        // A target already held by this player counts as handled and uses no further field_8719.
        if (FabricCustomLeashData.isHeldByEntity(target, player)) {
            return true;
        }
        if (!FabricCustomLeashData.isLeashed(target) && FabricLeashRules.canLeash(player, target, settings)) {
            FabricCustomLeashData.leashToEntity(target, player);
            // The lead is consumed only after confirming the leash took hold; if leashToEntity
            // left the target unheld, nothing is consumed and false is returned.
            if (!FabricCustomLeashData.isHeldByEntity(target, player)) {
                return false;
            }
            consumeLead(player, heldItem);
            return true;
        }
        return false;
    }

    private static boolean tryHandleMob(
            class_3222 player,
            class_1308 targetMob,
            class_1799 heldItem,
            LeashAllSettings settings
    ) {
        class_3218 level = (class_3218) FabricEntityCompat.getLevel(player);

        // For mobs, isTransferAttempt itself checks method_5715(), so no separate check is needed
        // before it.
        if (isTransferAttempt(player, targetMob, heldItem, settings)) {
            int movedLeashes = movePlayerLeashesToTarget(level, player, targetMob);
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

    private static boolean tryLeashMobToPlayer(
            class_3222 player,
            class_1308 targetMob,
            class_1799 heldItem,
            LeashAllSettings settings
    ) {
        if (!heldItem.method_31574(class_1802.field_8719)) {
            return false;
        }

        if (FabricLeashGraph.isHeldByPlayer(targetMob, player)) {
            return true;
        }

        // Only a mob with no holder that passes FabricLeashRules is leashed. The holder is re-read
        // after method_60964, so the item is used only when the player really became the holder.
        if (targetMob.method_60952() == null && FabricLeashRules.canLeash(player, targetMob, settings)) {
            targetMob.method_60964(player, true);
            if (targetMob.method_60952() != player) {
                return false;
            }
            consumeLead(player, heldItem);
            return true;
        }

        return false;
    }

    /**
     * Nothing is taken when method_31549().field_7477 is set; otherwise method_7934(1) is applied
     * to the held stack.
     */
    private static void consumeLead(class_3222 player, class_1799 heldItem) {
        if (!player.method_31549().field_7477) {
            heldItem.method_7934(1);
        }
    }

    private static boolean isTransferAttempt(
            class_3222 player,
            class_1308 targetMob,
            class_1799 heldItem,
            LeashAllSettings settings
    ) {
        if (FabricEntityCompat.getLevel(player) instanceof class_3218 serverLevel) {
            // All four conditions must hold, and the entity scan in hasPlayerLeashes runs last
            // because it is the costliest.
            return player.method_5715()
                    && isLeadOrEmpty(heldItem)
                    && FabricLeashRules.isEntityAllowed(targetMob, settings)
                    && FabricLeashGraph.hasPlayerLeashes(serverLevel, player, targetMob);
        }
        return false;
    }

    private static boolean isDetachAttempt(class_3222 player, class_1308 targetMob, class_1799 heldItem) {
        return heldItem.method_7960() && FabricLeashGraph.isHeldByPlayer(targetMob, player);
    }

    private static boolean isTakeBackAttempt(class_1799 heldItem, class_1308 targetMob) {
        return isLeadOrEmpty(heldItem) && FabricLeashGraph.isHeldByNonPlayer(targetMob);
    }

    private static boolean isCustomTransferAttempt(
            class_3222 player,
            class_1297 target,
            class_1799 heldItem,
            LeashAllSettings settings
    ) {
        if (FabricEntityCompat.getLevel(player) instanceof class_3218 serverLevel) {
            // player != target prevents a player, as a supported target, from having leashes
            // transferred onto themselves.
            return player.method_5715()
                    && player != target
                    && isLeadOrEmpty(heldItem)
                    && FabricLeashRules.isEntityAllowed(target, settings)
                    && FabricLeashGraph.hasPlayerLeashes(serverLevel, player, target);
        }
        return false;
    }

    private static boolean isCustomDetachAttempt(class_3222 player, class_1297 target, class_1799 heldItem) {
        return heldItem.method_7960() && FabricCustomLeashData.isHeldByEntity(target, player);
    }

    private static boolean isCustomTakeBackAttempt(class_1297 target, class_1799 heldItem) {
        return isLeadOrEmpty(heldItem) && FabricLeashGraph.isCustomHeldByNonPlayer(target);
    }

    private static boolean isLeadOrEmpty(class_1799 heldItem) {
        return heldItem.method_7960() || heldItem.method_31574(class_1802.field_8719);
    }

    /**
     * Scans every entity from method_27909 and skips the target, so it is never leashed to itself.
     * Mobs held by the player are moved with method_60964, and custom targets held by the player
     * with leashToEntity. Each move counts only if the new holder is confirmed afterwards: for
     * example, three leashes where one refuses the new holder return 2.
     */
    private static int movePlayerLeashesToTarget(class_3218 level, class_3222 player, class_1297 target) {
        int moved = 0;
        for (class_1297 entity : level.method_27909()) {
            if (entity == target) {
                continue;
            }
            if (entity instanceof class_1308 mob
                    && mob.method_60953()
                    && mob.method_60952() == player) {
                mob.method_60964(target, true);
                if (mob.method_60952() == target) {
                    moved++;
                }
            } else if (FabricCustomLeashData.isSupportedTarget(entity)
                    && FabricCustomLeashData.isHeldByEntity(entity, player)) {
                FabricCustomLeashData.leashToEntity(entity, target);
                // For custom leashes, success is checked through FabricLeashGraph.isHeldBy, with
                // the new holder passed first.
                if (FabricLeashGraph.isHeldBy(target, entity)) {
                    moved++;
                }
            }
        }
        return moved;
    }

    /**
     * Reverse of movePlayerLeashesToTarget: every leash whose holder is the given holder is moved
     * onto the player, counting only confirmed moves. Nothing is skipped in the scan.
     */
    private static int moveLeashesFromHolderToPlayer(class_3218 level, class_1297 holder, class_3222 player) {
        int moved = 0;
        for (class_1297 entity : level.method_27909()) {
            if (entity instanceof class_1308 mob
                    && mob.method_60953()
                    && mob.method_60952() == holder) {
                mob.method_60964(player, true);
                if (mob.method_60952() == player) {
                    moved++;
                }
            } else if (FabricCustomLeashData.isSupportedTarget(entity)
                    && FabricLeashGraph.isHeldBy(holder, entity)) {
                FabricCustomLeashData.leashToEntity(entity, player);
                if (FabricCustomLeashData.isHeldByEntity(entity, player)) {
                    moved++;
                }
            }
        }

        // A knot gets method_31472 once it has given up at least one leash and has none left; if
        // nothing moved, the knot is left in place.
        if (moved > 0 && holder instanceof class_1532 knot && !FabricLeashGraph.hasAnyLeashesTo(level, knot)) {
            knot.method_31472();
        }

        return moved;
    }

    private static boolean tryDetachFromPlayer(class_3222 player, class_1308 targetMob, class_1799 heldItem) {
        if (!isDetachAttempt(player, targetMob, heldItem)) {
            return false;
        }
        // Success is judged by the mob having no holder afterwards, whatever detachFromPlayer did
        // internally.
        FabricLeashCompat.detachFromPlayer(player, targetMob);
        return targetMob.method_60952() == null;
    }

    private static boolean tryTakeLeashFromNonPlayerHolder(
            class_3222 player,
            class_1308 targetMob,
            LeashAllSettings settings
    ) {
        // The held item is not inspected here and nothing is consumed, but FabricLeashRules must
        // still allow the player to hold the mob.
        if (!FabricLeashGraph.isHeldByNonPlayer(targetMob)) {
            return false;
        }
        if (!FabricLeashRules.canLeash(player, targetMob, settings)) {
            return false;
        }
        targetMob.method_60964(player, true);
        return targetMob.method_60952() == player;
    }

    private static boolean tryDetachCustomFromPlayer(class_3222 player, class_1297 target, class_1799 heldItem) {
        if (!isCustomDetachAttempt(player, target, heldItem)) {
            return false;
        }
        // The negated method_31549().field_7477 flag is passed as clear's second argument. Success
        // means the target is no longer leashed to anything.
        FabricCustomLeashData.clear(target, !player.method_31549().field_7477);
        return !FabricCustomLeashData.isLeashed(target);
    }

    private static boolean tryTakeCustomLeashFromNonPlayerHolder(
            class_3222 player,
            class_1297 target,
            LeashAllSettings settings
    ) {
        // Custom counterpart of tryTakeLeashFromNonPlayerHolder: no item is checked or used, and
        // success means the player is confirmed as the new holder.
        if (!FabricLeashGraph.isCustomHeldByNonPlayer(target)) {
            return false;
        }
        if (!FabricLeashRules.canLeash(player, target, settings)) {
            return false;
        }
        FabricCustomLeashData.leashToEntity(target, player);
        return FabricCustomLeashData.isHeldByEntity(target, player);
    }
}

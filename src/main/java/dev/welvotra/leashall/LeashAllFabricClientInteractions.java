/*
 * Client-side test of whether a use on an entity should be intercepted, built only from state the
 * client can see. It resembles LeashAllFabricInteractions.shouldHandle but makes no config or rule
 * checks. Three cases are tried in order: class_1308 mobs that FabricCustomLeashData does not
 * support, supported custom targets, and class_1532 knots; any other target yields false. The
 * helpers hasPlayerLeashes and hasAnyLeashesTo scan every entity in the client level, checking
 * both the mob's own holder and the custom leash client data.
 */
package dev.welvotra.leashall;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1532;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_638;
import net.minecraft.class_746;

public final class LeashAllFabricClientInteractions {
    private LeashAllFabricClientInteractions() {
    }

    public static boolean shouldIntercept(class_746 player, class_1297 target, class_1799 heldItem) {
        // An unsupported class_1308 is judged by its own method_60952 holder; holding field_8719
        // alone is enough to intercept it.
        if (!FabricCustomLeashData.isSupportedTarget(target) && target instanceof class_1308 targetMob) {
            return isTransferAttempt(player, targetMob, heldItem)
                    || isDetachAttempt(player, targetMob, heldItem)
                    || isTakeBackAttempt(heldItem, targetMob)
                    || heldItem.method_31574(class_1802.field_8719);
        }

        if (FabricCustomLeashData.isSupportedTarget(target)) {
            // Holding field_8719 on a supported target is always intercepted, whatever its current
            // leash state.
            if (heldItem.method_31574(class_1802.field_8719)) {
                return true;
            }
            if (FabricEntityCompat.getLevel(player) instanceof class_638 clientLevel) {
                // Because && binds tighter than ||, there are two alternatives: method_5715() with
                // field_8719 or an empty hand while the player holds some other leash, or an empty
                // hand while this target is held by the player in client data.
                return player.method_5715() && isLeadOrEmpty(heldItem) && hasPlayerLeashes(clientLevel, player, target)
                        || heldItem.method_7960() && FabricCustomLeashClientData.isClientHeldByEntity(target, player);
            }
            // Without a class_638 level the client leash data cannot be queried, so nothing is
            // intercepted.
            return false;
        }

        if (target instanceof class_1532 knot && FabricEntityCompat.getLevel(player) instanceof class_638 clientLevel) {
            // A knot is intercepted only with field_8719 or an empty hand, and only while
            // something is leashed to it.
            return isLeadOrEmpty(heldItem) && hasAnyLeashesTo(clientLevel, knot);
        }

        return false;
    }

    private static boolean isTransferAttempt(class_746 player, class_1308 targetMob, class_1799 heldItem) {
        if (FabricEntityCompat.getLevel(player) instanceof class_638 clientLevel) {
            return player.method_5715() && isLeadOrEmpty(heldItem) && hasPlayerLeashes(clientLevel, player, targetMob);
        }
        return false;
    }

    private static boolean isDetachAttempt(class_746 player, class_1308 targetMob, class_1799 heldItem) {
        return heldItem.method_7960() && isHeldByPlayer(targetMob, player);
    }

    private static boolean isTakeBackAttempt(class_1799 heldItem, class_1308 targetMob) {
        return isLeadOrEmpty(heldItem) && isHeldByNonPlayer(targetMob);
    }

    private static boolean isLeadOrEmpty(class_1799 heldItem) {
        return heldItem.method_7960() || heldItem.method_31574(class_1802.field_8719);
    }

    private static boolean hasPlayerLeashes(class_638 level, class_746 player, class_1297 targetMob) {
        for (class_1297 entity : level.method_18112()) {
            // The target itself is skipped, so a player whose only leash is on this target does
            // not count as having leashes to transfer.
            if (entity instanceof class_1308 mob
                    && mob != targetMob
                    && mob.method_60953()
                    && mob.method_60952() == player) {
                return true;
            }
            if (FabricCustomLeashData.isSupportedTarget(entity)
                    && entity != targetMob
                    && FabricCustomLeashClientData.isClientHeldByEntity(entity, player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike hasPlayerLeashes, no entity is skipped. A custom leash on a knot is matched by the
     * knot's method_59940 position against fence-held data, while any other holder is matched by
     * entity.
     */
    private static boolean hasAnyLeashesTo(class_638 level, class_1297 holder) {
        for (class_1297 entity : level.method_18112()) {
            if (entity instanceof class_1308 mob && mob.method_60953() && mob.method_60952() == holder) {
                return true;
            }
            if (FabricCustomLeashData.isSupportedTarget(entity)) {
                if (holder instanceof class_1532 knot
                        && FabricCustomLeashClientData.isClientHeldByFence(entity, knot.method_59940())) {
                    return true;
                }
                if (!(holder instanceof class_1532) && FabricCustomLeashClientData.isClientHeldByEntity(entity, holder)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isHeldByPlayer(class_1308 targetMob, class_1657 player) {
        class_1297 leashHolder = targetMob.method_60952();
        // The two method_5667() values are compared with equals rather than the entities by
        // reference, so a different object with an equal value still matches.
        return leashHolder instanceof class_1657 leashPlayer && leashPlayer.method_5667().equals(player.method_5667());
    }

    private static boolean isHeldByNonPlayer(class_1308 targetMob) {
        class_1297 leashHolder = targetMob.method_60952();
        // A null holder means the mob is unleashed, so it yields false rather than counting as
        // non-player held.
        return leashHolder != null && !(leashHolder instanceof class_1657);
    }
}

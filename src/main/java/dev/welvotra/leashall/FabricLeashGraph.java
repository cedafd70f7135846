/*
 * Answers who-holds-whom questions across both leash kinds: class_1308 mobs tied through
 * method_60952(), and supported targets tied through the custom attachment. hasPlayerLeashes and
 * hasAnyLeashesTo scan the entities from method_27909() and stop at the first match. isHeldBy
 * dispatches by holder and target type. isCustomHeldByNonPlayer goes through
 * FabricCustomLeashData.resolve, so it follows UUIDs across levels and can reach method_6932 for a
 * fence without a knot.
 */
package dev.welvotra.leashall;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1532;
import net.minecraft.class_1657;
import net.minecraft.class_3218;

public final class FabricLeashGraph {
    private FabricLeashGraph() {
    }

    /**
     * The target itself is excluded, so the result says whether the player holds anything besides
     * it.
     */
    public static boolean hasPlayerLeashes(class_3218 level, class_1657 player, class_1297 target) {
        for (class_1297 entity : level.method_27909()) {
            if (entity == target) {
                continue;
            }
            if (entity instanceof class_1308 mob && mob.method_60953() && mob.method_60952() == player) {
                return true;
            }
            if (FabricCustomLeashData.isSupportedTarget(entity) && FabricCustomLeashData.isHeldByEntity(entity, player)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasAnyLeashesTo(class_3218 level, class_1297 holder) {
        for (class_1297 entity : level.method_27909()) {
            if (entity instanceof class_1308 mob && mob.method_60953() && mob.method_60952() == holder) {
                return true;
            }
            if (FabricCustomLeashData.isSupportedTarget(entity) && isHeldBy(holder, entity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A class_1532 holder matches only custom targets on its fence position. Mobs are checked
     * through method_60952 only when they are not supported targets, so a class_1308 that is also
     * supported goes through the attachment.
     */
    public static boolean isHeldBy(class_1297 holder, class_1297 target) {
        if (holder instanceof class_1532 knot) {
            return FabricCustomLeashData.isHeldByFence(target, knot.method_59940());
        }
        if (!FabricCustomLeashData.isSupportedTarget(target) && target instanceof class_1308 mob) {
            return mob.method_60953() && mob.method_60952() == holder;
        }
        return FabricCustomLeashData.isHeldByEntity(target, holder);
    }

    /**
     * Compares by method_5667 rather than identity, so a different class_1657 object with the same
     * UUID still matches.
     */
    public static boolean isHeldByPlayer(class_1308 targetMob, class_1657 player) {
        class_1297 leashHolder = targetMob.method_60952();
        return leashHolder instanceof class_1657 leashPlayer && leashPlayer.method_5667().equals(player.method_5667());
    }

    public static boolean isHeldByNonPlayer(class_1308 targetMob) {
        class_1297 leashHolder = targetMob.method_60952();
        return leashHolder != null && !(leashHolder instanceof class_1657);
    }

    /**
     * False on non-class_3218 levels and for unsupported targets. A holderNotLoaded result also
     * gives false because its type is NONE, while a fence knot or any holder that is not a
     * class_1657 gives true.
     */
    public static boolean isCustomHeldByNonPlayer(class_1297 target) {
        if (FabricEntityCompat.getLevel(target) instanceof class_3218 serverLevel && FabricCustomLeashData.isSupportedTarget(target)) {
            FabricCustomLeashData.HolderResolution resolution = FabricCustomLeashData.resolve(serverLevel, target);
            return resolution.holderType() != FabricCustomLeashData.CustomHolderType.NONE
                && !(resolution.entityHolder() instanceof class_1657);
        }
        return false;
    }
}

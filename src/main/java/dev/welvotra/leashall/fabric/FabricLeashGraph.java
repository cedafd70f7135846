/*
 * Answers whether leash links exist between entities, treating vanilla mob leashes and custom
 * leash data alike. The two scans walk all entities of one server level and return at the first
 * match. isHeldBy chooses a fence, vanilla or custom lookup from the holder and target types. The
 * non-player checks let callers tell player-held leashes apart from leashes held by anything else.
 */
package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.EntityAccess;
import dev.welvotra.leashall.custom.CustomHolderType;
import dev.welvotra.leashall.custom.CustomLeashTargets;
import dev.welvotra.leashall.custom.HolderResolution;

import lombok.experimental.UtilityClass;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;

@UtilityClass
public final class FabricLeashGraph {
    /**
     * Ignores target itself, so this answers whether the player holds anything other than that
     * entity in this level.
     */
    public static boolean hasPlayerLeashes(ServerLevel level, Player player, Entity target) {
        for (Entity entity : level.getAllEntities()) {
            if (entity == target) {
                continue;
            }

            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == player) {
                return true;
            }

            if (CustomLeashTargets.isSupportedTarget(entity)
                    && FabricCustomLeashData.isHeldByEntity(entity, player)) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasAnyLeashesTo(ServerLevel level, Entity holder) {
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == holder) {
                return true;
            }

            if (CustomLeashTargets.isSupportedTarget(entity) && isHeldBy(holder, entity)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A knot holder is always checked through custom fence data by block position. A vanilla mob
     * that is not a supported custom target is checked through getLeashHolder. Everything else
     * falls back to custom entity data.
     */
    public static boolean isHeldBy(Entity holder, Entity target) {
        if (holder instanceof LeashFenceKnotEntity knot) {
            return FabricCustomLeashData.isHeldByFence(target, knot.getPos());
        }

        if (!CustomLeashTargets.isSupportedTarget(target) && target instanceof Mob mob) {
            return mob.isLeashed() && mob.getLeashHolder() == holder;
        }

        return FabricCustomLeashData.isHeldByEntity(target, holder);
    }

    /**
     * Compares by UUID rather than by reference, so a different player object with the same UUID
     * still matches.
     */
    public static boolean isHeldByPlayer(Mob targetMob, Player player) {
        Entity leashHolder = targetMob.getLeashHolder();
        return leashHolder instanceof Player leashPlayer && leashPlayer.getUUID().equals(player.getUUID());
    }

    /**
     * True for any holder that is not a player, such as a fence knot; false when the mob is
     * unleashed.
     */
    public static boolean isHeldByNonPlayer(Mob targetMob) {
        Entity leashHolder = targetMob.getLeashHolder();
        return leashHolder != null && !(leashHolder instanceof Player);
    }

    /**
     * Only applies on the server and to supported targets. Resolves the stored holder and returns
     * true when a holder exists that is not a player entity, for example a fence.
     */
    public static boolean isCustomHeldByNonPlayer(Entity target) {
        if (!(EntityAccess.getLevel(target) instanceof ServerLevel serverLevel)
                || !CustomLeashTargets.isSupportedTarget(target)) {
            return false;
        }

        HolderResolution resolution = FabricCustomLeashData.resolve(serverLevel, target);
        return resolution.holderType() != CustomHolderType.NONE && !(resolution.entityHolder() instanceof Player);
    }
}

/*
 * Decides whether a player may leash an entity. The entity must pass the configured filter, and
 * the player must be under the per-player leash limit. The limit counts vanilla and custom leashes
 * held by the player across every level of the server.
 */
package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.EntityAccess;
import dev.welvotra.leashall.config.LeashAllSettings;
import dev.welvotra.leashall.config.LeashEntityFilter;
import dev.welvotra.leashall.custom.CustomHolderType;
import dev.welvotra.leashall.custom.CustomLeashTargets;

import lombok.experimental.UtilityClass;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

@UtilityClass
public final class FabricLeashRules {
    public static boolean canLeash(Player player, Entity entity, LeashAllSettings settings) {
        if (!isEntityAllowed(entity, settings)) {
            return false;
        }

        return !hasReachedLeashLimit(player, entity, settings.maxLeashesPerPlayer());
    }

    public static boolean isEntityAllowed(Entity entity, LeashAllSettings settings) {
        return LeashEntityFilter.isEntityAllowed(entity, settings);
    }

    private static boolean hasReachedLeashLimit(Player player, Entity target, int max) {
        // A negative maximum means there is no limit.
        if (max < 0) {
            return false;
        }

        // Re-leashing something the player already holds never counts against the limit.
        if (target instanceof Mob targetMob && targetMob.getLeashHolder() == player) {
            return false;
        }

        if (isCustomLeashedTo(target, player)) {
            return false;
        }

        // Counting only runs for server players; any other player object is never limited.
        if (player instanceof ServerPlayer serverPlayer) {
            int count = 0;
            for (ServerLevel level : EntityAccess.getLevel(serverPlayer).getServer().getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == player) {
                        count++;
                    } else if (isCustomLeashedTo(entity, player)) {
                        count++;
                    }

                    // Stops as soon as the count reaches max. For example, with max 3 and three
                    // held leashes this returns true and blocks a fourth. With max 0 it is true
                    // once any entity is inspected.
                    if (count >= max) {
                        return true;
                    }
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Matches custom targets whose stored holder is an entity with this player's UUID, without
     * needing that holder to be loaded.
     */
    private static boolean isCustomLeashedTo(Entity entity, Player player) {
        return CustomLeashTargets.isSupportedTarget(entity)
                && FabricCustomLeashData.getHolderType(entity) == CustomHolderType.ENTITY
                && player.getUUID().equals(FabricCustomLeashData.getHolderUuid(entity));
    }

}

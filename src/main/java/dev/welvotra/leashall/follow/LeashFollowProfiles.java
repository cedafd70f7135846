/*
 * Maps entity types to follow profiles by identity comparison. Slimes and magma cubes jump, ghasts
 * and blazes are heavy fliers, and the ender dragon gets the boss profile. Six small flying or
 * swimming types are light fliers.
 */
package dev.welvotra.leashall.follow;

import lombok.experimental.UtilityClass;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;

@UtilityClass
public class LeashFollowProfiles {
    public static LeashFollowProfile getProfile(EntityType<?> type) {
        if (type == EntityTypes.SLIME || type == EntityTypes.MAGMA_CUBE) {
            return LeashFollowProfile.JUMPING;
        }
        if (type == EntityTypes.GHAST || type == EntityTypes.BLAZE) {
            return LeashFollowProfile.HEAVY_FLYING;
        }
        if (type == EntityTypes.ENDER_DRAGON) {
            return LeashFollowProfile.BOSS_HEAVY;
        }
        if (type == EntityTypes.PHANTOM
                || type == EntityTypes.BEE
                || type == EntityTypes.ALLAY
                || type == EntityTypes.BAT
                || type == EntityTypes.GLOW_SQUID
                || type == EntityTypes.SQUID) {
            return LeashFollowProfile.LIGHT_FLYING;
        }
        // Every other type yields null, which turns custom following off in LeashFollowController.
        return null;
    }
}

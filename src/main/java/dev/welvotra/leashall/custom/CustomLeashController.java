/*
 * Picks a tuning from the entity's class and passes the entity, the holder anchor and that tuning
 * to CustomLeashPhysics. The break check and the pull therefore use the same numbers for any one
 * entity.
 */
package dev.welvotra.leashall.custom;

import dev.welvotra.leashall.EntityAccess;
import dev.welvotra.leashall.follow.LeashFollowTuning;

import lombok.experimental.UtilityClass;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

// Entry point for the pulling and breaking of custom leashes on a held player, boat, minecart or dragon.
@UtilityClass
public class CustomLeashController {

    public static boolean shouldBreak(Entity leashedEntity, Vec3 holderAnchor) {
        return CustomLeashPhysics.shouldBreak(leashedEntity, holderAnchor, getTuning(leashedEntity));
    }

    public static void applyFollowPull(Entity leashedEntity, Vec3 holderAnchor) {
        CustomLeashPhysics.applyFollowPull(leashedEntity, holderAnchor, getTuning(leashedEntity), EntityAccess.isOnGround(leashedEntity));
    }

    /**
     * Order matters: players first, then boats and minecarts. Anything else gets dragon tuning or
     * null, and null makes the physics skip the pull and never break.
     */
    private static LeashFollowTuning getTuning(Entity leashedEntity) {
        if (leashedEntity instanceof Player) {
            return CustomLeashPhysics.PLAYER_TUNING;
        }

        if (LeashableVehicles.isBoatOrMinecart(leashedEntity)) {
            return CustomLeashPhysics.VEHICLE_TUNING;
        }

        return CustomLeashPhysics.getDragonTuning(leashedEntity);
    }
}

/*
 * Tells whether an entity is a boat or any minecart subclass, the vehicles that get vehicle
 * tuning.
 */
package dev.welvotra.leashall.custom;

import lombok.experimental.UtilityClass;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;

@UtilityClass
public class LeashableVehicles {

    public static boolean isBoatOrMinecart(Entity entity) {
        return entity instanceof Boat || entity instanceof AbstractMinecart;
    }
}

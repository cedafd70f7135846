package dev.welvotra.leashall.custom;

import lombok.experimental.UtilityClass;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

// The entity classes that the custom leashes may attach to.
@UtilityClass
public class CustomLeashTargets {

    public static boolean isSupportedTarget(Entity entity) {
        // The same three cases that CustomLeashController has tunings for, so an accepted target
        // always gets a non-null tuning.
        return entity instanceof Player || LeashableVehicles.isBoatOrMinecart(entity) || DragonLeashSupport.isDragon(entity);
    }
}

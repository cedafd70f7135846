/*
 * Thin facade over CustomLeashPhysics that picks a follow tuning for each kind of entity before
 * delegating break checks and per-tick movement. Anchor lookups pass straight through. The client
 * renderer uses them to place both ends of a drawn leash.
 */
package dev.welvotra.leashall.custom;

import dev.welvotra.leashall.CustomLeashPhysics;
import dev.welvotra.leashall.LeashFollowTuning;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.phys.Vec3;

public final class NeoForgeCustomLeashController {
    private NeoForgeCustomLeashController() {
    }

    public static boolean shouldBreak(Entity entity, Vec3 holderAnchor) {
        return CustomLeashPhysics.shouldBreak(entity, holderAnchor, getTuning(entity));
    }

    public static void tick(Entity entity, Vec3 holderAnchor) {
        // The entity's current ground state is passed along with the tuning on every tick.
        CustomLeashPhysics.tick(entity, holderAnchor, getTuning(entity), entity.onGround());
    }

    public static Vec3 getAnchor(Entity entity) {
        return CustomLeashPhysics.getAnchor(entity);
    }

    public static Vec3 getFenceAnchor(BlockPos fencePos) {
        return CustomLeashPhysics.getFenceAnchor(fencePos);
    }

    /**
     * Players are checked first, then boats and minecarts, which share the vehicle tuning. Every
     * other entity gets whatever getDragonTuning returns for it.
     */
    private static LeashFollowTuning getTuning(Entity entity) {
        if (entity instanceof Player) {
            return CustomLeashPhysics.PLAYER_TUNING;
        }
        if (entity instanceof Boat || entity instanceof AbstractMinecart) {
            return CustomLeashPhysics.VEHICLE_TUNING;
        }
        return CustomLeashPhysics.getDragonTuning(entity);
    }
}

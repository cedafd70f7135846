/*
 * Picks the follow tuning that suits the leashed entity and passes it, with the entity and holder
 * anchor, to the shared `CustomLeashPhysics` code. Anchor lookups for entities and fences are
 * delegated unchanged. The break check and the per-tick update choose tuning the same way, so they
 * always agree for a given entity.
 */
package dev.welvotra.leashall.custom;

import dev.welvotra.leashall.CustomLeashPhysics;
import dev.welvotra.leashall.LeashFollowTuning;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;

/**
 * Forwards custom-leash calls to {@link CustomLeashPhysics} with the tuning matching the
 * leashed entity.
 */
public final class ForgeCustomLeashController {
	private ForgeCustomLeashController() {
	}

	public static boolean shouldBreak(final Entity entity, final Vec3 holderAnchor) {
		return CustomLeashPhysics.shouldBreak(entity, holderAnchor, getTuning(entity));
	}

	public static void tick(final Entity entity, final Vec3 holderAnchor) {
		// The extra boolean argument is read from the entity itself on each tick.
		CustomLeashPhysics.tick(entity, holderAnchor, getTuning(entity), entity.m_20096_());
	}

	public static Vec3 getAnchor(final Entity entity) {
		return CustomLeashPhysics.getAnchor(entity);
	}

	public static Vec3 getFenceAnchor(final BlockPos fencePos) {
		return CustomLeashPhysics.getFenceAnchor(fencePos);
	}

	private static LeashFollowTuning getTuning(final Entity entity) {
		// Players are checked first, then boats and minecarts. Every other entity falls through to
		// `getDragonTuning`, which receives the entity so it can choose for itself.
		if (entity instanceof Player) {
			return CustomLeashPhysics.PLAYER_TUNING;
		}
		if (entity instanceof Boat || entity instanceof AbstractMinecart) {
			return CustomLeashPhysics.VEHICLE_TUNING;
		}
		return CustomLeashPhysics.getDragonTuning(entity);
	}
}

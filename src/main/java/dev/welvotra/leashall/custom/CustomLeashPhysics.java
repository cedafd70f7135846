package dev.welvotra.leashall.custom;

import dev.welvotra.leashall.McCompat;
import dev.welvotra.leashall.follow.LeashFollowTuning;
import dev.welvotra.leashall.follow.LeashPullMath;

import lombok.experimental.UtilityClass;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// Tuning and motion for the custom leashes only.
@UtilityClass
public class CustomLeashPhysics {

    // The tuning for a custom leashed player.
    public static final LeashFollowTuning PLAYER_TUNING = new LeashFollowTuning(3.0, 8.0, 16.0, 0.10, 0.16, 0.90, 0.75, 0.10);

    // The tuning for a custom leashed boat or minecart.
    public static final LeashFollowTuning VEHICLE_TUNING = new LeashFollowTuning(4.0, 9.0, 18.0, 0.08, 0.14, 0.85, 0.65, 0.04);

    // The tuning for a dragon held on a leash.
    public static final LeashFollowTuning DRAGON_TUNING = new LeashFollowTuning(12.0, 32.0, 96.0, 0.06, 0.15, 0.97, 3.0, 0.60);

    /**
     * Dragons use the averaged part centre. A dragon whose parts give none falls back to the
     * bounding-box middle like any other entity.
     */
    public static Vec3 getAnchor(Entity entity) {
        Vec3 anchor = DragonLeashSupport.getAnchor(entity);
        if (anchor != null) {
            return anchor;
        }
        // The middle of the bounding box for any other entity.
        return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
    }

    /**
     * The dragon tuning for a dragon, {@code null} for any other entity.
     */
    public static LeashFollowTuning getDragonTuning(Entity entity) {
        return DragonLeashSupport.isDragon(entity) ? DRAGON_TUNING : null;
    }

    // The point of the fence to which the rope attaches.
    public static Vec3 getFenceAnchor(BlockPos fencePos) {
        // For example, a fence at (10, 64, -3) gives (10.5, 64.7, -2.5).
        return Vec3.atCenterOf(fencePos).add(0.0, 0.2, 0.0);
    }

    // Whether the entity is pulled past the break distance and so the leash snaps.
    public static boolean shouldBreak(Entity entity, Vec3 holderAnchor, LeashFollowTuning tuning) {
        // Null tuning never breaks. The distance is taken from the entity's position, not from
        // getAnchor, and both sides are squared so no root is needed.
        return tuning != null && entity.position().distanceToSqr(holderAnchor) > tuning.breakDistance() * tuning.breakDistance();
    }

    // Pulls the entity towards the holder when taut. It does nothing when there is slack.
    public static void applyFollowPull(Entity entity, Vec3 holderAnchor, LeashFollowTuning tuning, boolean onGround) {
        // Null tuning, as for an unsupported entity, leaves the motion untouched.
        if (tuning == null || !entity.isAlive()) {
            return;
        }

        Vec3 pullVector = holderAnchor.subtract(getAnchor(entity));
        double distance = pullVector.length();
        // There is slack in the rope, so there is nothing to pull on.
        if (distance <= tuning.slackDistance() || distance <= 1.0E-4) {
            return;
        }

        // Both checks above passed, so distance exceeds 1.0E-4 and normalize never divides by a
        // length near zero.
        Vec3 direction = pullVector.normalize();
        Vec3 motion = entity.getDeltaMovement();
        double[] updated = getPull(entity, motion, direction, distance, tuning, onGround);
        // The pull result is x, y, z in that order.
        entity.setDeltaMovement(new Vec3(updated[0], updated[1], updated[2]));
        // Called after the new motion is set, so it sees the updated value.
        McCompat.syncVelocityToClients(entity);
        // Reset on every taut tick, so a pulled entity builds up no fall distance while the rope
        // holds it.
        entity.fallDistance = 0.0;
    }

    private static double[] getPull(Entity entity, Vec3 motion, Vec3 direction, double distance, LeashFollowTuning tuning, boolean onGround) {
        // Dragons get the flying pull, which takes no ground flag; every other entity gets the
        // custom pull with it.
        if (DragonLeashSupport.isDragon(entity)) {
            return LeashPullMath.computeFlyingPull(motion.x,
                                                   motion.y,
                                                   motion.z,
                                                   direction.x,
                                                   direction.y,
                                                   direction.z,
                                                   distance,
                                                   tuning);
        }
        return LeashPullMath.computeCustomLeashPull(motion.x,
                                                    motion.y,
                                                    motion.z,
                                                    direction.x,
                                                    direction.y,
                                                    direction.z,
                                                    distance,
                                                    tuning,
                                                    onGround);
    }
}

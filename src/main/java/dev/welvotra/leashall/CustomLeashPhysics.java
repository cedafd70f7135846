package dev.welvotra.leashall;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Pull and break logic for the custom leash. A null tuning disables both: no pull is applied and
 * the rope never breaks.
 */
public final class CustomLeashPhysics {

    /**
     * Tuning for entities held on a custom leash.
     */
    public static final LeashFollowTuning PLAYER_TUNING = new LeashFollowTuning(
            3.0,   // slackDistance
            8.0,   // strongPullDistance
            16.0,  // breakDistance
            0.10,  // pullStrength
            0.16,  // strongPullStrength
            0.90,  // movementDamping
            0.75,  // maxSpeed
            0.10   // verticalStrength
    );

    /**
     * Vehicle tuning: more slack, weaker pull and a lower top speed than the
     * player tuning.
     */
    public static final LeashFollowTuning VEHICLE_TUNING = new LeashFollowTuning(
            4.0,   // slackDistance
            9.0,   // strongPullDistance
            18.0,  // breakDistance
            0.08,  // pullStrength
            0.14,  // strongPullStrength
            0.85,  // movementDamping
            0.65,  // maxSpeed
            0.04   // verticalStrength
    );

    /**
     * Tuning used only for ender dragons: wide slack, long break distance and
     * near-total momentum retention.
     */
    public static final LeashFollowTuning DRAGON_TUNING = new LeashFollowTuning(
            12.0,  // slackDistance
            32.0,  // strongPullDistance
            96.0,  // breakDistance
            0.06,  // pullStrength
            0.15,  // strongPullStrength
            0.97,  // movementDamping
            3.0,   // maxSpeed
            0.6    // verticalStrength
    );

    private CustomLeashPhysics() {
    }

    /**
     * Where the rope attaches on a target: the dragon body centre for ender
     * dragons, otherwise half the bounding box height.
     */
    public static Vec3 getAnchor(Entity target) {
        // Ender dragons use the centre of their body parts rather than the
        // parent entity's position.
        Vec3 dragonAnchor = DragonLeashSupport.getAnchor(target);
        if (dragonAnchor != null)
            return dragonAnchor;

        // Non-dragon anchor is half the box height above the feet, e.g. 0.9 blocks for an entity
        // 1.8 tall.
        return target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
    }

    /**
     * Returns the dragon-specific tuning if {@code target} is an ender dragon,
     * otherwise null.
     */
    public static LeashFollowTuning getDragonTuning(Entity target) {
        return DragonLeashSupport.isDragon(target) ? DRAGON_TUNING : null;
    }

    /**
     * Rope anchor point slightly above the centre of the fence block.
     */
    public static Vec3 getFenceAnchor(BlockPos fencePos) {
        return Vec3.atCenterOf(fencePos).add(0.0, 0.2, 0.0);
    }

    /**
     * Measured from the target's feet, not from its anchor, and compared squared to skip a square
     * root (break 16 -> 256). A null tuning never breaks.
     */
    public static boolean shouldBreak(Entity target, Vec3 holderAnchor, LeashFollowTuning tuning) {
        if (tuning == null)
            return false;

        return target.position().distanceToSqr(holderAnchor) > tuning.breakDistance() * tuning.breakDistance();
    }

    /**
     * Pulls {@code target} toward {@code holderAnchor} for one tick once the
     * rope is past its slack distance, then syncs the velocity to clients.
     */
    public static void tick(Entity target, Vec3 holderAnchor, LeashFollowTuning tuning, boolean onGround) {
        if (tuning == null || !target.isAlive())
            return;

        Vec3 pullVector = holderAnchor.subtract(getAnchor(target));
        double distance = pullVector.length();

        // Inside the slack the rope is loose and motion is left untouched. The 0.0001 floor keeps
        // normalize() off a near-zero vector.
        if (distance <= tuning.slackDistance() || distance <= 0.0001)
            return;

        Vec3 direction = pullVector.normalize();
        Vec3 motion = target.getDeltaMovement();

        double[] pulled = getPull(target, motion, direction, distance, tuning, onGround);
        target.setDeltaMovement(new Vec3(pulled[0], pulled[1], pulled[2]));
        // The velocity is changed here, so it is pushed to clients for them to see the pull.
        McCompat.syncVelocityToClients(target);
        // Resetting every pulled tick keeps a hauled target from building up fall distance.
        target.fallDistance = 0.0;
    }

    private static double[] getPull(Entity target, Vec3 motion, Vec3 dir, double distance, LeashFollowTuning tuning,
            boolean onGround) {
        // Dragons use the flying pull, which scales vertical pull by verticalStrength and has no
        // ground boost. Everything else gets the custom pull with its onGround lift.
        if (DragonLeashSupport.isDragon(target)) {
            return LeashPullMath.flyingPull(motion.x, motion.y, motion.z,
                    dir.x, dir.y, dir.z, distance, tuning);
        }

        return LeashPullMath.customLeashPull(motion.x, motion.y, motion.z,
                dir.x, dir.y, dir.z, distance, tuning, onGround);
    }
}

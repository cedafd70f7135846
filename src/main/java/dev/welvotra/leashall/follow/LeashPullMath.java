/*
 * Pure velocity math for leash pulls. Each method damps the current motion and adds a pull along
 * the given direction, with a strength that depends on distance. The result is clamped to the
 * tuning's max speed and returned as a new array in x, y, z order.
 */
package dev.welvotra.leashall.follow;

import lombok.experimental.UtilityClass;

@UtilityClass
public class LeashPullMath {
    public static double[] computeFlyingPull(
            double motionX,
            double motionY,
            double motionZ,
            double directionX,
            double directionY,
            double directionZ,
            double distance,
            LeashFollowTuning tuning
    ) {
        double strength = getStrength(distance, tuning);
        double damping = tuning.movementDamping();

        // Example for LIGHT_FLYING: motion x 0.5, direction x 1, distance 10 beyond 8 gives
        // strength 0.24, so 0.5*0.75 + 0.24 = 0.615 before clamping.
        double newX = motionX * damping + directionX * strength;
        // The vertical pull is scaled again, e.g. HEAVY_FLYING far pull 0.18 * 0.85 = 0.153 per
        // unit of direction y.
        double newY = motionY * damping + (directionY * strength * tuning.verticalStrength());
        double newZ = motionZ * damping + directionZ * strength;

        return clampToLength(newX, newY, newZ, tuning.maxSpeed());
    }

    public static double[] computeJumpingPull(
            double motionX,
            double motionY,
            double motionZ,
            double horizontalDirectionX,
            double horizontalDirectionZ,
            double distance,
            LeashFollowTuning tuning,
            boolean onGround
    ) {
        double strength = getStrength(distance, tuning);
        double damping = tuning.movementDamping();
        // On the ground the hop gets verticalStrength (0.18 for JUMPING); in the air only a 0.02
        // lift is added each call.
        double yBoost = onGround ? tuning.verticalStrength() : 0.02D;

        double newX = motionX * damping + horizontalDirectionX * strength;
        double newY = motionY * damping + yBoost;
        double newZ = motionZ * damping + horizontalDirectionZ * strength;

        return clampToLength(newX, newY, newZ, tuning.maxSpeed());
    }

    /**
     * Combines the two: the full 3D pull of the flying case plus the ground-dependent vertical
     * boost of the jumping case.
     */
    public static double[] computeCustomLeashPull(
            double motionX,
            double motionY,
            double motionZ,
            double directionX,
            double directionY,
            double directionZ,
            double distance,
            LeashFollowTuning tuning,
            boolean onGround
    ) {
        double strength = getStrength(distance, tuning);
        double damping = tuning.movementDamping();
        double yBoost = onGround ? tuning.verticalStrength() : 0.02D;

        double newX = motionX * damping + directionX * strength;
        double newY = motionY * damping + directionY * strength + yBoost;
        double newZ = motionZ * damping + directionZ * strength;

        return clampToLength(newX, newY, newZ, tuning.maxSpeed());
    }

    public static double[] clampToLength(double x, double y, double z, double maxLength) {
        double length = Math.sqrt((x * x) + (y * y) + (z * z));
        // Vectors within the cap come back unchanged, and a zero vector never reaches the
        // division. Longer vectors are scaled to exactly maxLength, keeping their direction: (0.6,
        // 0.8, 0) with max 0.65 becomes (0.39, 0.52, 0).
        if (length <= maxLength) {
            return new double[]{x, y, z};
        }

        double scale = maxLength / length;
        return new double[]{x * scale, y * scale, z * scale};
    }

    private static double getStrength(double distance, LeashFollowTuning tuning) {
        // A distance exactly equal to strongPullDistance still uses the normal pull strength.
        return distance > tuning.strongPullDistance() ? tuning.strongPullStrength() : tuning.pullStrength();
    }
}

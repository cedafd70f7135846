/*
 * Per-tick velocity math for leash pulling, free of game types. Each pull scales the current
 * motion by damping, adds a push along the unit direction to the holder, stronger past
 * strongPullDistance, adds a variant-specific vertical term, and caps the speed with clamp.
 * Results come back as new three-element x, y, z arrays.
 */
package dev.welvotra.leashall;

public final class LeashPullMath {
    private LeashPullMath() {
    }

    public static double[] flyingPull(double motionX, double motionY, double motionZ,
            double dirX, double dirY, double dirZ,
            double distance, LeashFollowTuning tuning) {
        // Strict comparison: exactly at strongPullDistance the normal strength applies. For a
        // ghast at 12 blocks the strength is 0.18, so motion x 0.2 toward +x becomes 0.2 * 0.8 +
        // 0.18 = 0.34.
        double strength = distance > tuning.strongPullDistance() ? tuning.strongPullStrength() : tuning.pullStrength();
        double damping = tuning.movementDamping();
        double nextX = motionX * damping + dirX * strength;
        // Vertical push is scaled down by verticalStrength: full for light flyers (1.0), 0.85 for
        // heavy ones.
        double nextY = motionY * damping + dirY * strength * tuning.verticalStrength();
        double nextZ = motionZ * damping + dirZ * strength;
        return clamp(nextX, nextY, nextZ, tuning.maxSpeed());
    }

    public static double[] jumpingPull(double motionX, double motionY, double motionZ,
            double dirX, double dirZ,
            double distance, LeashFollowTuning tuning, boolean onGround) {
        double strength = distance > tuning.strongPullDistance() ? tuning.strongPullStrength() : tuning.pullStrength();
        double damping = tuning.movementDamping();
        // Direction is horizontal only; on the ground the Y boost is verticalStrength (0.18 for
        // jumping mobs) as a hop, in the air a small 0.02 lift.
        double verticalBoost = onGround ? tuning.verticalStrength() : 0.02;
        double nextX = motionX * damping + dirX * strength;
        double nextY = motionY * damping + verticalBoost;
        double nextZ = motionZ * damping + dirZ * strength;
        return clamp(nextX, nextY, nextZ, tuning.maxSpeed());
    }

    /**
     * Damped pull toward the anchor along the full 3D direction, plus an upward
     * boost of {@code verticalStrength} on the ground (0.02 otherwise).
     */
    public static double[] customLeashPull(double motionX, double motionY, double motionZ,
            double dirX, double dirY, double dirZ,
            double distance, LeashFollowTuning tuning, boolean onGround) {
        double strength = distance > tuning.strongPullDistance() ? tuning.strongPullStrength() : tuning.pullStrength();
        double damping = tuning.movementDamping();
        double verticalBoost = onGround ? tuning.verticalStrength() : 0.02;
        double nextX = motionX * damping + dirX * strength;
        // Unlike jumpingPull, Y gets both the directional pull and the boost.
        double nextY = motionY * damping + dirY * strength + verticalBoost;
        double nextZ = motionZ * damping + dirZ * strength;
        return clamp(nextX, nextY, nextZ, tuning.maxSpeed());
    }

    public static double[] clamp(double x, double y, double z, double maxSpeed) {
        double length = Math.sqrt(x * x + y * y + z * z);
        // Vectors at or under the cap return unchanged, and a zero vector never reaches the
        // division. Longer ones keep their direction at exactly maxSpeed: (0.6, 0.8, 0) with cap
        // 0.8 becomes (0.48, 0.64, 0).
        if (length <= maxSpeed) {
            return new double[] { x, y, z };
        }

        double scale = maxSpeed / length;
        return new double[] { x * scale, y * scale, z * scale };
    }
}

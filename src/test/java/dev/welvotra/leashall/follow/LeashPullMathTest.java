/*
 * Checks LeashPullMath.computeFlyingPull against hand-worked numbers that use two flying profiles'
 * tuning. The old motion is damped, the pull along the given direction is added with its vertical
 * part scaled, and the result is limited to the profile's top speed.
 */
package dev.welvotra.leashall.follow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class LeashPullMathTest {
    private static final double EPSILON = 1.0E-9;

    @Test
    void flyingPullDampsTheMotionAndScalesTheVerticalShare() {
        LeashFollowTuning heavy = LeashFollowController.getTuning(LeashFollowProfile.HEAVY_FLYING);

        // (0.6, 0.8, 0) is a unit direction, so the pull adds exactly 0.10 of length before the
        // vertical share shrinks its y part.
        double[] pulled = LeashPullMath.computeFlyingPull(0.2, 0.1, 0.0, 0.6, 0.8, 0.0, 5.0, heavy);

        // damping 0.80, pull 0.10, vertical share 0.85
        assertArrayEquals(new double[] {0.2 * 0.80 + 0.6 * 0.10, 0.1 * 0.80 + 0.8 * 0.10 * 0.85, 0.0}, pulled, EPSILON);
    }

    @Test
    void speedIsClampedToTheMaximumInTheSameDirection() {
        LeashFollowTuning light = LeashFollowController.getTuning(LeashFollowProfile.LIGHT_FLYING);

        // Motion (3, 4, 0) with a pull only along z: the unclamped result is about 3.75 long,
        // above 0.8, so it has to be rescaled.
        double[] pulled = LeashPullMath.computeFlyingPull(3.0, 4.0, 0.0, 0.0, 0.0, 1.0, 5.0, light);

        // unclamped (2.25, 3.0, 0.14): damping 0.75, pull 0.14; then cut to the top speed 0.8
        double scale = 0.8 / Math.sqrt(2.25 * 2.25 + 3.0 * 3.0 + 0.14 * 0.14);
        // One factor scales all three parts, so the direction stays the same and only the length
        // changes.
        assertArrayEquals(new double[] {2.25 * scale, 3.0 * scale, 0.14 * scale}, pulled, EPSILON);
    }
}

/*
 * Distances, strengths, damping and speed cap for one leash-pull behaviour.
 */
package dev.welvotra.leashall;

public record LeashFollowTuning(
        double slackDistance,
        double strongPullDistance,
        double breakDistance,
        double pullStrength,
        double strongPullStrength,
        double movementDamping,
        double maxSpeed,
        double verticalStrength) {
}

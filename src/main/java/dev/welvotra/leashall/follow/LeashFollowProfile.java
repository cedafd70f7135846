/*
 * Follow behaviour categories; each maps to one fixed tuning in LeashFollowController.
 */
package dev.welvotra.leashall.follow;

public enum LeashFollowProfile {
    LIGHT_FLYING,
    HEAVY_FLYING,
    JUMPING,
    BOSS_HEAVY
}

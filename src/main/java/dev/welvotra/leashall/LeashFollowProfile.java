/*
 * Movement categories for leashed mobs, each tied to its own tuning.
 */
package dev.welvotra.leashall;

public enum LeashFollowProfile {
    LIGHT_FLYING,
    HEAVY_FLYING,
    JUMPING,
    BOSS_HEAVY
}

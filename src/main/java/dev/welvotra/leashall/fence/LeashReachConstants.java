/*
 * Block distances for fence binding: attach reach, search cube edge, and a knot search radius
 * equal to that edge.
 */
package dev.welvotra.leashall.fence;

import lombok.experimental.UtilityClass;

@UtilityClass
public class LeashReachConstants {
    public static final double MAX_FENCE_ATTACH_DISTANCE = 12.0D;
    public static final double LEASH_SEARCH_BOX_SIZE = 32.0D;
    public static final double KNOT_SEARCH_RADIUS = LEASH_SEARCH_BOX_SIZE;
}

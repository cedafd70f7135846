/*
 * Holds the mod id, which other code uses as its resource namespace, and the mod's display name.
 */
package dev.welvotra.leashall;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class LeashAllConstants {
    public static final String MOD_ID = "leashall";
    public static final String MOD_NAME = "LeashAll";
}

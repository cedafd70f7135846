/*
 * Key names for the compound tag kept in an entity's persistent data. CustomLeashTag reads and
 * writes them, so renaming a key leaves data saved under the old name unfound.
 */
package dev.welvotra.leashall.custom;

import lombok.experimental.UtilityClass;

@UtilityClass
public class CustomLeashTagConstants {

    public static final String ROOT = "LeashAllCustomLeash";

    public static final String HOLDER_TYPE = "HolderType";

    public static final String HOLDER_UUID = "HolderUuid";

    public static final String HOLDER_IS_PLAYER = "HolderIsPlayer";

    public static final String FENCE_X = "FenceX";

    public static final String FENCE_Y = "FenceY";

    public static final String FENCE_Z = "FenceZ";

    // Four integers compose the 128-bit UUID.
    public static final int HOLDER_UUID_INT_COUNT = 4;
}

/*
 * Maps a class_1508 target to its field_7007 entity when that field is non-null; any other target,
 * or one with a null field_7007, is returned unchanged.
 */
package dev.welvotra.leashall;

import net.minecraft.class_1297;
import net.minecraft.class_1508;

public final class FabricPartTarget {
    private FabricPartTarget() {
    }

    public static class_1297 resolve(class_1297 target) {
        if (target instanceof class_1508 part && part.field_7007 != null) {
            return part.field_7007;
        }

        return target;
    }
}

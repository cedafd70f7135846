/*
 * Sends one ROPE_DUST particle (a class_2390 built from ROPE_COLOR and 0.7) at a point to a single
 * viewer through the level's method_14166. The call uses both boolean flags true, a count of 1,
 * and all four trailing doubles at 0.0.
 */
package dev.welvotra.leashall;

import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class FabricLeashParticleSender {
    private static final int ROPE_COLOR = 0x604820;
    private static final class_2390 ROPE_DUST = new class_2390(ROPE_COLOR, 0.7F);

    private FabricLeashParticleSender() {
    }

    public static void send(class_3218 level, class_3222 viewer, class_243 point) {
        level.method_14166(
            viewer,
            ROPE_DUST,
            true,
            true,
            point.field_1352,
            point.field_1351,
            point.field_1350,
            1,
            0.0D,
            0.0D,
            0.0D,
            0.0D
        );
    }
}

/*
 * Thin façade over CustomLeashPhysics that picks a LeashFollowTuning for each entity and forwards
 * break checks and per-tick movement with it; tick also passes the entity's method_24828() flag.
 * The tuning is chosen by type in a fixed order: class_1657 gets PLAYER_TUNING, class_1690 or
 * class_1688 get VEHICLE_TUNING, and everything else falls through to getDragonTuning.
 */
package dev.welvotra.leashall;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1688;
import net.minecraft.class_1690;
import net.minecraft.class_2338;
import net.minecraft.class_243;

public final class FabricCustomLeashController {
    private FabricCustomLeashController() {
    }

    public static boolean shouldBreak(class_1297 entity, class_243 holderAnchor) {
        return CustomLeashPhysics.shouldBreak(entity, holderAnchor, getTuning(entity));
    }

    public static void tick(class_1297 entity, class_243 holderAnchor) {
        CustomLeashPhysics.tick(entity, holderAnchor, getTuning(entity), entity.method_24828());
    }

    public static class_243 getAnchor(class_1297 entity) {
        return CustomLeashPhysics.getAnchor(entity);
    }

    public static class_243 getFenceAnchor(class_2338 fencePos) {
        return CustomLeashPhysics.getFenceAnchor(fencePos);
    }

    /**
     * Order matters: any entity that matches neither of the first two checks, not only dragons,
     * reaches getDragonTuning.
     */
    private static LeashFollowTuning getTuning(class_1297 entity) {
        if (entity instanceof class_1657) {
            return CustomLeashPhysics.PLAYER_TUNING;
        }
        if (entity instanceof class_1690 || entity instanceof class_1688) {
            return CustomLeashPhysics.VEHICLE_TUNING;
        }
        return CustomLeashPhysics.getDragonTuning(entity);
    }
}

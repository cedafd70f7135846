/*
 * Moves every leash a player holds onto a fence in one action. It first reattaches class_1308 mobs
 * whose method_60952() is the player to a class_1532 at fencePos, creating that knot lazily for
 * the first eligible mob. It then moves custom-attachment targets held by the player through
 * FabricCustomLeashData.leashToFence. Both passes search a class_238 from method_30048 with 32.0
 * per axis around the fence point. The number of moved leashes decides whether the event is
 * emitted or a leftover knot is discarded.
 */
package dev.welvotra.leashall;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1532;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_5712;

public final class FabricLeashFenceHelper {
    /**
     * Applied squared in canAttachToFence, so 144 is the largest allowed method_5858 value.
     */
    private static final double MAX_FENCE_ATTACH_DISTANCE = 12.0D;

    private FabricLeashFenceHelper() {
    }

    public static int bindPlayerLeashesToFence(class_1657 player, class_1937 level, class_2338 fencePos) {
        class_1532 knot = findKnot(level, fencePos);
        List<class_1308> leashables = level.method_18467(
            class_1308.class,
            class_238.method_30048(class_243.method_24953(fencePos), 32.0D, 32.0D, 32.0D)
        );

        int moved = 0;
        for (class_1308 mob : leashables) {
            // Skips mobs that fail method_60953(), are held by anyone other than this player, or
            // are out of range. Range is checked before a knot may exist, which is why
            // canAttachToFence can build a temporary class_1532.
            if (!mob.method_60953() || mob.method_60952() != player || !canAttachToFence(mob, knot, level, fencePos)) {
                continue;
            }

            if (knot == null) {
                knot = class_1532.method_6932(level, fencePos);
                knot.method_59944();
            }

            mob.method_60964(knot, true);
            // A mob counts only if its holder afterwards is the knot, so a reattachment that did
            // not take effect is not counted.
            if (mob.method_60952() == knot) {
                moved++;
            }
        }

        // A custom target counts only when leashToFence succeeds. That call may create its own
        // class_1532, which findKnot then picks up into knot.
        for (class_1297 entity : level.method_8333(null, class_238.method_30048(class_243.method_24953(fencePos), 32.0D, 32.0D, 32.0D), FabricCustomLeashData::isSupportedTarget)) {
            if (!FabricCustomLeashData.isHeldByEntity(entity, player) || !FabricCustomLeashData.leashToFence(entity, level, fencePos)) {
                continue;
            }
            if (knot == null) {
                knot = FabricCustomLeashData.findKnot(level, fencePos);
            }
            moved++;
        }

        // Any move emits class_5712.field_28172 once for the whole batch, attributed to the
        // player.
        if (moved > 0) {
            level.method_43276(class_5712.field_28172, fencePos, class_5712.class_7397.method_43285(player));
            return moved;
        }

        // Nothing moved, so a knot found or created earlier is removed via method_31472 unless
        // hasLeashedMobs still finds something tied to it.
        if (knot != null && !hasLeashedMobs(knot, level)) {
            knot.method_31472();
        }
        return 0;
    }

    private static boolean canAttachToFence(class_1308 mob, class_1532 existingKnot, class_1937 level, class_2338 fencePos) {
        // With no knot yet, a class_1532 is constructed only for the method_5858 distance check.
        class_1297 holder = existingKnot != null ? existingKnot : new class_1532(level, fencePos);
        if (mob == holder) {
            return false;
        }

        return mob.method_5858(holder) <= MAX_FENCE_ATTACH_DISTANCE * MAX_FENCE_ATTACH_DISTANCE;
    }

    private static class_1532 findKnot(class_1937 level, class_2338 fencePos) {
        int x = fencePos.method_10263();
        int y = fencePos.method_10264();
        int z = fencePos.method_10260();
        class_238 searchBox = new class_238(x - 1.0D, y - 1.0D, z - 1.0D, x + 1.0D, y + 1.0D, z + 1.0D);
        for (class_1532 knot : level.method_18467(class_1532.class, searchBox)) {
            if (knot.method_59940().equals(fencePos)) {
                return knot;
            }
        }

        return null;
    }

    /**
     * Searches the knot's method_5829() box grown by method_1014(32.0): first for class_1308 mobs
     * whose holder is this knot, then for custom targets whose stored fence position equals its
     * method_59940().
     */
    private static boolean hasLeashedMobs(class_1532 knot, class_1937 level) {
        for (class_1308 mob : level.method_18467(class_1308.class, knot.method_5829().method_1014(32.0D))) {
            if (mob.method_60953() && mob.method_60952() == knot) {
                return true;
            }
        }
        for (class_1297 entity : level.method_8333(null, knot.method_5829().method_1014(32.0D), FabricCustomLeashData::isSupportedTarget)) {
            if (FabricCustomLeashData.isHeldByFence(entity, knot.method_59940())) {
                return true;
            }
        }
        return false;
    }
}

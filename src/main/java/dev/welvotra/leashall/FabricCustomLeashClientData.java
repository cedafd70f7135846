/*
 * Client-side counterpart of FabricCustomLeashData for the given class_638 level. The two held-by
 * checks delegate straight to FabricCustomLeashData. resolve turns a target's stored leash
 * attachment into a HolderResolution using only that level: an entity holder is found by scanning
 * method_18112() for a matching UUID, and a fence holder needs an existing class_1532 at the
 * stored position.
 */
package dev.welvotra.leashall;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1532;
import net.minecraft.class_2338;
import net.minecraft.class_3481;
import net.minecraft.class_638;

public final class FabricCustomLeashClientData {
    private FabricCustomLeashClientData() {
    }

    public static boolean isClientHeldByEntity(class_1297 target, class_1297 holder) {
        return FabricCustomLeashData.isHeldByEntity(target, holder);
    }

    public static boolean isClientHeldByFence(class_1297 target, class_2338 fencePos) {
        return FabricCustomLeashData.isHeldByFence(target, fencePos);
    }

    /**
     * Unlike the server resolve, this never yields holderNotLoaded and never creates a class_1532,
     * so every failure path returns none().
     */
    public static FabricCustomLeashData.HolderResolution resolve(class_638 level, class_1297 entity) {
        FabricCustomLeashData.CustomHolderType holderType = FabricCustomLeashData.getHolderType(entity);
        if (holderType == FabricCustomLeashData.CustomHolderType.NONE) {
            return FabricCustomLeashData.HolderResolution.none();
        }
        if (holderType == FabricCustomLeashData.CustomHolderType.ENTITY) {
            UUID uuid = FabricCustomLeashData.getHolderUuid(entity);
            if (uuid == null) {
                return FabricCustomLeashData.HolderResolution.none();
            }
            // Linear scan of the entities from method_18112(). The first one with an equal
            // method_5667() that also passes method_5805() wins, so a matching candidate that
            // fails method_5805() is skipped rather than ending the search.
            for (class_1297 candidate : level.method_18112()) {
                if (candidate.method_5667().equals(uuid) && candidate.method_5805()) {
                    return FabricCustomLeashData.HolderResolution.forEntity(candidate);
                }
            }
            return FabricCustomLeashData.HolderResolution.none();
        }
        class_2338 fencePos = FabricCustomLeashData.getFencePos(entity);
        // Reached only for FENCE. The position must be stored, and its block state must pass
        // method_26164 with class_3481.field_16584, before any class_1532 is looked up.
        if (fencePos != null && level.method_8320(fencePos).method_26164(class_3481.field_16584)) {
            class_1532 knot = FabricCustomLeashData.findKnot(level, fencePos);
            return knot == null ? FabricCustomLeashData.HolderResolution.none() : FabricCustomLeashData.HolderResolution.forFence(knot, fencePos);
        }
        return FabricCustomLeashData.HolderResolution.none();
    }
}

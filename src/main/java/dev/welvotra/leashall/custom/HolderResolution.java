/*
 * The holder found for a custom leash: its kind, the holding entity, the fence position, and a
 * flag that createAndGetHolderNotLoaded sets.
 */
package dev.welvotra.leashall.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record HolderResolution(CustomHolderType holderType, Entity entityHolder, BlockPos fencePos, boolean isHolderNotLoaded) {

    public static HolderResolution createAndGetNone() {
        return new HolderResolution(CustomHolderType.NONE, null, null, false);
    }

    /**
     * Has the same NONE type as createAndGetNone, so only the flag tells the two apart.
     */
    public static HolderResolution createAndGetHolderNotLoaded() {
        return new HolderResolution(CustomHolderType.NONE, null, null, true);
    }

    public static HolderResolution createAndGetForEntity(Entity holder) {
        return new HolderResolution(CustomHolderType.ENTITY, holder, null, false);
    }

    /**
     * A fence resolution also carries an entity, but its anchor comes from the fence position
     * alone.
     */
    public static HolderResolution createAndGetForFence(Entity holder, BlockPos fencePos) {
        return new HolderResolution(CustomHolderType.FENCE, holder, fencePos, false);
    }

    public Vec3 getHolderAnchorOrNull() {
        return switch (holderType) {
            case ENTITY -> entityHolder == null ? null : CustomLeashPhysics.getAnchor(entityHolder);
            case FENCE -> fencePos == null ? null : CustomLeashPhysics.getFenceAnchor(fencePos);
            case NONE -> null;
        };
    }
}

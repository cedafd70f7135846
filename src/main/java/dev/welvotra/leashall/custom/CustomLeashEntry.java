/*
 * A leash entry as carried in a snapshot, looked up again in a level by entity id each time it is
 * used.
 */
package dev.welvotra.leashall.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record CustomLeashEntry(int entityId, CustomHolderType holderType, int holderEntityId, BlockPos fencePos) {

    public Entity getLivingTargetOrNull(Level level) {
        Entity entity = level.getEntity(entityId);
        return entity != null && entity.isAlive() ? entity : null;
    }

    /**
     * Any type other than ENTITY, including NONE, falls back to the fence position when one is
     * set, and otherwise gives null.
     */
    public Vec3 getHolderAnchorOrNull(Level level) {
        if (holderType == CustomHolderType.ENTITY) {
            Entity holder = level.getEntity(holderEntityId);
            return holder != null ? CustomLeashPhysics.getAnchor(holder) : null;
        }
        return fencePos != null ? CustomLeashPhysics.getFenceAnchor(fencePos) : null;
    }
}

/*
 * Resolves a multipart sub-entity to its parent; other entities, and parts whose parent is null,
 * are returned unchanged.
 */
package dev.welvotra.leashall;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.entity.PartEntity;

public final class NeoForgePartTarget {
    
    private NeoForgePartTarget() {
    }
    
    public static Entity resolve(Entity target) {
        if (target instanceof PartEntity<?> partEntity) {
            Entity parent = partEntity.getParent();
            return parent != null ? parent : target;
        }
        return target;
    }
}

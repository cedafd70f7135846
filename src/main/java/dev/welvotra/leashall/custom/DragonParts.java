/*
 * Maps a dragon part to its parent dragon. Any other entity, or a part without a parent, is
 * returned unchanged.
 */
package dev.welvotra.leashall.custom;

import lombok.experimental.UtilityClass;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;

// The owning dragon behind the ender-dragon part entities.
@UtilityClass
public class DragonParts {

    public static Entity resolveOwner(Entity entity) {
        if (entity instanceof EnderDragonPart part && part.parentMob != null) {
            return part.parentMob;
        }

        return entity;
    }
}

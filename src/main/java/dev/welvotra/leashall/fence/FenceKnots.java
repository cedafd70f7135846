package dev.welvotra.leashall.fence;

import lombok.experimental.UtilityClass;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

@UtilityClass
public class FenceKnots {

    // Gets the knot tied to the fence at that position, or null where there is none
    public static LeashFenceKnotEntity findKnot(Level level, BlockPos fencePos) {
        int x = fencePos.getX();
        int y = fencePos.getY();
        int z = fencePos.getZ();
        // The box reaches one block out each way around the fence block. The exact position check
        // below keeps only the knot on this fence.
        AABB box = new AABB(x - 1.0, y - 1.0, z - 1.0, x + 1.0, y + 1.0, z + 1.0);

        for (LeashFenceKnotEntity knot : level.getEntitiesOfClass(LeashFenceKnotEntity.class, box)) {
            if (knot.getPos().equals(fencePos)) {
                return knot;
            }
        }

        return null;
    }
}

// Stand-in for Minecraft's LeashFenceKnotEntity: the knot a lead is tied to on a fence.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class LeashFenceKnotEntity extends Entity {
    public LeashFenceKnotEntity(EntityType<LeashFenceKnotEntity> type, Level level) {
        super(type, level);
    }

    public LeashFenceKnotEntity(Level level, BlockPos pos) {
        this(EntityTypes.LEASH_KNOT, level);
        Vec3 center = Vec3.atCenterOf(pos);
        setPos(center.x, pos.getY() + 0.375, center.z);
    }

    /** The knot on that fence, made and added to the level when there is none. */
    public static LeashFenceKnotEntity getOrCreateKnot(Level level, BlockPos pos) {
        for (LeashFenceKnotEntity knot : level.getEntitiesOfClass(LeashFenceKnotEntity.class, new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1))) {
            if (knot.getPos().equals(pos)) {
                return knot;
            }
        }
        LeashFenceKnotEntity knot = new LeashFenceKnotEntity(level, pos);
        level.addFreshEntity(knot);
        return knot;
    }

    public BlockPos getPos() {
        return blockPosition();
    }

    // the stand-in game has no sound
    public void playPlacementSound() {
    }

    /**
     * Unlike Minecraft, a knot here is never removed when its fence is gone.
     */
    @Override
    public void tick() {
        // a knot stays where it is tied
    }
}

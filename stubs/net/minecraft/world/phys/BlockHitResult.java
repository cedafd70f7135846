// Stand-in for Minecraft's BlockHitResult: where a click met a block.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult {
    private final Vec3 location;
    private final BlockPos blockPos;

    public BlockHitResult(Vec3 location, BlockPos blockPos) {
        this.location = location;
        this.blockPos = blockPos;
    }

    public Vec3 getLocation() {
        return location;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}

/*
 * Checks that FenceKnots.findKnot returns the knot tied to the given fence position, and null both
 * for a bare fence and for a fence one block from an existing knot.
 */
package dev.welvotra.leashall.fence;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class FenceKnotsTest {

    @Test
    void findsOnlyTheKnotOnThatFence() {
        // A fresh server's overworld, so there are no knots yet when the first lookup runs.
        ServerLevel level = new MinecraftServer(Path.of("world"), Path.of(".")).overworld();
        BlockPos fence = new BlockPos(0, 65, 0);
        BlockPos nextFence = new BlockPos(1, 65, 0);
        level.setBlock(fence, Blocks.OAK_FENCE);
        level.setBlock(nextFence, Blocks.OAK_FENCE);
        assertNull(FenceKnots.findKnot(level, fence));

        LeashFenceKnotEntity knot = LeashFenceKnotEntity.getOrCreateKnot(level, fence);

        // assertSame needs the very entity that getOrCreateKnot returned, not just some knot at
        // that spot.
        assertSame(knot, FenceKnots.findKnot(level, fence));
        // the knot next door lies within the search box but is tied to another fence
        assertNull(FenceKnots.findKnot(level, nextFence));
    }
}

// Stand-in for Minecraft's Blocks: air and a fence.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.BlockTags;

public final class Blocks {
    public static final Block AIR = new Block("air", Set.of());
    public static final Block OAK_FENCE = new Block("oak_fence", Set.of(BlockTags.FENCES));

    private Blocks() {
    }
}

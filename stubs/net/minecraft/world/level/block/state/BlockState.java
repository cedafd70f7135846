// Stand-in for Minecraft's BlockState: the block at a position.
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public record BlockState(Block block) {
    public boolean is(TagKey<Block> tag) {
        return block.isIn(tag);
    }
}

// Stand-in for Minecraft's ServerPlayerGameMode: a server player's clicks on blocks.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import standin.GameHooks;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Stack and level go unused; the first hook returning non-null decides, else PASS.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        for (GameHooks hooks : GameHooks.ALL) {
            InteractionResult result = hooks.rightClickBlock(player, hit.getBlockPos(), hand);
            if (result != null) {
                return result;
            }
        }
        // vanilla's own block uses are not modelled
        return InteractionResult.PASS;
    }
}

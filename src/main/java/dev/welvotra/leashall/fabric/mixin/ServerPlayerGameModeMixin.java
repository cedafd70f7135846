/*
 * Intercepts a server player using an item on a block. FabricFenceUse.tryBindPlayerLeashes gets
 * the first chance, and a true result returns SUCCESS, which cancels the normal use. Any throwable
 * it raises is logged with the clicked block position, and the normal use then proceeds.
 */
package dev.welvotra.leashall.fabric.mixin;

import dev.welvotra.leashall.fabric.FabricFenceUse;
import dev.welvotra.leashall.fabric.LeashAllFabric;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
public abstract class ServerPlayerGameModeMixin {
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void leashall$useItemOn(
            ServerPlayer player,
            Level level,
            ItemStack stack,
            InteractionHand hand,
            BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> cir) {

        // Catching Throwable keeps a failure in leash binding from escaping block use; the
        // original method still runs after the log line.
        try {
            if (FabricFenceUse.tryBindPlayerLeashes(player, level, stack, hand, hit)) {
                cir.setReturnValue(InteractionResult.SUCCESS);
            }
        } catch (Throwable t) {
            LeashAllFabric.LOGGER.error("[LeashAll] error in useItemOn at {}", hit.getBlockPos(), t);
        }
    }
}

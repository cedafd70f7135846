/*
 * Client-side hook on entity interaction. When LeashAllFabricClientInteractions.shouldIntercept
 * accepts the local player, the target and the held item, the hook sends its own interact packet
 * and reports success, so the normal client interaction is skipped. A FabricInteractSendGate owned
 * by this instance decides whether the packet actually goes out. It keys that choice on game time,
 * entity id, hand and sneak state, so repeated calls can be suppressed.
 */
package dev.welvotra.leashall.fabric.mixin;

import dev.welvotra.leashall.EntityAccess;
import dev.welvotra.leashall.fabric.FabricInteractSendGate;
import dev.welvotra.leashall.fabric.LeashAllFabricClientInteractions;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeMixin {
    @Shadow @Final private ClientPacketListener connection;
    /**
     * The gate is shared by every interaction intercepted through this game-mode instance, so its
     * state carries over from one call to the next.
     */
    @Unique private FabricInteractSendGate leashall$sendGate = new FabricInteractSendGate();

    @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
    private void leashall$interact(Player player, Entity target, EntityHitResult hitResult, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        // Only the local player is handled; any other Player falls through to the unchanged
        // method.
        if (!(player instanceof LocalPlayer local)) return;
        ItemStack heldItem = local.getItemInHand(hand);
        if (!LeashAllFabricClientInteractions.shouldIntercept(local, target, heldItem)) return;
        leashall$sendInteractionOnce(local, target, hand, hitResult);
        // Setting the return value cancels the original method, so its own packet send does not
        // run. SUCCESS is reported even when the gate suppressed the packet.
        cir.setReturnValue(InteractionResult.SUCCESS);
    }

    @Unique
    private void leashall$sendInteractionOnce(LocalPlayer player, Entity target, InteractionHand hand, EntityHitResult hitResult) {
        long gameTime = EntityAccess.getLevel(player).getGameTime();
        boolean sneaking = player.isShiftKeyDown();
        if (!leashall$sendGate.shouldSend(gameTime, target.getId(), hand, sneaking)) {
            return;
        }

        // Without a hit result the packet is built with no interaction location.
        if (hitResult == null) {
            this.connection.send(new ServerboundInteractPacket(target.getId(), hand, null, sneaking));
            return;
        }

        this.connection.send(new ServerboundInteractPacket(target.getId(), hand, hitResult.getLocation(), sneaking));
    }
}

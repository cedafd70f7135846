/*
 * Intercepts the client's two entity-interact paths when the mod should handle the local player's
 * held item. It sends the server interact packet directly and returns a success result, which
 * skips the rest of the original method. Both hooks share one set of last-sent fields, so if both
 * fire for the same click within one tick, only one packet goes out.
 */
package dev.welvotra.leashall.mixin;

import dev.welvotra.leashall.FabricEntityCompat;
import dev.welvotra.leashall.LeashAllFabricClientInteractions;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2824;
import net.minecraft.class_3966;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_636.class)
public abstract class MultiPlayerGameModeMixin {
    @Shadow
    @Final
    private class_634 field_3720;

    /**
     * Key of the last packet sent; the minimum-value starting values ensure the first call never
     * matches.
     */
    @Unique
    private long leashall$lastSentGameTime = Long.MIN_VALUE;
    @Unique
    private int leashall$lastSentTargetId = Integer.MIN_VALUE;
    @Unique
    private class_1268 leashall$lastSentHand;
    @Unique
    private boolean leashall$lastSentShift;

    @Inject(
            method = "method_2905(Lnet/minecraft/class_1657;Lnet/minecraft/class_1297;Lnet/minecraft/class_1268;)Lnet/minecraft/class_1269;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void leashall$interact(class_1657 player, class_1297 target, class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        // Any other player object falls through to unmodified handling.
        if (!(player instanceof class_746 localPlayer)) {
            return;
        }

        class_1799 heldItem = localPlayer.method_5998(hand);
        if (!LeashAllFabricClientInteractions.shouldIntercept(localPlayer, target, heldItem)) {
            return;
        }

        leashall$sendInteractionOnce(localPlayer, target, hand, null);
        // Setting the return value cancels the original method and uses field_5812 as its result.
        cir.setReturnValue(class_1269.field_5812);
    }

    // `require = 0`: this injection is optional and may find no target.
    @Inject(
            method = "method_2917(Lnet/minecraft/class_1657;Lnet/minecraft/class_1297;Lnet/minecraft/class_3966;Lnet/minecraft/class_1268;)Lnet/minecraft/class_1269;",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void leashall$interactAt(class_1657 player, class_1297 target, class_3966 hitResult, class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        if (!(player instanceof class_746 localPlayer)) {
            return;
        }

        class_1799 heldItem = localPlayer.method_5998(hand);
        if (!LeashAllFabricClientInteractions.shouldIntercept(localPlayer, target, heldItem)) {
            return;
        }

        leashall$sendInteractionOnce(localPlayer, target, hand, hitResult);
        cir.setReturnValue(class_1269.field_5812);
    }

    @Unique
    private void leashall$sendInteractionOnce(class_746 player, class_1297 target, class_1268 hand, class_3966 hitResult) {
        // The dedup key is game time, target id, hand and sneak state. For example, two clicks on
        // target 42 with the same hand while not sneaking in one tick send one packet, but
        // toggling sneak within that tick sends again.
        long gameTime = FabricEntityCompat.getGameTime(player);
        boolean shiftDown = player.method_5715();

        // Send at most one packet per tick for the same target, hand and sneak state.
        if (leashall$lastSentGameTime == gameTime
                && leashall$lastSentTargetId == target.method_5628()
                && leashall$lastSentHand == hand
                && leashall$lastSentShift == shiftDown) {
            return;
        }

        // The key is stored before sending, so a repeat within the tick is dropped even if the
        // send throws.
        leashall$lastSentGameTime = gameTime;
        leashall$lastSentTargetId = target.method_5628();
        leashall$lastSentHand = hand;
        leashall$lastSentShift = shiftDown;

        // Without a hit result the packet has no location; otherwise method_17784 of the hit
        // result supplies it.
        if (hitResult == null) {
            field_3720.method_52787(class_2824.method_34207(target, shiftDown, hand));
            return;
        }

        field_3720.method_52787(class_2824.method_34208(target, shiftDown, hand, hitResult.method_17784()));
    }
}

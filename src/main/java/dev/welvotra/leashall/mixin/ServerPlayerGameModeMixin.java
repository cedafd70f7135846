/*
 * At the start of server item-use-on-block handling, lets a player move the leashes they hold onto
 * a clicked fence. Cheap checks come first (held item, block tag, any leash held by this player
 * nearby). The move itself is left to FabricLeashFenceHelper, and a result is set only when at
 * least one leash moved, which stops the normal use handling. Errors are logged, and normal
 * handling then continues.
 */
package dev.welvotra.leashall.mixin;

import dev.welvotra.leashall.FabricCustomLeashData;
import dev.welvotra.leashall.FabricLeashFenceHelper;
import dev.welvotra.leashall.LeashAllFabric;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3222;
import net.minecraft.class_3225;
import net.minecraft.class_3481;
import net.minecraft.class_3965;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3225.class)
public abstract class ServerPlayerGameModeMixin {

    @Inject(
            method = "method_14262(Lnet/minecraft/class_3222;Lnet/minecraft/class_1937;Lnet/minecraft/class_1799;Lnet/minecraft/class_1268;Lnet/minecraft/class_3965;)Lnet/minecraft/class_1269;",
            at = @At("HEAD"),
            cancellable = true)
    private void leashall$useItemOn(
            class_3222 player,
            class_1937 level,
            class_1799 stack,
            class_1268 hand,
            class_3965 hitResult,
            CallbackInfoReturnable<class_1269> cir) {
        try {
            // A failure here leaves cir unset, so use-on proceeds as if the hook were absent.
            leashall$bindFenceOnUse(player, level, stack, hand, hitResult, cir);
        } catch (Throwable t) {
            LeashAllFabric.LOGGER.error("[LeashAll] error in useItemOn at {}", hitResult.method_17777(), t);
        }
    }

    // Clicking a fence with an empty hand or a lead moves the player's leashes onto that fence.
    private void leashall$bindFenceOnUse(
            class_3222 player,
            class_1937 level,
            class_1799 stack,
            class_1268 hand,
            class_3965 hitResult,
            CallbackInfoReturnable<class_1269> cir) {

        // Any stack that is neither empty nor a lead returns before the world is queried.
        if (!stack.method_7960() && !stack.method_31574(class_1802.field_8719)) {
            return;
        }

        class_2338 clickedPos = hitResult.method_17777();
        // Blocks outside this tag fall through to normal handling.
        if (!level.method_8320(clickedPos).method_26164(class_3481.field_16584)) {
            return;
        }

        // This scan is only a pre-check; the helper still decides how many leashes actually move.
        if (!leashall$hasPlayerLeashes(level, player)) {
            return;
        }

        int moved = FabricLeashFenceHelper.bindPlayerLeashesToFence(player, level, clickedPos);
        // When nothing moved, no return value is set, so the click is handled normally.
        if (moved <= 0) {
            return;
        }

        LeashAllFabric.LOGGER.debug("[Fabric Lead] moved {} player-held leashes onto fence pos={} hand={}", moved, clickedPos, hand);
        // Setting a return value on this cancellable head injection cancels the rest of
        // method_14262.
        cir.setReturnValue(class_1269.field_5812);
    }

    /**
     * Vanilla leashes are checked first, then custom ones, and the first match returns true. Both
     * searches use the same 32-by-32-by-32 box built from player.method_73189(), so leashes held
     * from outside it are not found.
     */
    private boolean leashall$hasPlayerLeashes(class_1937 level, class_3222 player) {
        for (class_1308 mob : level.method_18467(
                class_1308.class,
                class_238.method_30048(player.method_73189(), 32.0D, 32.0D, 32.0D))) {
            // The holder is compared with the player by identity.
            if (mob.method_60953() && mob.method_60952() == player) {
                return true;
            }
        }

        // With no excluded entity, the player can be in the result too; only entities passing
        // isSupportedTarget are returned.
        for (class_1297 entity : level.method_8333((class_1297) null, class_238.method_30048(player.method_73189(), 32.0D, 32.0D, 32.0D),
                FabricCustomLeashData::isSupportedTarget)) {
            if (FabricCustomLeashData.isHeldByEntity(entity, player)) {
                return true;
            }
        }
        return false;
    }
}

package dev.welvotra.leashall.fabric.mixin;

import dev.welvotra.leashall.fabric.FabricLeashTicker;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives LeashAll's per-tick work (follow, custom pull, rope particles) at the tail of the server level tick.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {
    /**
     * TAIL runs after the level's own tick work, so LeashAll sees this tick's positions. The
     * double cast reaches the mixed-in ServerLevel.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void leashall$tick(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        FabricLeashTicker.tickLevel((ServerLevel) (Object) this);
    }
}

/*
 * Server-side hook on interact packet handling. At the head it resolves the target and offers it
 * to a FabricInteractPacketHandler owned by this listener, calling startPacket before tryLeash. If
 * the handler leashes the entity, the normal handling is cancelled. At return it asks the handler
 * whether vanilla handling should be logged, and if so logs it for the entity looked up by the
 * packet's id.
 */
package dev.welvotra.leashall.fabric.mixin;

import dev.welvotra.leashall.EntityAccess;
import dev.welvotra.leashall.fabric.FabricInteractPacketHandler;

import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {
    @Shadow public ServerPlayer player;
    @Unique private FabricInteractPacketHandler leashall$interactHandler = new FabricInteractPacketHandler();

    @Inject(method = "handleInteract", at = @At("HEAD"), cancellable = true)
    private void leashall$handleInteract(ServerboundInteractPacket packet, CallbackInfo ci) {
        ServerLevel level = (ServerLevel) EntityAccess.getLevel(this.player);
        // Off the server thread, this call queues the packet for the server thread and aborts the
        // current call by throwing. The lookups below therefore run only on the server thread.
        PacketUtils.ensureRunningOnSameThread(packet, (ServerGamePacketListenerImpl)(Object)this, level);
        Entity entity = level.getEntityOrPart(packet.entityId());
        // Entities that are missing or outside the world border are left to the original method
        // without reaching the handler.
        if (entity == null || !level.getWorldBorder().isWithinBounds(entity.blockPosition())) return;

        this.leashall$interactHandler.startPacket();
        InteractionHand hand = packet.hand();
        leashall$tryLeash(entity, hand, ci);
    }

    @Unique
    private void leashall$tryLeash(Entity entity, InteractionHand hand, CallbackInfo ci) {
        if (this.leashall$interactHandler.tryLeash(this.player, entity, hand)) {
            ci.cancel();
        }
    }

    @Inject(method = "handleInteract", at = @At("RETURN"))
    private void leashall$logVanillaResult(ServerboundInteractPacket packet, CallbackInfo ci) {
        // Logging happens only when the handler reports tracking for this packet.
        if (!this.leashall$interactHandler.consumeVanillaResultTracking()) return;

        ServerLevel level = (ServerLevel) EntityAccess.getLevel(this.player);
        // The head checks are not repeated here, so this lookup may give null or an entity outside
        // the border.
        Entity entity = level.getEntityOrPart(packet.entityId());
        this.leashall$interactHandler.logVanillaResult(this.player, entity);
    }
}

/*
 * Runs ahead of the server's entity-interact packet handler and lets the mod take over leash
 * interactions. It resolves the target, filters by hand and item, and then either handles the
 * action itself (swinging the arm and cancelling vanilla) or leaves vanilla to run.
 * FabricInteractionCache is used to drop duplicate custom handling and to suppress the vanilla
 * follow-up after it. A RETURN hook on the same handler then logs the vanilla outcome for the
 * target recorded at HEAD, with instance fields as the hand-off between the two hooks.
 */
package dev.welvotra.leashall.mixin;

import dev.welvotra.leashall.FabricCustomLeashData;
import dev.welvotra.leashall.FabricEntityCompat;
import dev.welvotra.leashall.FabricInteractionCache;
import dev.welvotra.leashall.FabricPartTarget;
import dev.welvotra.leashall.LeashAllFabric;
import dev.welvotra.leashall.LeashAllFabricInteractions;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1532;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2600;
import net.minecraft.class_2824;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class ServerGamePacketListenerImplMixin {
    @Shadow
    public class_3222 field_14140;

    /**
     * Hand-off from the HEAD hook to the RETURN hook for one packet: which target and hand were
     * handled, and whether a result should be logged.
     */
    @Unique
    private int leashall$lastTargetId = -1;
    @Unique
    private class_1268 leashall$lastHand;
    @Unique
    private boolean leashall$trackVanillaResult;

    @Inject(method = "method_12062(Lnet/minecraft/class_2824;)V", at = @At("HEAD"), cancellable = true)
    private void leashall$handleInteract(class_2824 packet, CallbackInfo ci) {
        class_3218 level = (class_3218) FabricEntityCompat.getLevel(this.field_14140);
        class_2600.method_11073(packet, (class_3244) (Object) this, level);

        class_1297 entity = packet.method_12248(level);
        // Unknown entities, and ones whose block position fails the level's method_8621
        // containment check, are left entirely to vanilla.
        if (entity == null) {
            return;
        }

        if (!level.method_8621().method_11952(entity.method_24515())) {
            return;
        }

        // Cleared for each packet so the RETURN hook logs only when doLeash sets it again.
        this.leashall$trackVanillaResult = false;
        // Both interact callbacks route to tryLeash with their hand, and the position in the
        // second is not used; the no-argument callback does nothing, which leaves that action to
        // vanilla.
        packet.method_34209(new class_2824.class_5908() {
            public void method_34219(class_1268 hand) {
                ServerGamePacketListenerImplMixin.this.leashall$tryLeash(entity, hand, ci);
            }

            public void method_34220(class_1268 hand, class_243 location) {
                ServerGamePacketListenerImplMixin.this.leashall$tryLeash(entity, hand, ci);
            }

            public void method_34218() {
            }
        });
    }

    // Log any exception so a failure here doesn't break packet handling.
    @Unique
    private void leashall$tryLeash(class_1297 entity, class_1268 hand, CallbackInfo ci) {
        // An exception thrown before ci.cancel leaves vanilla handling to run normally.
        try {
            leashall$doLeash(entity, hand, ci);
        } catch (Throwable t) {
            LeashAllFabric.LOGGER.error("[LeashAll] error handling interact for player {}", this.field_14140.method_5477().getString(), t);
        }
    }

    @Unique
    private void leashall$doLeash(class_1297 entity, class_1268 hand, CallbackInfo ci) {
        // Map a part entity to the entity it belongs to.
        entity = FabricPartTarget.resolve(entity);

        // Only the hands field_5808 and field_5810 are handled; any other value goes to vanilla.
        if (hand != class_1268.field_5808 && hand != class_1268.field_5810) {
            return;
        }

        class_1799 heldItem = this.field_14140.method_5998(hand);
        boolean vanillaMob = entity instanceof class_1308;

        // Targets that are neither vanilla mobs nor supported custom targets are taken over only
        // when they are class_1532 instances the interaction handler accepts; everything else goes
        // to vanilla.
        if (!vanillaMob && !FabricCustomLeashData.isSupportedTarget(entity)) {
            if (entity instanceof class_1532 fence && LeashAllFabricInteractions.shouldHandle(this.field_14140, fence, heldItem)) {
                LeashAllFabric.LOGGER.debug("[Fabric Lead] packet player={} hand={} target={} item={} count={}",
                        this.field_14140.method_5477().getString(),
                        hand,
                        entity.method_5864() + "#" + entity.method_5628(),
                        heldItem.method_7909(),
                        heldItem.method_7947());
                // When the handler declines, vanilla runs; when it consumes the action, the arm
                // swing is sent and vanilla is cancelled.
                if (!LeashAllFabricInteractions.tryHandle(this.field_14140, fence, heldItem)) {
                    LeashAllFabric.LOGGER.debug("[Fabric Lead] custom handler returned false player={} target={}",
                            this.field_14140.method_5477().getString(),
                            entity.method_5864() + "#" + entity.method_5628());
                    return;
                }
                LeashAllFabric.LOGGER.debug("[Fabric Lead] custom handler consumed interaction player={} target={}",
                        this.field_14140.method_5477().getString(),
                        entity.method_5864() + "#" + entity.method_5628());
                this.field_14140.method_23667(hand, true);
                ci.cancel();
            }
            return;
        }

        if (!LeashAllFabricInteractions.shouldHandle(this.field_14140, entity, heldItem)) {
            // Even when the item is not handled, a vanilla mob interaction that the cache marks as
            // a follow-up to a custom one is cancelled, so one click does not act twice.
            if (vanillaMob && FabricInteractionCache.shouldSuppressFollowUp(this.field_14140, entity)) {
                LeashAllFabric.LOGGER.debug("[Fabric Lead] suppressed follow-up vanilla interact player={} target={}",
                        this.field_14140.method_5477().getString(),
                        entity.method_5864() + "#" + entity.method_5628());
                ci.cancel();
            }
            return;
        }

        LeashAllFabric.LOGGER.debug("[Fabric Lead] packet player={} hand={} target={} item={} count={}",
                this.field_14140.method_5477().getString(),
                hand,
                entity.method_5864() + "#" + entity.method_5628(),
                heldItem.method_7909(),
                heldItem.method_7947());

        // Recorded before the duplicate check, but the RETURN hook only runs when the handler is
        // not cancelled, which here means tryHandle returned false and policy did not block.
        this.leashall$trackVanillaResult = true;
        this.leashall$lastTargetId = entity.method_5628();
        this.leashall$lastHand = hand;

        // A repeat of an interaction the mod already handled is cancelled without running the
        // handler again.
        if (FabricInteractionCache.shouldSkipDuplicateCustom(this.field_14140, entity, hand)) {
            LeashAllFabric.LOGGER.debug("[Fabric Lead] skipped duplicate custom interaction player={} hand={} target={}",
                    this.field_14140.method_5477().getString(),
                    hand,
                    entity.method_5864() + "#" + entity.method_5628());
            ci.cancel();
            return;
        }

        if (!LeashAllFabricInteractions.tryHandle(this.field_14140, entity, heldItem)) {
            // When the custom handler declines, vanilla may still leash a mob unless policy
            // forbids it; in that case the interaction is cancelled outright.
            if (vanillaMob
                    && LeashAllFabricInteractions.isVanillaLeashBlockedByPolicy(this.field_14140, (class_1308) entity, heldItem)) {
                LeashAllFabric.LOGGER.debug("[Fabric Lead] policy blocked vanilla leash, cancelled player={} target={}",
                        this.field_14140.method_5477().getString(),
                        entity.method_5864() + "#" + entity.method_5628());
                ci.cancel();
                return;
            }
            LeashAllFabric.LOGGER.debug("[Fabric Lead] custom handler returned false player={} target={}",
                    this.field_14140.method_5477().getString(),
                    entity.method_5864() + "#" + entity.method_5628());
            return;
        }

        // Recorded so that a repeat of this interaction is skipped and its vanilla follow-up is
        // suppressed.
        FabricInteractionCache.rememberCustomHandled(this.field_14140, entity, hand);
        LeashAllFabric.LOGGER.debug("[Fabric Lead] custom handler consumed interaction player={} target={}",
                this.field_14140.method_5477().getString(),
                entity.method_5864() + "#" + entity.method_5628());
        // Swing the arm for watching players, since vanilla handling is cancelled.
        this.field_14140.method_23667(hand, true);
        ci.cancel();
    }

    @Inject(method = "method_12062(Lnet/minecraft/class_2824;)V", at = @At("RETURN"))
    private void leashall$logVanillaResult(class_2824 packet, CallbackInfo ci) {
        // Only logs. After vanilla ran, it reports the target's holder, whether method_60953 holds
        // and the remaining item count, and it does so only if the packet still resolves to the
        // mob recorded at HEAD.
        if (!this.leashall$trackVanillaResult || this.leashall$lastHand == null) {
            return;
        }

        // Cleared at once so a later packet cannot log again from stale fields.
        this.leashall$trackVanillaResult = false;
        class_3218 level = (class_3218) FabricEntityCompat.getLevel(this.field_14140);
        class_1297 entity = packet.method_12248(level);
        if (!(entity instanceof class_1308 mob) || mob.method_5628() != this.leashall$lastTargetId) {
            return;
        }

        class_1799 heldItem = this.field_14140.method_5998(this.leashall$lastHand);
        class_1297 leashHolder = mob.method_60952();
        LeashAllFabric.LOGGER.debug("[Fabric Lead] post-vanilla player={} hand={} target={} holder={} leashed={} leadCount={}",
                this.field_14140.method_5477().getString(),
                this.leashall$lastHand,
                mob.method_5864() + "#" + mob.method_5628(),
                leashHolder == null ? "null" : leashHolder.method_5864() + "#" + leashHolder.method_5628(),
                mob.method_60953(),
                heldItem.method_7947());
    }
}

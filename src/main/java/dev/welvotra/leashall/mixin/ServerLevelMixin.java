/*
 * After each server level tick, runs leash following for every entity the level returns. It
 * handles two kinds: mobs that LeashFollowController takes over, and entities carrying
 * FabricCustomLeashData, whose holder can be another entity or a fence position. Each entity is
 * either released, when breaking is allowed and the controller asks for it, or ticked toward an
 * anchor built by the matching controller. Errors for one entity are logged and skipped, and
 * particle emission runs once after the loop.
 */
package dev.welvotra.leashall.mixin;

import dev.welvotra.leashall.FabricCustomLeashController;
import dev.welvotra.leashall.FabricCustomLeashData;
import dev.welvotra.leashall.FabricLeashCompat;
import dev.welvotra.leashall.FabricLeashParticles;
import dev.welvotra.leashall.LeashAllFabric;
import dev.welvotra.leashall.LeashFollowController;
import dev.welvotra.leashall.config.LeashAllConfig;

import java.util.function.BooleanSupplier;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects at the tail of the server level tick to drive all
 * LeashAll follow-logic each tick:
 *
 * <ul>
 *   <li>Scans all entities for vanilla-leashed mobs that use custom follow.</li>
 *   <li>Scans for entities with our {@link FabricCustomLeashData} attachment.</li>
 *   <li>Emits custom rope particles on every 10th tick for modless viewers.</li>
 * </ul>
 */
@Mixin(class_3218.class)
public abstract class ServerLevelMixin {

    @Inject(method = "method_18765(Ljava/util/function/BooleanSupplier;)V", at = @At("TAIL"))
    private void leashall$tick(BooleanSupplier shouldKeepTicking, CallbackInfo ci) {
        class_3218 level = (class_3218) (Object) this;

        // The config is read once per tick, so every entity in this pass sees the same setting.
        boolean disableLeashBreak = LeashAllConfig.settings().disableLeashBreak();

        for (class_1297 entity : level.method_27909()) {
            // Any throwable from one entity is caught below, so the remaining entities and the
            // particle step still run.
            try {
                // This branch is checked first, so an entity that matches it is never looked at
                // for custom leash data in the same tick.
                if (entity instanceof class_1308 mob
                        && (mob.method_60953() && LeashFollowController.shouldApplyCustomFollow(mob))) {
                    class_1297 holder = mob.method_60952();
                    // A mob whose holder comes back null is skipped for this tick, and nothing is
                    // cleared.
                    if (holder == null) {
                        continue;
                    }

                    // Breaking ends this entity's work for the tick, so a broken leash is never
                    // followed in the same pass.
                    if (!disableLeashBreak && LeashFollowController.shouldBreakLeash(mob, holder)) {
                        FabricLeashCompat.breakLeashForDistance(mob);
                        continue;
                    }

                    LeashFollowController.tickLeashedMob(mob, holder, mob.method_24828());

                } else if (FabricCustomLeashData.isSupportedTarget(entity)
                        && FabricCustomLeashData.isLeashed(entity)) {

                    // resolve gives three outcomes: holder not loaded (data kept, retried next
                    // tick), NONE (stale data cleared with clear), or a holder to follow.
                    FabricCustomLeashData.HolderResolution resolution = FabricCustomLeashData.resolve(level, entity);
                    if (resolution.isHolderNotLoaded()) continue;
                    if (resolution.holderType() == FabricCustomLeashData.CustomHolderType.NONE) {
                        FabricCustomLeashData.clear(entity, true);
                        continue;
                    }

                    // The entity and fence branches use the same order, break check then tick, and
                    // differ only in where the anchor comes from.
                    if (resolution.holderType() == FabricCustomLeashData.CustomHolderType.ENTITY) {
                        if (!disableLeashBreak && FabricCustomLeashController.shouldBreak(
                                entity, FabricCustomLeashController.getAnchor(resolution.entityHolder()))) {
                            FabricCustomLeashData.clear(entity, true);
                            continue;
                        }
                        FabricCustomLeashController.tick(
                                entity, FabricCustomLeashController.getAnchor(resolution.entityHolder()));
                    } else {
                        // A non-entity holder with no fence position cannot give an anchor, so its
                        // data is cleared rather than retried.
                        if (resolution.fencePos() == null) {
                            FabricCustomLeashData.clear(entity, true);
                            continue;
                        }
                        if (!disableLeashBreak && FabricCustomLeashController.shouldBreak(
                                entity, FabricCustomLeashController.getFenceAnchor(resolution.fencePos()))) {
                            FabricCustomLeashData.clear(entity, true);
                            continue;
                        }
                        FabricCustomLeashController.tick(
                                entity, FabricCustomLeashController.getFenceAnchor(resolution.fencePos()));
                    }
                }
            } catch (Throwable t) {
                LeashAllFabric.LOGGER.error("[LeashAll] error in leashall$tick for entity {}", entity, t);
            }
        }

        // Emit rope particles every 10 ticks.
        if (level.method_75260() % 10L == 0L) {
            FabricLeashParticles.emitForModlessViewers(level);
        }
    }
}

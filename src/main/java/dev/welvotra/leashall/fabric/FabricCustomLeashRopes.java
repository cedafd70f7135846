/*
 * Walks every rendered entity on the client. For each supported target whose holder resolves to an
 * anchor, it passes the target's anchor and the holder's anchor to the drawer callback.
 */
package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.custom.CustomLeashPhysics;
import dev.welvotra.leashall.custom.CustomLeashTargets;

import java.util.function.BiConsumer;

import lombok.experimental.UtilityClass;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

@UtilityClass
public final class FabricCustomLeashRopes {

    // Ropes are resolved fresh every frame, so there is no cached state to drop.
    public static void forgetRopes() {
    }

    public static void forEachRope(ClientLevel level, BiConsumer<Vec3, Vec3> drawer, String failureMessage) {
        for (final var entity : level.entitiesForRendering()) {
            // Errors are caught per entity and logged with the caller's message, so one failing
            // entity does not stop the remaining ropes from being drawn.
            try {
                if (!CustomLeashTargets.isSupportedTarget(entity)) {
                    continue;
                }

                final var holderAnchor = FabricCustomLeashClientData.resolve(level, entity).getHolderAnchorOrNull();
                if (holderAnchor == null) {
                    continue;
                }

                drawer.accept(CustomLeashPhysics.getAnchor(entity), holderAnchor);
            } catch (final Throwable throwable) {
                LeashAllFabric.LOGGER.error(failureMessage, throwable);
            }
        }
    }
}

/*
 * Draws custom leash ropes as particles for players who cannot receive LeashPresencePayload. Each
 * call first collects the players for whom ServerPlayNetworking.canSend refuses
 * LeashPresencePayload.TYPE. It then walks the level's method_27909() entities, resolves the
 * holder anchor of each leashed supported target, and sends every second CustomLeashRope sag point
 * to viewers within range. Failures are caught and logged separately for viewer collection and for
 * each entity.
 */
package dev.welvotra.leashall;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class FabricLeashParticles {
    /**
     * Sends every second point: with 9 sag points, indices 0, 2, 4, 6 and 8 are sent.
     */
    private static final int POINT_STRIDE = 2;
    /**
     * Compared squared against method_1025, so the cut-off is a squared distance of 2304.
     */
    private static final double MAX_VIEW_DISTANCE = 48.0D;

    private FabricLeashParticles() {
    }

    public static void emitForModlessViewers(class_3218 level) {
        List<class_3222> viewers;
        // Viewer collection is guarded on its own; a failure there is logged and skips all
        // emission for this call.
        try {
            viewers = getModlessViewers(level);
        } catch (Throwable t) {
            LeashAllFabric.LOGGER.error("[LeashAll] error collecting modless leash-particle viewers", t);
            return;
        }
        // With no such viewers, the entity scan and all rope work are skipped.
        if (viewers.isEmpty()) {
            return;
        }

        for (class_1297 entity : level.method_27909()) {
            // The per-entity try/catch keeps one failing entity from stopping the ropes of the
            // others.
            try {
                emitRopeFor(level, viewers, entity);
            } catch (Throwable t) {
                LeashAllFabric.LOGGER.error("[LeashAll] error emitting leash particles for entity {}", entity, t);
            }
        }
    }

    private static List<class_3222> getModlessViewers(class_3218 level) {
        List<class_3222> viewers = new ArrayList<>();
        for (class_3222 player : level.method_18456()) {
            if (!ServerPlayNetworking.canSend(player, LeashPresencePayload.TYPE)) {
                viewers.add(player);
            }
        }
        return viewers;
    }

    private static void emitRopeFor(class_3218 level, List<class_3222> viewers, class_1297 target) {
        if (!target.method_5805() || !FabricCustomLeashData.isSupportedTarget(target) || !FabricCustomLeashData.isLeashed(target)) {
            return;
        }

        class_243 holderAnchor = resolveHolderAnchor(level, target);
        if (holderAnchor == null) {
            return;
        }

        List<class_243> points = CustomLeashRope.getSagPoints(CustomLeashPhysics.getAnchor(target), holderAnchor);
        for (int i = 0; i < points.size(); i += POINT_STRIDE) {
            sendPoint(level, viewers, points.get(i));
        }
    }

    private static void sendPoint(class_3218 level, List<class_3222> viewers, class_243 point) {
        for (class_3222 viewer : viewers) {
            if (viewer.method_73189().method_1025(point) > MAX_VIEW_DISTANCE * MAX_VIEW_DISTANCE) {
                continue;
            }

            FabricLeashParticleSender.send(level, viewer, point);
        }
    }

    /**
     * Uses the server resolve, so an entity holder may be found in another level. A
     * holderNotLoaded result has type NONE and yields null, which skips that rope.
     */
    private static class_243 resolveHolderAnchor(class_3218 level, class_1297 target) {
        FabricCustomLeashData.HolderResolution resolution = FabricCustomLeashData.resolve(level, target);
        return switch (resolution.holderType()) {
            case ENTITY -> resolution.entityHolder() == null ? null : CustomLeashPhysics.getAnchor(resolution.entityHolder());
            case FENCE -> resolution.fencePos() == null ? null : CustomLeashPhysics.getFenceAnchor(resolution.fencePos());
            case NONE -> null;
        };
    }
}

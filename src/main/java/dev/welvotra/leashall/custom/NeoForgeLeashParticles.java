/*
 * Draws custom leash ropes as server-sent particles for players whose connection lacks the mod's
 * snapshot channel. For each entry it resolves the leashed entity and a holder anchor, either a
 * holder entity or a fence post. It asks CustomLeashRope for sag points between the two anchors
 * and sends every second point to each such viewer within 48 blocks. A failure on one rope is
 * logged, and the loop goes on with the remaining ropes.
 */
package dev.welvotra.leashall.custom;

import dev.welvotra.leashall.CustomLeashPhysics;
import dev.welvotra.leashall.CustomLeashRope;
import dev.welvotra.leashall.LeashAll;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Emits {@link ForcedRopeParticles} particles along custom leash ropes to players without the mod only.
 */
public final class NeoForgeLeashParticles {
    /**
     * Only points at indices 0, 2, 4 and so on are sent, so a rope of 9 sag points produces 5
     * particles.
     */
    private static final int POINT_STRIDE = 2;
    private static final double MAX_VIEW_DISTANCE = 48.0;

    private NeoForgeLeashParticles() {
    }

    public static void emitForModlessViewers(ServerLevel level, List<NeoForgeCustomLeashNetworking.CustomLeashEntry> entries) {
        // The early exits skip scanning players when there are no ropes, and skip all rope math
        // when every player in the level has the mod.
        if (entries.isEmpty()) return;
        List<ServerPlayer> viewers = getModlessViewers(level);
        if (viewers.isEmpty()) return;

        for (NeoForgeCustomLeashNetworking.CustomLeashEntry entry : entries) {
            try {
                emitOneRope(level, viewers, entry);
            } catch (Throwable t) {
                LeashAll.LOGGER.error("[LeashAll] error emitting leash particles", t);
            }
        }
    }

    private static List<ServerPlayer> getModlessViewers(ServerLevel level) {
        List<ServerPlayer> viewers = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (!NeoForgeModPresence.hasMod(player)) {
                viewers.add(player);
            }
        }
        return viewers;
    }

    private static void emitOneRope(ServerLevel level, List<ServerPlayer> viewers, NeoForgeCustomLeashNetworking.CustomLeashEntry entry) {
        Entity target = level.getEntity(entry.entityId());
        // Ropes whose leashed entity is missing or dead in this level are skipped silently.
        if (target == null || !target.isAlive()) return;

        Vec3 holderAnchor = resolveHolderAnchor(level, entry);
        if (holderAnchor == null) return;

        List<Vec3> points = CustomLeashRope.getSagPoints(CustomLeashPhysics.getAnchor(target), holderAnchor);
        for (int index = 0; index < points.size(); index += POINT_STRIDE) {
            sendPoint(level, viewers, points.get(index));
        }
    }

    private static void sendPoint(ServerLevel level, List<ServerPlayer> viewers, Vec3 point) {
        for (ServerPlayer viewer : viewers) {
            // Squared distances are compared to avoid a square root; the cutoff is 48 × 48 = 2304,
            // so a point 50 blocks away (2500) is not sent to that viewer.
            if (viewer.position().distanceToSqr(point) > MAX_VIEW_DISTANCE * MAX_VIEW_DISTANCE) {
                continue;
            }
            ForcedRopeParticles.sendParticle(level, viewer, point);
        }
    }

    private static Vec3 resolveHolderAnchor(ServerLevel level, NeoForgeCustomLeashNetworking.CustomLeashEntry entry) {
        // An ENTITY holder anchors at that entity, and any other holder type falls back to the
        // fence position. A missing holder entity or a null fence yields null, and the whole rope
        // is then skipped.
        if (entry.holderType() == NeoForgeCustomLeashData.CustomHolderType.ENTITY) {
            Entity holder = level.getEntity(entry.holderEntityId());
            return holder != null ? CustomLeashPhysics.getAnchor(holder) : null;
        }
        return entry.fencePos() != null ? CustomLeashPhysics.getFenceAnchor(entry.fencePos()) : null;
    }
}

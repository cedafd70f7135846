/*
 * Draws custom leashes as dust particles for players whose connection lacks the mod's channel, so
 * they still see a rope. Viewers are gathered once per call. Each entry then resolves its two
 * anchors, gets sag points between them from CustomLeashRope, and sends every second point to each
 * viewer within 48 units. An error in one rope is logged and does not stop the rest.
 */
package dev.welvotra.leashall.custom;

import dev.welvotra.leashall.CustomLeashPhysics;
import dev.welvotra.leashall.CustomLeashRope;
import dev.welvotra.leashall.LeashAll;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ForgeLeashParticles {
    // Only every second sag point gets a particle.
    private static final int POINT_STRIDE = 2;
    // Per-viewer range cap.
    private static final double MAX_VIEW_DISTANCE = 48.0D;

    private ForgeLeashParticles() {
    }

    public static void emitForModlessViewers(ServerLevel level, List<ForgeCustomLeashNetworking.CustomLeashEntry> entries) {
        if (entries.isEmpty()) {
            return;
        }

        // Built once per call and reused for every rope; no list is built at all when entries is
        // empty.
        List<ServerPlayer> viewers = getModlessViewers(level);
        if (viewers.isEmpty()) {
            return;
        }

        for (ForgeCustomLeashNetworking.CustomLeashEntry entry : entries) {
            // Catching per entry means one failing entry does not skip the ropes after it.
            try {
                emitOneRope(level, viewers, entry);
            } catch (Throwable t) {
                LeashAll.LOGGER.error("[LeashAll] error emitting leash particles", t);
            }
        }
    }

    private static List<ServerPlayer> getModlessViewers(ServerLevel level) {
        List<ServerPlayer> viewers = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (!ForgeCustomLeashNetworking.isModPresent(player)) {
                viewers.add(player);
            }
        }

        return viewers;
    }

    private static void emitOneRope(
            ServerLevel level, List<ServerPlayer> viewers, ForgeCustomLeashNetworking.CustomLeashEntry entry) {
        Entity target = level.m_6815_(entry.entityId());
        // A missing entity, or one that fails the check, draws no rope; an unresolvable holder
        // below does the same.
        if (target == null || !target.m_6084_()) {
            return;
        }

        Vec3 holderAnchor = resolveHolderAnchor(level, entry);
        if (holderAnchor == null) {
            return;
        }

        DustParticleOptions dust = ForgeLeashRopeDust.get();
        List<Vec3> points = CustomLeashRope.getSagPoints(CustomLeashPhysics.getAnchor(target), holderAnchor);
        // With POINT_STRIDE 2, a list of 7 points gives particles at indices 0, 2, 4 and 6, so the
        // last point is drawn only when the count is odd.
        for (int i = 0; i < points.size(); i += POINT_STRIDE) {
            sendPoint(level, viewers, dust, points.get(i));
        }
    }

    private static void sendPoint(
            ServerLevel level, List<ServerPlayer> viewers, DustParticleOptions dust, Vec3 point) {
        for (ServerPlayer viewer : viewers) {
            // Compares squared distances against 48 squared (2304), which avoids a square root; a
            // viewer exactly 48 away still gets the particle.
            if (viewer.m_20182_().m_82557_(point) > MAX_VIEW_DISTANCE * MAX_VIEW_DISTANCE) {
                continue;
            }

            // A count of 1 with zero spread and speed puts the single particle on the sag point,
            // and it is sent to this viewer only.
            level.m_8624_(viewer, dust, true,
                    point.f_82479_, point.f_82480_, point.f_82481_, 1,
                    0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * ENTITY holders are looked up by id and anchored on that entity; every other holder type uses
     * fencePos. A missing entity or a null fencePos gives null, which skips the rope.
     */
    private static Vec3 resolveHolderAnchor(ServerLevel level, ForgeCustomLeashNetworking.CustomLeashEntry entry) {
        if (entry.holderType() == ForgeCustomLeashData.CustomHolderType.ENTITY) {
            Entity holder = level.m_6815_(entry.holderEntityId());
            return holder != null ? CustomLeashPhysics.getAnchor(holder) : null;
        }

        return entry.fencePos() != null ? CustomLeashPhysics.getFenceAnchor(entry.fencePos()) : null;
    }
}

package dev.welvotra.leashall.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.experimental.UtilityClass;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// Sends rope particles along custom leashes for nearby players who do not run LeashAll.
// Players with the mod draw the rope themselves.
@UtilityClass
public class CustomLeashParticleTrace {

    // The stride between the position of each rope point sent to viewers.
    private static final int POINT_STRIDE = 2;

    // The distance (in blocks) beyond which a viewer does not receive a custom leash's rope particles.
    private static final double MAX_VIEW_DISTANCE = 48.0;

    /**
     * Does nothing when there are no entries or no viewers without the mod.
     */
    public static void traceForModlessViewers(ServerLevel level, List<CustomLeashEntry> entries, Predicate<ServerPlayer> hasMod, Consumer<Throwable> onFailure) {
        if (entries.isEmpty()) {
            return;
        }

        // If every player has the mod, no rope particles are sent at all.
        List<ServerPlayer> viewers = getModlessViewers(level, hasMod);
        if (viewers.isEmpty()) {
            return;
        }

        for (CustomLeashEntry entry : entries) {
            // A failure in one entry goes to onFailure and does not stop the remaining entries.
            try {
                traceEntry(level, viewers, entry);
            } catch (Throwable failure) {
                onFailure.accept(failure);
            }
        }
    }

    /**
     * hasMod is tested once for each player in the level on every call.
     */
    public static List<ServerPlayer> getModlessViewers(ServerLevel level, Predicate<ServerPlayer> hasMod) {
        List<ServerPlayer> viewers = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (!hasMod.test(player)) {
                viewers.add(player);
            }
        }
        return viewers;
    }

    public static void traceRope(ServerLevel level, List<ServerPlayer> viewers, Vec3 from, Vec3 to) {
        List<Vec3> points = CustomLeashRope.getSagPoints(from, to);
        // With 24 segments there are 25 points; a stride of 2 sends indices 0, 2, ..., 24, so 13
        // points including both ends.
        for (int index = 0; index < points.size(); index += POINT_STRIDE) {
            sendPoint(level, viewers, points.get(index));
        }
    }

    /**
     * Entries whose target is dead or absent, or whose holder cannot be placed, are skipped
     * without a report.
     */
    private static void traceEntry(ServerLevel level, List<ServerPlayer> viewers, CustomLeashEntry entry) {
        Entity leashedEntity = entry.getLivingTargetOrNull(level);
        if (leashedEntity == null) {
            return;
        }

        Vec3 holderAnchor = entry.getHolderAnchorOrNull(level);
        if (holderAnchor == null) {
            return;
        }

        // The rope runs from the held entity's anchor, not its feet, to the holder.
        traceRope(level, viewers, CustomLeashPhysics.getAnchor(leashedEntity), holderAnchor);
    }

    private static void sendPoint(ServerLevel level, List<ServerPlayer> viewers, Vec3 point) {
        for (ServerPlayer viewer : viewers) {
            // Compared squared (48 × 48 = 2304) against the viewer's position. Each point is
            // filtered on its own, so a viewer near one end may get only part of a long rope.
            if (viewer.position().distanceToSqr(point) > MAX_VIEW_DISTANCE * MAX_VIEW_DISTANCE) {
                continue;
            }
            ForcedRopeParticles.sendParticle(level, viewer, point);
        }
    }
}

package dev.welvotra.leashall.custom;

import lombok.experimental.UtilityClass;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

// Sends one rope dust particle to a single viewer, forced so that it shows past the usual particle range.
@UtilityClass
public class ForcedRopeParticles {

    public static void sendParticle(ServerLevel level, ServerPlayer viewer, Vec3 point) {
        // A count of 1 with zero offsets and zero speed puts exactly one particle on the point,
        // not a spread.
        level.sendParticles(viewer, RopeDustConstants.ROPE_DUST, true, true, point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
    }
}

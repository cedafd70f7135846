/*
 * Draws leash ropes as particles for players whose clients lack the mod. emitForModlessViewers
 * collects those viewers and returns early when there are none. Otherwise it traces a rope from
 * each leashed custom target's anchor to its holder's anchor. Errors are logged per step, so one
 * failing entity does not stop the rest.
 */
package dev.welvotra.leashall.fabric;

import dev.welvotra.leashall.custom.CustomLeashParticleTrace;
import dev.welvotra.leashall.custom.CustomLeashPhysics;
import dev.welvotra.leashall.custom.CustomLeashTargets;

import java.util.List;

import lombok.experimental.UtilityClass;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

@UtilityClass
public final class FabricLeashParticles {
    public static void emitForModlessViewers(ServerLevel level) {
        List<ServerPlayer> viewers;
        // Viewers are filtered with FabricLeashPresence.hasMod; any error here aborts the whole
        // pass for this level.
        try {
            viewers = CustomLeashParticleTrace.getModlessViewers(level, FabricLeashPresence::hasMod);
        } catch (Throwable failure) {
            LeashAllFabric.LOGGER.error("[LeashAll] error collecting modless leash-particle viewers", failure);
            return;
        }

        if (viewers.isEmpty()) {
            return;
        }

        for (Entity entity : level.getAllEntities()) {
            try {
                traceRope(level, viewers, entity);
            } catch (Throwable failure) {
                LeashAllFabric.LOGGER.error("[LeashAll] error emitting leash particles for entity {}", entity, failure);
            }
        }
    }

    /**
     * Skips dead, unsupported and unleashed entities, and those whose holder anchor resolves to
     * null.
     */
    private static void traceRope(ServerLevel level, List<ServerPlayer> viewers, Entity target) {
        if (!target.isAlive() || !CustomLeashTargets.isSupportedTarget(target) || !FabricCustomLeashData.isLeashed(target)) {
            return;
        }

        Vec3 holderAnchor = FabricCustomLeashData.resolve(level, target).getHolderAnchorOrNull();
        if (holderAnchor == null) {
            return;
        }

        CustomLeashParticleTrace.traceRope(level, viewers, CustomLeashPhysics.getAnchor(target), holderAnchor);
    }

}

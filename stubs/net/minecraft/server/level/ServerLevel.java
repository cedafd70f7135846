// Stand-in for Minecraft's ServerLevel: the server's world, ticked by the game.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import standin.GameHooks;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : getAllEntities()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Only the game time, each entity not removed and the tick-end hooks advance here, and
     * hasTimeLeft is unused.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        for (GameHooks hooks : GameHooks.ALL) {
            hooks.levelTickEnd(this);
        }
    }

    /** Sends particles to one viewer: within 32 blocks, or 512 when forced. */
    public boolean sendParticles(ServerPlayer viewer, ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow,
            double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        Vec3 point = new Vec3(x, y, z);
        double range = overrideLimiter ? 512.0 : 32.0;
        if (viewer.level() != this || viewer.position().distanceToSqr(point) > range * range) {
            return false;
        }
        // One point is recorded per call whatever the count, spread and speed, which the game
        // would send on to the client.
        viewer.receiveParticle(particle, point);
        return true;
    }
}

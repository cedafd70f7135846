// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection and the particles it received.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final List<Vec3> receivedParticles = new ArrayList<>();

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    /**
     * Only the position is kept and the particle kind is dropped.
     */
    public void receiveParticle(ParticleOptions particle, Vec3 point) {
        receivedParticles.add(point);
    }

    public List<Vec3> getReceivedParticles() {
        return receivedParticles;
    }
}

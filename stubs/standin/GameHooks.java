// Stand-in game: the points where a loader stand-in is called by the game.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Stand-in game: the points where a loader's patches call into the game's mods. Each loader
 * stand-in adds one of these to {@link #ALL}; the game calls every hook in turn.
 */
public interface GameHooks {
    List<GameHooks> ALL = new CopyOnWriteArrayList<>();

    /** Before the first tick, with the world and server folders set. */
    default void serverStarting(MinecraftServer server) {
    }

    /** On {@code stop}, after the last tick. */
    default void serverStopped(MinecraftServer server) {
    }

    /** At the end of each {@code ServerLevel.tick}. */
    default void levelTickEnd(ServerLevel level) {
    }

    /** A player right-clicks an entity (server player, or the mod client's own player). Non-null cancels vanilla with that result. */
    default InteractionResult entityInteract(Player player, Entity target, InteractionHand hand) {
        return null;
    }

    /** A server player right-clicks a block. Non-null cancels vanilla with that result. */
    default InteractionResult rightClickBlock(ServerPlayer player, BlockPos pos, InteractionHand hand) {
        return null;
    }

    /** A player leaves the server. */
    default void playerLeft(ServerPlayer player) {
    }

    /** {@code save}: adds what the loader keeps on this entity (attachments, persistent data) to its saved tag. */
    default void saveEntity(Entity entity, CompoundTag tag) {
    }

    /** The game starts on a saved world: reads back what {@link #saveEntity} wrote. */
    default void loadEntity(Entity entity, CompoundTag tag) {
    }

    /** A player respawns after {@code kill}: copies what survives death from the old player to the new one. */
    default void playerRespawned(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
    }

    /** The console's {@code reload}. */
    default void reload(MinecraftServer server) {
    }

    /** What the loader keeps on this entity, for {@code show}; null when nothing. */
    default String describeEntity(Entity entity) {
        return null;
    }

    /** The mod client joins: the loader declares the channels that client can receive and where its payloads go. */
    default void clientJoined(ServerPlayer player) {
    }

    /** The mod client's copy of a server entity was refreshed: the loader copies what it syncs to clients. */
    default void mirrorEntity(Entity serverEntity, Entity clientEntity) {
    }

    /** The console's {@code frame}, on the mod client: the loader posts its render event with these. */
    default void frame(PoseStack poseStack, SubmitNodeCollector collector) {
    }
}

// Stand-in game: the one game client that runs the mod, under a client start. Its level mirrors the server's.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Keeps one client world in step with the server by copying its game time, blocks and entities
 * straight across from server objects, giving each copy the server entity's id and UUID, whereas
 * the real game client learns all of this from network packets. Each registered hook is told when
 * the client joins, after each entity copy is refreshed, and when a frame is drawn, and the ropes
 * submitted during that frame come back as text.
 */
public class ModClient {
    private final ServerLevel serverLevel;
    private final Minecraft minecraft = new Minecraft();
    private ServerPlayer serverPlayer;

    public ModClient(Game game, ServerPlayer serverPlayer) {
        this.serverLevel = game.level();
        Minecraft.setInstance(minecraft);
        setServerPlayer(serverPlayer);
        for (GameHooks hooks : GameHooks.ALL) {
            hooks.clientJoined(serverPlayer);
        }
    }

    public ServerPlayer getServerPlayer() {
        return serverPlayer;
    }

    /** Connects the client to this (new or respawned) server player, with a fresh client level. */
    public void setServerPlayer(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
        minecraft.level = new ClientLevel();
        minecraft.player = null;
        minecraft.gameMode = new MultiPlayerGameMode(new ClientPacketListener(serverPlayer.connection));
        mirror();
    }

    /** Copies the server's state into the client's level: its own entity objects with the same ids. */
    public void mirror() {
        ClientLevel level = minecraft.level;
        level.setGameTime(serverLevel.getGameTime());
        level.getBlocks().clear();
        level.getBlocks().putAll(serverLevel.getBlocks());
        for (Entity copy : level.getAllEntities()) {
            Entity original = serverLevel.getEntity(copy.getId());
            if (original == null || original.isRemoved() || original.getType() != copy.getType()) {
                level.removeEntity(copy);
            }
        }
        List<Entity> originals = serverLevel.getAllEntities();
        for (Entity original : originals) {
            if (level.getEntity(original.getId()) == null) {
                level.addFreshEntity(createCopy(level, original));
            }
        }
        for (Entity original : originals) {
            Entity copy = level.getEntity(original.getId());
            copy.setPos(original.getX(), original.getY(), original.getZ());
            copy.setDeltaMovement(original.getDeltaMovement());
            if (copy instanceof Player player && original instanceof Player source) {
                player.setShiftKeyDown(source.isShiftKeyDown());
                for (InteractionHand hand : InteractionHand.values()) {
                    player.setItemInHand(hand, source.getItemInHand(hand));
                }
            }
            if (copy instanceof Mob mob && original instanceof Mob source) {
                Entity holder = source.getLeashHolder();
                mob.setLeashedTo(holder == null ? null : level.getEntity(holder.getId()), false);
            }
            for (GameHooks hooks : GameHooks.ALL) {
                hooks.mirrorEntity(original, copy);
            }
        }
        if (minecraft.player != null) {
            minecraft.gameRenderer.mainCamera().setPosition(minecraft.player.position().add(0.0, 1.62, 0.0));
        }
    }

    private Entity createCopy(ClientLevel level, Entity original) {
        Entity copy;
        if (original == serverPlayer) {
            minecraft.player = new LocalPlayer(level, original.getName().getString());
            copy = minecraft.player;
        } else if (original instanceof Player) {
            copy = new Player(level, original.getName().getString());
        } else {
            copy = original.getType().create(level);
            copy.setName(original.getName().getString());
        }
        copy.setId(original.getId());
        copy.setUUID(original.getUUID());
        if (copy instanceof EnderDragon dragon && original instanceof EnderDragon source) {
            for (int i = 0; i < dragon.getSubEntities().length; i++) {
                dragon.getSubEntities()[i].setId(source.getSubEntities()[i].getId());
                dragon.getSubEntities()[i].setUUID(source.getSubEntities()[i].getUUID());
            }
        }
        return copy;
    }

    /** The player's right-click on an entity, from this client. */
    public String interact(Entity target, InteractionHand hand) {
        Entity copy = minecraft.level.getEntityOrPart(target.getId());
        return String.valueOf(minecraft.gameMode.interact(minecraft.player, copy, new EntityHitResult(copy, copy.position()), hand));
    }

    /** One client frame: the ropes the mod submitted, from and to. */
    public String frame() {
        PoseStack poseStack = new PoseStack();
        SubmitNodeCollector collector = new SubmitNodeCollector();
        for (GameHooks hooks : GameHooks.ALL) {
            hooks.frame(poseStack, collector);
        }
        List<String> lines = new ArrayList<>();
        for (EntityRenderState.LeashState leash : collector.getLeashes()) {
            lines.add("rope from " + leash.start + " to " + leash.end);
        }
        lines.add("ropes: " + collector.getLeashes().size());
        return String.join("\n", lines);
    }
}

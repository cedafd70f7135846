/*
 * Turns a rope's two world-space endpoints into a leash render state and submits it to the frame's
 * node collector. Light is sampled from the client level at each end, so each endpoint carries its
 * own block and sky light levels.
 */
package dev.welvotra.leashall.client;

import com.mojang.blaze3d.vertex.PoseStack;

import lombok.experimental.UtilityClass;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

@UtilityClass
public final class CustomLeashSubmitRenderer {

    public static void submitRope(SubmitNodeCollector collector, PoseStack poseStack, ClientLevel level, Vec3 ropeStart, Vec3 ropeEnd) {
        collector.submitLeash(poseStack, createAndGetLeashState(level, ropeStart, ropeEnd));
    }

    private static EntityRenderState.LeashState createAndGetLeashState(ClientLevel level, Vec3 ropeStart, Vec3 ropeEnd) {
        EntityRenderState.LeashState leashState = new EntityRenderState.LeashState();
        leashState.offset = ropeStart;
        leashState.start = ropeStart;
        leashState.end = ropeEnd;
        // Block and sky light are read separately at both endpoints, which makes four lookups per
        // rope.
        leashState.startBlockLight = getBrightness(level, LightLayer.BLOCK, ropeStart);
        leashState.endBlockLight = getBrightness(level, LightLayer.BLOCK, ropeEnd);
        leashState.startSkyLight = getBrightness(level, LightLayer.SKY, ropeStart);
        leashState.endSkyLight = getBrightness(level, LightLayer.SKY, ropeEnd);
        leashState.slack = true;
        return leashState;
    }

    /**
     * The position is rounded down to the block that contains it before the level is asked for
     * that layer's light. For example, (1.7, 64.2, -0.3) samples block (1, 64, -1).
     */
    private static int getBrightness(ClientLevel level, LightLayer lightLayer, Vec3 position) {
        return level.getBrightness( lightLayer, BlockPos.containing( position ) );
    }
}

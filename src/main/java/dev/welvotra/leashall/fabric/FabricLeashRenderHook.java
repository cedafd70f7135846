/*
 * Adds custom leash drawing to the client's level render by submitting one rope per custom leash
 * during the collect-submits phase. register must be called to attach submitRopes. Each frame,
 * submitRopes shifts the pose stack into camera-relative space and passes each rope's endpoints to
 * CustomLeashSubmitRenderer.
 */
package dev.welvotra.leashall.fabric;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.welvotra.leashall.client.CustomLeashSubmitRenderer;

import lombok.experimental.UtilityClass;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.phys.Vec3;

@UtilityClass
public final class FabricLeashRenderHook {
    public static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(FabricLeashRenderHook::submitRopes);
    }

    private static void submitRopes(LevelRenderContext context) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            ClientLevel level = minecraft.level;
            // With no level loaded, cached ropes are dropped and nothing is drawn.
            if (level == null) {
                FabricCustomLeashRopes.forgetRopes();
                return;
            }

            SubmitNodeCollector collector = context.submitNodeCollector();
            Vec3 cameraPosition = minecraft.gameRenderer.mainCamera().position();
            PoseStack poseStack = context.poseStack();
            poseStack.pushPose();
            // Translating by the negated camera position lets ropes be given in world coordinates.
            // For example, with the camera at x=100, a point at x=101 ends up 1 unit in front.
            poseStack.translate(-cameraPosition.x, -cameraPosition.y, -cameraPosition.z);
            try {
                FabricCustomLeashRopes.forEachRope(level, (from, to) -> CustomLeashSubmitRenderer.submitRope(collector, poseStack, level, from, to), "[LeashAll] error submitting a custom leash");
            } finally {
                // Popping in finally keeps the shared pose stack balanced even when a rope throws.
                poseStack.popPose();
            }
        } catch (Throwable failure) {
            // Errors are logged instead of propagating into the render loop.
            LeashAllFabric.LOGGER.error("[LeashAll] error submitting custom leashes", failure);
        }
    }

}

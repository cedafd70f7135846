/*
 * Draws the mod's custom leashes on the client during each SubmitCustomGeometryEvent. The handler
 * walks the client-side entries kept by the networking class and resolves both ends in world
 * coordinates through the controller's anchor methods. It then submits a vanilla leash render
 * state for each pair. Errors are logged per entry and for the whole pass, so a failing entry is
 * skipped and the rest still draw.
 */
package dev.welvotra.leashall.custom;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.welvotra.leashall.LeashAll;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

public final class NeoForgeCustomLeashClient {
    @SubscribeEvent
    public void onSubmitCustomGeometry(SubmitCustomGeometryEvent event) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            ClientLevel level = minecraft.level;
            // Without a loaded level there is nothing to draw against. The synced entries are
            // cleared so that entries from a previous level do not carry over into the next one.
            if (level == null) {
                NeoForgeCustomLeashNetworking.ClientState.clear();
                return;
            }

            SubmitNodeCollector collector = event.getSubmitNodeCollector();
            Vec3 cameraPosition = minecraft.gameRenderer.mainCamera().position();
            PoseStack poseStack = event.getPoseStack();
            poseStack.pushPose();
            // Anchors are absolute world positions, so shifting by the negative camera position
            // puts them in the camera-relative space of the pose stack.
            poseStack.translate(-cameraPosition.x, -cameraPosition.y, -cameraPosition.z);
            // popPose sits in finally so the stack stays balanced for the rest of the frame even
            // when drawing throws.
            try {
                for (NeoForgeCustomLeashNetworking.CustomLeashEntry entry : NeoForgeCustomLeashNetworking.ClientState.entries().values()) {
                    try {
                        Entity entity = level.getEntity(entry.entityId());
                        // The leashed entity may be missing on this client or dead; such entries
                        // are skipped for this frame but stay in the state.
                        if (entity == null || !entity.isAlive()) {
                            continue;
                        }

                        Vec3 holderAnchor = resolveHolderAnchor(minecraft, entry);
                        if (holderAnchor == null) {
                            continue;
                        }

                        submitLeash(collector, poseStack, level, NeoForgeCustomLeashController.getAnchor(entity), holderAnchor, true);
                    } catch (Throwable t) {
                        LeashAll.LOGGER.error("[LeashAll] error rendering a custom leash entry", t);
                    }
                }
            } finally {
                poseStack.popPose();
            }
        } catch (Throwable t) {
            LeashAll.LOGGER.error("[LeashAll] error rendering custom leashes", t);
        }
    }

    /**
     * An ENTITY holder resolves to that entity's anchor if the client has it loaded. Any other
     * holder type uses the fence position. Null in either case means the leash is not drawn this
     * frame.
     */
    private static Vec3 resolveHolderAnchor(Minecraft minecraft, NeoForgeCustomLeashNetworking.CustomLeashEntry entry) {
        if (entry.holderType() == NeoForgeCustomLeashData.CustomHolderType.ENTITY) {
            Entity holder = minecraft.level.getEntity(entry.holderEntityId());
            return holder != null ? NeoForgeCustomLeashController.getAnchor(holder) : null;
        }
        return entry.fencePos() != null ? NeoForgeCustomLeashController.getFenceAnchor(entry.fencePos()) : null;
    }

    private static void submitLeash(SubmitNodeCollector collector, PoseStack poseStack, ClientLevel level, Vec3 from, Vec3 to, boolean slack) {
        EntityRenderState.LeashState leashState = new EntityRenderState.LeashState();
        leashState.offset = from;
        leashState.start = from;
        leashState.end = to;
        // Block and sky light are looked up at the block containing each end. For example, an
        // anchor at (1.7, 64.2, -0.3) samples block (1, 64, -1).
        leashState.startBlockLight = brightness(level, LightLayer.BLOCK, from);
        leashState.endBlockLight = brightness(level, LightLayer.BLOCK, to);
        leashState.startSkyLight = brightness(level, LightLayer.SKY, from);
        leashState.endSkyLight = brightness(level, LightLayer.SKY, to);
        // The only caller passes true, so every custom leash is submitted with slack.
        leashState.slack = slack;
        collector.submitLeash(poseStack, leashState);
    }

    private static int brightness(ClientLevel level, LightLayer layer, Vec3 pos) {
        return level.getBrightness(layer, BlockPos.containing(pos));
    }
}

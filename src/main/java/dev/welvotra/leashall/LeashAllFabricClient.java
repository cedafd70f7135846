/*
 * Client entry point that registers the presence receiver and draws the mod's own leashes after
 * entities are rendered each frame. For each loaded entity that FabricCustomLeashData supports,
 * the holder is resolved from client data and both anchors come from CustomLeashPhysics.
 * CustomLeashRope then turns the span into sag points, which are drawn as a camera-relative ribbon
 * with two vertices per point. Errors are logged per entity, so one failing leash does not stop
 * the others from drawing.
 */
package dev.welvotra.leashall;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;

public final class LeashAllFabricClient implements ClientModInitializer {
    /**
     * Packed light value given to every ribbon vertex through method_60803.
     */
    private static final int ROPE_LIGHT = 0xF000F0;
    private static final float LEASH_LINE_WIDTH = 1.0F;

    @Override
    public void onInitializeClient() {
        FabricLeashPresenceClient.register();
        WorldRenderEvents.AFTER_ENTITIES.register(this::renderCustomLeashes);
    }

    private void renderCustomLeashes(WorldRenderContext context) {
        try {
            class_310 minecraft = class_310.method_1551();
            class_638 level = minecraft.field_1687;
            // Without a client level there are no entities to scan, so nothing is drawn.
            if (level == null) {
                return;
            }
            class_4587 poseStack = context.matrices();
            class_243 cameraPosition = minecraft.field_1773.method_19418().method_71156();
            class_4597.class_4598 bufferSource = minecraft.method_22940().method_23000();

            for (class_1297 entity : level.method_18112()) {
                try {
                    if (!FabricCustomLeashData.isSupportedTarget(entity)) {
                        continue;
                    }
                    FabricCustomLeashData.HolderResolution resolution = FabricCustomLeashClientData.resolve(level, entity);
                    // A null anchor means there is no holder, or the resolved holder lacks its
                    // entity or fence position; such entities get no rope.
                    class_243 holderAnchor = resolveHolderAnchor(resolution);
                    if (holderAnchor == null) {
                        continue;
                    }
                    // The rope runs from the leashed entity's anchor to the holder's anchor. The
                    // consumer for the class_12249.method_75981() layer is fetched for each rope,
                    // and method_22994 is called on that same layer right after the rope is
                    // emitted.
                    renderRope(
                            poseStack,
                            bufferSource.method_73477(class_12249.method_75981()),
                            cameraPosition,
                            CustomLeashPhysics.getAnchor(entity),
                            holderAnchor
                    );
                    bufferSource.method_22994(class_12249.method_75981());
                } catch (Throwable perEntity) {
                    LeashAllFabric.LOGGER.error("[LeashAll] error rendering a custom leash", perEntity);
                }
            }
        } catch (Throwable t) {
            LeashAllFabric.LOGGER.error("[LeashAll] error rendering custom leashes", t);
        }
    }

    /**
     * ENTITY and FENCE resolutions yield their CustomLeashPhysics anchor only when the matching
     * value is present, and null otherwise; NONE always yields null.
     */
    private static class_243 resolveHolderAnchor(FabricCustomLeashData.HolderResolution resolution) {
        return switch (resolution.holderType()) {
            case ENTITY -> resolution.entityHolder() == null ? null : CustomLeashPhysics.getAnchor(resolution.entityHolder());
            case FENCE -> resolution.fencePos() == null ? null : CustomLeashPhysics.getFenceAnchor(resolution.fencePos());
            case NONE -> null;
        };
    }

    private static void renderRope(
            class_4587 poseStack,
            class_4588 consumer,
            class_243 cameraPosition,
            class_243 start,
            class_243 end
    ) {
        List<class_243> points = CustomLeashRope.getSagPoints(start, end);
        class_4587.class_4665 pose = poseStack.method_23760();

        for (int i = 0; i < points.size(); i++) {
            // Subtracting the camera position makes each point camera-relative, matching the pose
            // taken from the render context.
            class_243 point = points.get(i).method_1020(cameraPosition);
            // The offset is computed from the local rope direction at index i. Point minus offset
            // and point plus offset form the ribbon's two edges, so N sag points produce 2N
            // vertices.
            class_243 offset = CustomLeashRope.getRibbonOffset(point, CustomLeashRope.getDirectionAt(points, i));
            putRibbonVertex(consumer, pose, point.method_1020(offset));
            putRibbonVertex(consumer, pose, point.method_1019(offset));
        }
    }

    /**
     * Each vertex gets the same opaque colour (96, 72, 32, alpha 255) and ROPE_LIGHT. Coordinates
     * are narrowed from double to float only after the camera shift, which keeps them small.
     */
    private static void putRibbonVertex(class_4588 consumer, class_4587.class_4665 pose, class_243 position) {
        consumer
                .method_22918(pose.method_23761(), (float) position.field_1352, (float) position.field_1351, (float) position.field_1350)
                .method_1336(96, 72, 32, 255)
                .method_60803(ROPE_LIGHT);
    }
}

/*
 * Draws every custom leash the client has been told about, once per frame, at the after-entities
 * render stage. Each entry in `ClientState` names a leashed entity and either a holder entity or a
 * fence position. Both ends are turned into anchor points through `ForgeCustomLeashController`,
 * and a sagging ribbon is emitted between them. Each entry has its own try/catch, and an outer one
 * surrounds the whole pass, so a bad entry or a render failure is logged instead of being thrown
 * into the render loop.
 */
package dev.welvotra.leashall.custom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.welvotra.leashall.CustomLeashRope;
import dev.welvotra.leashall.LeashAll;
import dev.welvotra.leashall.custom.ForgeCustomLeashData.CustomHolderType;
import dev.welvotra.leashall.custom.ForgeCustomLeashNetworking.ClientState;
import dev.welvotra.leashall.custom.ForgeCustomLeashNetworking.CustomLeashEntry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side renderer for custom leashes (slime ropes, vehicle towlines, ghast tethers,
 * ender-dragon leashes).
 */
@Mod.EventBusSubscriber(modid = "leashall", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ForgeCustomLeashClient {
	//fullbright light packed value for the rope vertices (see putRibbonVertex)
	private static final int ROPE_LIGHT = 15_728_880;

	private ForgeCustomLeashClient() {
	}

	@SubscribeEvent
	public static void onRenderLevelStage(final RenderLevelStageEvent event) {
		try {
			if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
				return;
			}

			final Minecraft minecraft = Minecraft.m_91087_();
			// With no client level loaded, the synced entries can't refer to anything, so they are
			// cleared rather than kept for a later world.
			if (minecraft.f_91073_ == null) {
				ClientState.clear();
				return;
			}

			final PoseStack poseStack = event.getPoseStack();
			final MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
			final Vec3 cameraPosition = event.getCamera().m_90583_();

			for (final CustomLeashEntry entry : ClientState.entries().values()) {
				try {
					final Entity entity = minecraft.f_91073_.m_6815_(entry.entityId());
					// Entries whose leashed entity is missing on this client, or fails the check
					// on the entity, are skipped without being removed.
					if (entity == null || !entity.m_6084_()) {
						continue;
					}

					// A null anchor means the holder entity is not loaded or the fence position is
					// absent, so no line is drawn.
					final Vec3 holderAnchor = resolveHolderAnchor(minecraft, entry);
					if (holderAnchor == null) {
						continue;
					}

					final VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110475_());
					renderLine(poseStack, consumer, cameraPosition, ForgeCustomLeashController.getAnchor(entity),
						holderAnchor);
					bufferSource.m_109912_(RenderType.m_110475_());
				} catch (final Throwable entryThrowable) {
					//A failing entry is logged and skipped so the other leashes still render.
					LeashAll.LOGGER.error("[LeashAll] error rendering a custom leash entry", entryThrowable);
				}
			}
		} catch (final Throwable throwable) {
			LeashAll.LOGGER.error("[LeashAll] error rendering custom leashes", throwable);
		}
	}

	/**
	 * Entity holders are looked up by their client-side id. Any other holder type uses the stored
	 * fence position, and returns null when there is none.
	 */
	private static Vec3 resolveHolderAnchor(final Minecraft minecraft, final CustomLeashEntry entry) {
		if (entry.holderType() == CustomHolderType.ENTITY) {
			final Entity holder = minecraft.f_91073_.m_6815_(entry.holderEntityId());
			return holder == null ? null : ForgeCustomLeashController.getAnchor(holder);
		}
		return entry.fencePos() == null ? null : ForgeCustomLeashController.getFenceAnchor(entry.fencePos());
	}

	private static void renderLine(final PoseStack poseStack, final VertexConsumer consumer,
		final Vec3 cameraPosition, final Vec3 from, final Vec3 to) {
		final List<Vec3> points = CustomLeashRope.getSagPoints(from, to);
		final PoseStack.Pose pose = poseStack.m_85850_();

		//Each sag point emits a pair of vertices offset to either side of the rope direction.
		for (int i = 0; i < points.size(); i++) {
			// Sag points are in world coordinates and are shifted to be camera-relative. For
			// example, point (100, 64, 100) with the camera at (98, 64, 100) becomes (2, 0, 0).
			final Vec3 point = points.get(i).m_82546_(cameraPosition);
			// The offset depends on both the point and the rope direction there; subtracting and
			// adding it gives the two edges of the ribbon.
			final Vec3 offset = CustomLeashRope.getRibbonOffset(point, CustomLeashRope.getDirectionAt(points, i));
			putRibbonVertex(consumer, pose, point.m_82546_(offset));
			putRibbonVertex(consumer, pose, point.m_82549_(offset));
		}
	}

	private static void putRibbonVertex(final VertexConsumer consumer, final PoseStack.Pose pose, final Vec3 position) {
		consumer.m_252986_(pose.m_252922_(), (float) position.f_82479_, (float) position.f_82480_,
				(float) position.f_82481_)
			.m_6122_(96, 72, 32, 255)
			.m_85969_(ROPE_LIGHT)
			.m_5752_();
	}
}

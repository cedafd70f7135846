// Stand-in for Minecraft's SubmitNodeCollector: records what a frame submits instead of drawing it.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class SubmitNodeCollector {
    private final List<EntityRenderState.LeashState> leashes = new ArrayList<>();

    public void submitLeash(PoseStack poseStack, EntityRenderState.LeashState leashState) {
        leashes.add(leashState);
    }

    public List<EntityRenderState.LeashState> getLeashes() {
        return leashes;
    }
}

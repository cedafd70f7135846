// Stand-in for Minecraft's PoseStack: a stack of translations (the stand-in renders nothing).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.phys.Vec3;

public class PoseStack {
    private final Deque<Vec3> poses = new ArrayDeque<>();
    private Vec3 translation = Vec3.ZERO;

    public void pushPose() {
        poses.push(translation);
    }

    public void popPose() {
        translation = poses.pop();
    }

    public void translate(double x, double y, double z) {
        translation = translation.add(x, y, z);
    }
}

// Stand-in for Minecraft's EntityRenderState: here only its leash state.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public static class LeashState {
        public Vec3 offset = Vec3.ZERO;
        public Vec3 start = Vec3.ZERO;
        public Vec3 end = Vec3.ZERO;
        public int startBlockLight;
        public int endBlockLight;
        public int startSkyLight;
        public int endSkyLight;
        public boolean slack;
    }
}

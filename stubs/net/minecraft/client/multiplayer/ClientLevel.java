// Stand-in for Minecraft's ClientLevel: the client's copy of the server's level.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class ClientLevel extends Level {
    @Override
    public boolean isClientSide() {
        return true;
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    // open sky above the flat ground, and no lamps
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Minecraft reads this from computed light data.
        return layer == LightLayer.SKY && pos.getY() >= Entity.GROUND_Y ? 15 : 0;
    }
}

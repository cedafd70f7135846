// Stand-in for Minecraft's GameEvent: vibrations that listeners (sculk) hear; the stand-in game has none.
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;

public record GameEvent(String name) {
    public static final GameEvent BLOCK_ATTACH = new GameEvent("block_attach");

    public record Context(Entity sourceEntity) {
        public static Context of(Entity sourceEntity) {
            return new Context(sourceEntity);
        }
    }
}

// Stand-in for Minecraft's player Abilities: creative mode's free building.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean instabuild;
}

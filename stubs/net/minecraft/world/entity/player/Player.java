// Stand-in for Minecraft's Player: a named living entity with abilities that can sneak.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();
    private boolean shiftKeyDown;

    /**
     * Minecraft's Player takes a game profile, not a plain name.
     */
    public Player(Level level, String name) {
        super(EntityTypes.PLAYER, level);
        setName(name);
    }

    public Abilities getAbilities() {
        return abilities;
    }

    @Override
    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }
}

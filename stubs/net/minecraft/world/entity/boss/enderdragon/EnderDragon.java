// Stand-in for Minecraft's EnderDragon: a flying mob whose parts follow its body each tick.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob {
    // each part's offset along the body, from head to tail: name, x offset, y offset, width, height
    private static final Object[][] PARTS = {
            {"head", -6.0, 1.0, 1.0f, 1.0f}, {"neck", -4.0, 1.0, 3.0f, 3.0f}, {"body", 0.0, 0.0, 5.0f, 3.0f},
            {"tail1", 3.0, 0.5, 2.0f, 2.0f}, {"tail2", 5.0, 0.5, 2.0f, 2.0f}, {"tail3", 7.0, 0.5, 2.0f, 2.0f},
            {"wing1", 0.0, 2.0, 4.0f, 2.0f}, {"wing2", 0.0, 2.0, 4.0f, 2.0f}
    };

    private final EnderDragonPart[] subEntities = new EnderDragonPart[PARTS.length];

    public EnderDragon(EntityType<EnderDragon> type, Level level) {
        super(type, level);
        for (int i = 0; i < PARTS.length; i++) {
            subEntities[i] = new EnderDragonPart(this, (String) PARTS[i][0], (float) PARTS[i][3], (float) PARTS[i][4]);
        }
    }

    public EnderDragonPart[] getSubEntities() {
        return subEntities;
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        if (subEntities != null) {
            for (int i = 0; i < PARTS.length; i++) {
                subEntities[i].setName(name + "." + PARTS[i][0]);
            }
        }
    }

    /**
     * Parts keep fixed x and y offsets and the body's z; Minecraft turns them with the dragon's
     * rotation each tick.
     */
    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        if (subEntities != null) {
            for (int i = 0; i < PARTS.length; i++) {
                subEntities[i].setPos(x + (double) PARTS[i][1], y + (double) PARTS[i][2], z);
            }
        }
    }
}

// Stand-in for Minecraft's Mob: a living entity with the vanilla leash.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private Entity leashHolder;

    public Mob(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * broadcast is ignored; Minecraft then tells clients of the leash.
     */
    public void setLeashedTo(Entity holder, boolean broadcast) {
        this.leashHolder = holder;
    }

    public Entity getLeashHolder() {
        return leashHolder;
    }

    public boolean isLeashed() {
        return getLeashHolder() != null;
    }

    /** Unleashes and drops a lead. */
    public void dropLeash() {
        if (leashHolder != null && level() instanceof ServerLevel serverLevel) {
            spawnAtLocation(serverLevel, Items.LEAD);
        }
        leashHolder = null;
    }

    /** Unleashes without a drop. */
    public void removeLeash() {
        leashHolder = null;
    }
}

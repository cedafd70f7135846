package dev.welvotra.leashall.custom;

import dev.welvotra.leashall.EntityAccess;

import lombok.experimental.UtilityClass;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;

// Drops a lead item at an entity, on the server only.
@UtilityClass
public class LeadDrops {

    public static void dropLead(Entity holder) {
        // On a client level nothing is spawned, so the call does nothing there.
        if (EntityAccess.getLevel(holder) instanceof ServerLevel serverLevel) {
            holder.spawnAtLocation(serverLevel, Items.LEAD);
        }
    }
}

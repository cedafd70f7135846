/*
 * Helpers for the lead item in a player's hand: whether the hand holds a lead or nothing, and
 * using one lead up unless the player is in instant-build mode.
 */
package dev.welvotra.leashall.fabric;

import lombok.experimental.UtilityClass;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

@UtilityClass
public final class FabricHeldLeads {

    public static boolean isLeadOrEmpty(ItemStack heldItem) {
        return heldItem.isEmpty() || heldItem.is(Items.LEAD);
    }

    public static void consumeLead(ServerPlayer player, ItemStack heldItem) {
        if (!player.getAbilities().instabuild) {
            heldItem.shrink(1);
        }
    }
}

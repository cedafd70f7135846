// Stand-in for Minecraft's BuiltInRegistries: the entity types the game knows.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = EntityTypes.REGISTRY;
    public static final Registry<Item> ITEM = new Registry<>();

    private BuiltInRegistries() {
    }
}

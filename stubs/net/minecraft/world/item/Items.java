// Stand-in for Minecraft's Items: the items the console may give.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = register("air");
    public static final Item LEAD = register("lead");
    public static final Item STICK = register("stick");
    public static final Item WHEAT = register("wheat");

    private Items() {
    }

    private static Item register(String path) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", path);
        return BuiltInRegistries.ITEM.register(id, new Item(id));
    }
}

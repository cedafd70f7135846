// Stand-in for Minecraft's EntityType: an entity id with its size, a factory and its tags.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final Identifier id;
    private final float width;
    private final float height;
    private final boolean flying;
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final Set<TagKey<EntityType<?>>> tags = new HashSet<>();

    public EntityType(Identifier id, float width, float height, boolean flying, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.flying = flying;
        this.factory = factory;
    }

    public Identifier getId() {
        return id;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public boolean isFlying() {
        return flying;
    }

    public T create(Level level) {
        return factory.apply(this, level);
    }

    public void addTag(TagKey<EntityType<?>> tag) {
        tags.add(tag);
    }

    public Holder<EntityType<?>> builtInRegistryHolder() {
        // The holder tests only tags added with addTag; Minecraft fills entity type tags from data
        // packs.
        return tags::contains;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}

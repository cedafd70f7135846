// Stand-in for Minecraft's registry Holder: answers whether its value is in a tag.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface Holder<T> {
    boolean is(TagKey<T> tag);
}

// Stand-in for Minecraft's EnderDragonPart: one hit box of the dragon, kept beside its body.
package net.minecraft.world.entity.boss.enderdragon;

import net.neoforged.neoforge.entity.PartEntity;

public class EnderDragonPart extends PartEntity<EnderDragon> {
    public final EnderDragon parentMob;
    private final float width;
    private final float height;

    public EnderDragonPart(EnderDragon parentMob, String name, float width, float height) {
        super(parentMob);
        this.parentMob = parentMob;
        this.width = width;
        this.height = height;
        setName(parentMob.getName().getString() + "." + name);
    }

    @Override
    public float getBbWidth() {
        return width;
    }

    @Override
    public float getBbHeight() {
        return height;
    }
}

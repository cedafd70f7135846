// Stand-in for Minecraft's entity types: the ids the console may summon, their sizes and tags.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.minecart.Minecart;

/**
 * Minecraft keeps these constants on EntityType itself, built with EntityType.Builder.
 */
public final class EntityTypes {
    public static final Registry<EntityType<?>> REGISTRY = new Registry<>();

    public static final EntityType<Mob> COW = mob("cow", 0.9f, 1.4f, false);
    public static final EntityType<Mob> PIG = mob("pig", 0.9f, 0.9f, false);
    public static final EntityType<Mob> SHEEP = mob("sheep", 0.9f, 1.3f, false);
    public static final EntityType<Mob> VILLAGER = mob("villager", 0.6f, 1.95f, false);
    public static final EntityType<Mob> ZOMBIE = mob("zombie", 0.6f, 1.95f, false);
    public static final EntityType<Mob> PILLAGER = mob("pillager", 0.6f, 1.95f, false);
    public static final EntityType<Mob> VINDICATOR = mob("vindicator", 0.6f, 1.95f, false);
    public static final EntityType<Mob> WITCH = mob("witch", 0.6f, 1.95f, false);
    public static final EntityType<Mob> SLIME = mob("slime", 1.04f, 1.04f, false);
    public static final EntityType<Mob> MAGMA_CUBE = mob("magma_cube", 1.04f, 1.04f, false);
    public static final EntityType<Mob> GHAST = mob("ghast", 4.0f, 4.0f, true);
    public static final EntityType<Mob> BLAZE = mob("blaze", 0.6f, 1.8f, true);
    public static final EntityType<Mob> PHANTOM = mob("phantom", 0.9f, 0.5f, true);
    public static final EntityType<Mob> BEE = mob("bee", 0.7f, 0.6f, true);
    public static final EntityType<Mob> ALLAY = mob("allay", 0.35f, 0.6f, true);
    public static final EntityType<Mob> BAT = mob("bat", 0.5f, 0.9f, true);
    public static final EntityType<Mob> SQUID = mob("squid", 0.8f, 0.8f, true);
    public static final EntityType<Mob> GLOW_SQUID = mob("glow_squid", 0.8f, 0.8f, true);
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", new EntityType<>(id("ender_dragon"), 16.0f, 8.0f, true, EnderDragon::new));
    public static final EntityType<Boat> OAK_BOAT = register("oak_boat", new EntityType<>(id("oak_boat"), 1.375f, 0.5625f, false, Boat::new));
    public static final EntityType<Minecart> MINECART = register("minecart", new EntityType<>(id("minecart"), 0.98f, 0.7f, false, Minecart::new));
    public static final EntityType<LeashFenceKnotEntity> LEASH_KNOT = register("leash_knot", new EntityType<>(id("leash_knot"), 0.375f, 0.5f, true, LeashFenceKnotEntity::new));
    public static final EntityType<ItemEntity> ITEM = register("item", new EntityType<>(id("item"), 0.25f, 0.25f, false, ItemEntity::new));
    /**
     * Here create on PLAYER makes a Player named player; Minecraft's player type has no factory,
     * so create gives null.
     */
    public static final EntityType<Player> PLAYER = register("player", new EntityType<>(id("player"), 0.6f, 1.8f, false, (type, level) -> new Player(level, "player")));

    static {
        // Only these four types get tags here; Minecraft also counts the phantom, listed above, as
        // undead.
        for (EntityType<?> raider : new EntityType<?>[] {PILLAGER, VINDICATOR, WITCH}) {
            raider.addTag(EntityTypeTags.RAIDERS);
        }
        ZOMBIE.addTag(EntityTypeTags.UNDEAD);
    }

    private EntityTypes() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }

    private static EntityType<Mob> mob(String path, float width, float height, boolean flying) {
        return register(path, new EntityType<>(id(path), width, height, flying, Mob::new));
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityType<T> type) {
        return REGISTRY.register(id(path), type);
    }
}
